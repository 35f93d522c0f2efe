/*
 * Builds the HTTPS request URLs for the JSON API, and also shows toasts and writes a status
 * preference. Most builders start from getApiPath, which joins the presenter's current API host
 * with "/api/json". They then append one endpoint segment and add query parameters ending with the
 * MWARE_SSID session id. Login, the base URL, the encoded URL and the two fixed service URLs carry
 * no session id. Each method assigns a fresh Uri.Builder to the shared builder field before use,
 * so no state carries from one call to the next.
 */
package tv.calsabex;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import tv.calsabex.presenter.IpTvPresenter;

public class DataStore {
    String scheme = "https";
    Uri.Builder builder;
    String basePath = "/api/json";

    Context context;

    public DataStore(Context ctx) {
        context = ctx;
    }

    /**
     * Read on every call, so a change to the presenter's API URL takes effect on the next URL
     * built.
     */
    public String getApiPath() {
        return IpTvPresenter.getInstance().getApiUrl() + basePath;
    }

    /**
     * Fixed endpoint that does not depend on getApiUrl.
     */
    public String getServiceUrl() {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .path("service.backend.example");
        return builder.build().toString();
    }

    /**
     * Like getServiceUrl, this ignores the configured API host.
     */
    public String getTrialUrl() {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .path("iptv-provider.example/api/v2/trial-account");
        return builder.build().toString();
    }


    /**
     * Ends with a slash so relative endpoint paths resolve beneath /api/json.
     */
    public String getBaseUrl() {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath());
        return builder.build().toString() + "/";
    }

    /**
     * appendQueryParameter percent-encodes each value, so callers pass raw date and range text.
     */
    public String buildEpgUrl(String ssid, String date, String range) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("epg3")
                .appendQueryParameter("dtime", date)
                .appendQueryParameter("period", range)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * Sends the old, new and confirmation codes through settings_set with var fixed to pcode.
     */
    public String buildChangePinUrl(String ssid, String oldPin, String newPin, String confirmPin) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("settings_set")
                .appendQueryParameter("var", "pcode")
                .appendQueryParameter("old_code", oldPin)
                .appendQueryParameter("new_code", newPin)
                .appendQueryParameter("confirm_code", confirmPin)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * The caller supplies both the parameter name and its value, so this one method sets any rate
     * key.
     */
    public String buildSetRatesUrl(String ssid, String pin, String key, String value) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_manage")
                .appendQueryParameter("cmd", "set_user_rates")
                .appendQueryParameter("protect_code", pin)
                .appendQueryParameter(key, value)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * Requests all channels, sending the protect code along with the session id.
     */
    public String buildChannelListUrl(String ssid, String pin) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("channel_list")
                .appendQueryParameter("show", "all")
                .appendQueryParameter("protect_code", pin)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    public String buildGetRatesUrl(String ssid, String pin) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_manage")
                .appendQueryParameter("cmd", "get_user_rates")
                .appendQueryParameter("protect_code", pin)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * The two branches differ only in cmd: show_channel when show is true, hide_channel otherwise.
     */
    public String buildChannelRuleUrl(String ssid, String cid, String pin, boolean show) {
        builder = new Uri.Builder();
        if (show)
            builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("rule")
                .appendQueryParameter("cmd", "show_channel")
                .appendQueryParameter("protect_code", pin)
                .appendQueryParameter("cid", cid)
                .appendQueryParameter("MWARE_SSID", ssid);
        else
            builder.scheme(scheme)
                    .encodedPath(getApiPath())
                    .appendPath("rule")
                    .appendQueryParameter("cmd", "hide_channel")
                    .appendQueryParameter("protect_code", pin)
                    .appendQueryParameter("cid", cid)
                    .appendQueryParameter("MWARE_SSID", ssid);


        return builder.build().toString();
    }

    /**
     * Generic settings write; buildChangePinUrl uses the same endpoint with var fixed to pcode.
     */
    public String buildSettingUrl(String ssid, String key, String value) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("settings_set")
                .appendQueryParameter("var", key)
                .appendQueryParameter("val", value)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * Always adds ad=1 next to the file id.
     */
    public String buildVodStreamUrl(String ssid, String vodId) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_geturl")
                .appendQueryParameter("fileid", vodId)
                .appendQueryParameter("ad", "1")
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }
    public String buildVodInfoUrl(String ssid, String vodId) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_info")
                .appendQueryParameter("id", vodId)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * Joins the channel ids with commas into one cids parameter, e.g. ["1", "7"] gives "1,7"
     * before encoding; an empty list sends an empty value.
     */
    public String buildCurrentEpgUrl(ArrayList<String> cids, String ssid) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("epg_current")
                .appendQueryParameter("MWARE_SSID", ssid);
        builder.appendQueryParameter("epg", "3");
        builder.appendQueryParameter("cids", TextUtils.join(",", cids));
        return builder.build().toString();
    }

    public String buildEpgDayUrl(String ssid, String cid, String day) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("epg")
                .appendQueryParameter("cid", cid)
                .appendQueryParameter("day", day)
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    public String buildVodGenresUrl(String ssid) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_genres")
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * query is added only when non-null, and genre only when category is non-null and not "0", so
     * "0" means no genre restriction.
     */
    public String buildVodListUrl(String ssid, String type, String page, String nums, String category, String query) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("vod_list")
                .appendQueryParameter("page", page)
                .appendQueryParameter("nums", nums)
                .appendQueryParameter("type", type)
                .appendQueryParameter("MWARE_SSID", ssid);
        if (query != null)
            builder.appendQueryParameter("query", query);

        if (category!=null && !category.equals("0"))
            builder.appendQueryParameter("genre", category);

        return builder.build().toString();
    }

    /**
     * gmt and protect_code are optional and left out when null.
     */
    public String buildStreamUrl(String cid, String ssid, String gmt, String pin) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("get_url")
                .appendQueryParameter("cid", cid)
                .appendQueryParameter("MWARE_SSID", ssid);
        if (gmt!=null)
            builder.appendQueryParameter("gmt", gmt);
        if (pin!=null)
            builder.appendQueryParameter("protect_code", pin);

        return builder.build().toString();
    }

    public String buildEncodedUrl(String source) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendEncodedPath(source);

        return scheme + "://" + IpTvPresenter.getInstance().getApiUrl() + source;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread.
     */
    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes under the key "status" in the default shared preferences; apply saves in the
     * background and reports no failure.
     */
    public void saveStatus(String status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("status", status).apply();
    }

    public String buildChannelIconsUrl(String ssid) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("channel_list")
                .appendQueryParameter("icon", "1")
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }

    /**
     * Carries no session id; credentials go in the login and pass query parameters, and device and
     * settings are both requested as all.
     */
    public String buildLoginUrl(String username, String password) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("login")
                .appendQueryParameter("login", username)
                .appendQueryParameter("pass", password)
                .appendQueryParameter("device", "all")
                .appendQueryParameter("settings", "all");
        return builder.build().toString();
    }

    public String buildLogoutUrl(String ssid) {
        builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedPath(getApiPath())
                .appendPath("logout")
                .appendQueryParameter("MWARE_SSID", ssid);
        return builder.build().toString();
    }
}
