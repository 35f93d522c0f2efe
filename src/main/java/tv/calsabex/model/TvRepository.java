/*
 * Builds each API URL through DataStore and starts one ApiRequestTask per call, with itself as the
 * listener, so every response comes back to onResponse. There it records any "sid" field as the
 * session id and forwards the method, JSON and extras to the presenter, which setPresenter must
 * have supplied before the first response arrives. The session id is shared state: null until a
 * response carries "sid", read by each URL builder at the moment a request starts, and set to an
 * empty string by logout.
 */
package tv.calsabex.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.calsabex.DataStore;
import tv.calsabex.ResponseListener;
import tv.calsabex.presenter.ResponseCallback;

public class TvRepository implements ResponseListener {
    /**
     * Overwritten by every construction, so it refers to the most recently created repository.
     */
    private static TvRepository instance;
    Context context;
    private String sessionId;
    private DataStore helper;
    private ResponseCallback presenter;

    public TvRepository(Context context) {
        this.helper = new DataStore(context);
        this.context = context;

        instance = this;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setPresenter(ResponseCallback presenter) {
        this.presenter = presenter;
    }

    public void fetchVodGenres(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildVodGenresUrl(this.sessionId)});
    }

    /**
     * No session id is sent; the "sid" of the reply is picked up in onResponse.
     */
    public void login(ApiMethod method, String login, String password) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildLoginUrl(login, password)});
    }

    @Override
    public void onResponse(JSONObject jsonResponse, ApiMethod method, Bundle extras) throws JSONException {
        // Any response carrying "sid" replaces the session id, not only a login reply.
        if (jsonResponse.has("sid")) {
            this.sessionId = jsonResponse.getString("sid");
        }

        this.presenter.onResponse(method, jsonResponse, extras);
    }

    public void fetchCurrentEpg(ApiMethod method, ArrayList<String> cids) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildCurrentEpgUrl(cids, this.sessionId)});
    }

    public void fetchChannelIcons(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildChannelIconsUrl(this.sessionId)});
    }

    public void logout(ApiMethod method) {
        // The URL is built before the id is cleared, so the logout request still carries the old
        // id; requests made before the next login send an empty id.
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildLogoutUrl(this.sessionId)});
        this.sessionId = "";
    }

    public void fetchServerList(ApiMethod method) {
        // Needs no session id; the URL comes straight from DataStore.
        new ApiRequestTask(this, method).execute(new String[]{this.helper.getServiceUrl()});
    }

    public void fetchChannelList(ApiMethod method, String pin, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildChannelListUrl(this.sessionId, pin)});
    }

    public void fetchVodUrl(ApiMethod method, String vodId) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildVodStreamUrl(this.sessionId, vodId)});
    }

    public void fetchEpgGrid(ApiMethod method, String date, String period, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildEpgUrl(this.sessionId, date, period)});
    }

    public void fetchChannelUrl(ApiMethod method, String cid, String pin, String gmt, Bundle bundle) {
        // Arguments reach buildStreamUrl in the order cid, session id, gmt, pin, unlike this
        // method's parameters.
        new ApiRequestTask(this, method, bundle).execute(new String[]{this.helper.buildStreamUrl(cid, this.sessionId, gmt, pin)});
    }

    public void changeParentCode(ApiMethod method, String oldPin, String newPin, String confirmPin, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildChangePinUrl(this.sessionId, oldPin, newPin, confirmPin)});
    }

    public void fetchUserRates(ApiMethod method, String pin, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildGetRatesUrl(this.sessionId, pin)});
    }

    public void fetchVodInfo(ApiMethod method, String vodId, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildVodInfoUrl(this.sessionId, vodId)});
    }

    public void setSetting(ApiMethod method, String key, String value) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildSettingUrl(this.sessionId, key, value)});
    }

    public void setChannelVisibility(ApiMethod method, String cid, String pin, boolean show) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildChannelRuleUrl(this.sessionId, cid, pin, show)});
    }

    public void setUserRates(ApiMethod method, String pin, String key, String value) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildSetRatesUrl(this.sessionId, pin, key, value)});
    }

    public void fetchVodList(ApiMethod method, String genreId, String type, String query, int page, Bundle bundle) {
        // The page size is fixed at "20", and DataStore gets type before the page and genreId
        // after the size; e.g. page 2 is sent as "2".
        new ApiRequestTask(this, method, bundle).execute(new String[]{this.helper.buildVodListUrl(this.sessionId, type, String.valueOf(page), "20", genreId, query)});
    }

    public void fetchGenres(ApiMethod method, int timeoutMs, String jsonBody) {
        // POSTs jsonBody to the trial URL with a caller-chosen timeout; a null body makes it a
        // GET. The listener gets null extras.
        new ApiRequestTask(this, timeoutMs, method, jsonBody, null).execute(new String[]{this.helper.getTrialUrl()});
    }

    public void fetchSettings(ApiMethod method, int timeoutMs, String jsonBody, Bundle extras) {
        // Same URL and request as fetchGenres, but the extras are passed through to the listener.
        new ApiRequestTask(this, timeoutMs, method, jsonBody, extras).execute(new String[]{this.helper.getTrialUrl()});
    }

    public void fetchEpgDay(ApiMethod method, String cid, String day, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildEpgDayUrl(this.sessionId, cid, day)});
    }
}
