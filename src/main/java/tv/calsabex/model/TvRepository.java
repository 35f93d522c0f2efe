package tv.calsabex.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.calsabex.DataStore;
import tv.calsabex.ResponseListener;
import tv.calsabex.presenter.ResponseCallback;

/**
 * Builds API URLs with the stored session id and runs one request task per call, passing every
 * reply to the presenter.
 */
public class TvRepository implements ResponseListener {
    private static TvRepository instance;
    Context context;
    private String sessionId;
    private DataStore helper;
    private ResponseCallback presenter;

    public TvRepository(Context context) {
        this.helper = new DataStore(context);
        this.context = context;

        // Each new instance replaces the static reference.
        instance = this;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setPresenter(ResponseCallback presenter) {
        this.presenter = presenter;
    }

    public void loadServiceList(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildVodGenresUrl(this.sessionId)});
    }

    public void login(ApiMethod method, String login, String password) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildLoginUrl(login, password)});
    }

    @Override
    public void onResponse(JSONObject jsonResponse, ApiMethod method, Bundle extras) throws JSONException {
        // Any reply carrying a sid replaces the stored session id.
        if (jsonResponse.has("sid")) {
            this.sessionId = jsonResponse.getString("sid");
        }

        // The presenter must be set before any request completes.
        this.presenter.onResponse(method, jsonResponse, extras);
    }

    public void fetchByIds(ApiMethod method, ArrayList<String> arrayList) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildCurrentEpgUrl(arrayList, this.sessionId)});
    }

    public void loadAccount(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildChannelIconsUrl(this.sessionId)});
    }

    public void logout(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildLogoutUrl(this.sessionId)});
        // Cleared right after the task is queued; the logout URL was already built with the old
        // id.
        this.sessionId = "";
    }

    public void fetchServerList(ApiMethod method) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.getServiceUrl()});
    }

    public void fetchRecords(ApiMethod method, String limit, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildChannelListUrl(this.sessionId, limit)});
    }

    public void deleteItem(ApiMethod method, String recordingId) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildVodStreamUrl(this.sessionId, recordingId)});
    }

    public void fetchFilteredList(ApiMethod method, String id, String value, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildEpgUrl(this.sessionId, id, value)});
    }

    public void fetchVodList(ApiMethod method, String listType, String genreId, String page, Bundle bundle) {
        new ApiRequestTask(this, method, bundle).execute(new String[]{this.helper.buildStreamUrl(listType, this.sessionId, page, genreId)});
    }

    public void fetchEpg(ApiMethod method, String channelId, String fromTime, String toTime, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildChangePinUrl(this.sessionId, channelId, fromTime, toTime)});
    }

    public void fetchChannelInfo(ApiMethod method, String channelId, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildGetRatesUrl(this.sessionId, channelId)});
    }

    public void fetchSeriesInfo(ApiMethod method, String seriesId, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildVodInfoUrl(this.sessionId, seriesId)});
    }

    public void fetchPlayUrl(ApiMethod method, String streamId, String type) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildSettingUrl(this.sessionId, streamId, type)});
    }

    public void setFavorite(ApiMethod method, String channelId, String value, boolean remove) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildChannelRuleUrl(this.sessionId, channelId, value, remove)});
    }

    public void updateSetting(ApiMethod method, String id, String key, String value) {
        new ApiRequestTask(this, method).execute(new String[]{this.helper.buildSetRatesUrl(this.sessionId, id, key, value)});
    }

    public void searchChannels(ApiMethod method, String channelId, String offset, String query, int page, Bundle bundle) {
        // The page size is fixed at 20.
        new ApiRequestTask(this, method, bundle).execute(new String[]{this.helper.buildVodListUrl(this.sessionId, offset, String.valueOf(page), "20", channelId, query)});
    }

    public void fetchGenres(ApiMethod method, int timeoutMs, String jsonBody) {
        // These two endpoints take a POST body and custom timeout and do not use the session id in
        // the URL.
        new ApiRequestTask(this, timeoutMs, method, jsonBody, null).execute(new String[]{this.helper.getTrialUrl()});
    }

    public void fetchSettings(ApiMethod method, int timeoutMs, String jsonBody, Bundle extras) {
        new ApiRequestTask(this, timeoutMs, method, jsonBody, extras).execute(new String[]{this.helper.getTrialUrl()});
    }

    public void fetchVodByTag(ApiMethod method, String channelId, String offset, Bundle extras) {
        new ApiRequestTask(this, method, extras).execute(new String[]{this.helper.buildEpgDayUrl(this.sessionId, channelId, offset)});
    }
}
