/*
 * Acts as the hub between the app's screens and the remote API. Callers pass an ApiMethod and a
 * Bundle to onComplete, which starts the matching TvRepository operation or does the work locally.
 * Each reply arrives at onResponse with the same ApiMethod and the request's extras, is parsed
 * there, and goes to whichever listener or callback is currently registered. Some replies start a
 * further request: the user rates lead to the full channel list, the end of an archive programme
 * leads to a day's EPG for the next one, and a new trial account leads to a login. Fields such as
 * pendingLogin, pendingPassword, pendingSetting, the cached channel list and the VOD genre list
 * carry state from a request to its reply, while the settings live in the default
 * SharedPreferences.
 */
package tv.calsabex.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.calsabex.Channel;
import tv.calsabex.ChannelChangeListener;
import tv.calsabex.ChannelGroup;
import tv.calsabex.DataStore;
import tv.calsabex.LoginActivity;
import tv.calsabex.model.AccountSession;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.ChannelEpg;
import tv.calsabex.model.EpgGridBuilder;
import tv.calsabex.model.Film;
import tv.calsabex.model.StreamUrls;
import tv.calsabex.model.TvRepository;
import tv.calsabex.model.VodGenreList;
import tv.calsabex.view.FragmentEpg;
import tv.calsabex.view.FragmentVod;
import tv.calsabex.view.RegistrationCallback;

/**
 * Sends every ApiMethod through TvRepository and turns the replies into view callbacks; also
 * keeps the app's settings.
 */
public class IpTvPresenter implements CompleteCallback, ResponseCallback {
    /**
     * Rating keys copied from the rates object of a getSettingsParent reply into preferences, each
     * stored under its own name; keys missing from the reply are left untouched.
     */
    private static final String[] VOD_RATES = {"blood", "violence", "obsence", "porn", "horror"};
    /**
     * Passed with both trial-service requests, trialIsGranted and getTestAccount, in whatever unit
     * TvRepository expects.
     */
    private static final int TRIAL_TIMEOUT = 10000;

    /**
     * Set by every constructor call, so getInstance returns the most recently built presenter, or
     * null before one exists.
     */
    private static IpTvPresenter instance;
    /**
     * Static so that parseChannels can build icon URLs through it; replaced each time a presenter
     * is constructed.
     */
    public static DataStore storage;

    /**
     * Set once in the constructor: true for large and xlarge screen size classes.
     */
    public boolean isTablet;
    /**
     * Starts equal to isTablet; public so that other code can change it independently.
     */
    public boolean tabletMode;
    /**
     * Keyed by the API URL plus "channelListToEpg". onChannelList fills the entry and findChannel
     * reads it, so after api_url changes, findChannel finds nothing until a channel list has
     * loaded for the new URL.
     */
    public Map<String, ArrayList<Channel>> channelEpgCache = new HashMap<>();
    /**
     * Maps channel id to group name; parseChannels fills it and the EPG grid rows read it. Entries
     * are overwritten but never removed.
     */
    private Map<String, String> channelGroups = new HashMap<>();

    private Context context;
    private SharedPreferences prefs;
    private TvRepository repository;
    /**
     * PIN kept for the session after a protected play where the stored choice was made;
     * getParentPassword prefers it over the parent_password preference.
     */
    private String parentPassword;
    /**
     * Credentials of the login in progress; they are written to preferences only when the reply
     * carries no error, so a failed attempt keeps the old saved pair.
     */
    private String pendingLogin;
    private String pendingPassword;
    /**
     * Preference key and API value of the setting being sent, as {key, value}; only one can be
     * pending, so a second setSettings call before the reply replaces the first.
     */
    private String[] pendingSetting;
    /**
     * Built from a getVodGenres reply; getVodList pages are parsed into it, and clearVodList
     * empties its items.
     */
    private VodGenreList vodGenreList;

    private ViewCallback viewCallback;
    private RegistrationCallback registrationCallback;
    private SettingsListener settingsListener;
    private EpgListener epgListener;
    private VodListener vodListener;
    /**
     * Receives the parsed streams of a getVodUrl reply, or onDismiss when that reply has an error.
     */
    private tv.calsabex.VodListener vodUrlListener;
    private ChannelChangeListener channelChangeListener;
    private PlaybackListener playbackListener;

    /**
     * Must run before getInstance or the static storage is used. The screen test masks
     * screenLayout down to its size bits and compares the result with SCREENLAYOUT_SIZE_LARGE.
     */
    public IpTvPresenter(IpTvPlayer app) {
        instance = this;
        context = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        storage = new DataStore(app);
        repository = new TvRepository(app);
        repository.setPresenter(this);
        isTablet = (app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        tabletMode = isTablet;
    }

    public static IpTvPresenter getInstance() {
        return instance;
    }

    /**
     * request and sendRequest both forward to onComplete without any extra step.
     */
    public void request(ApiMethod method, Bundle bundle) {
        onComplete(method, bundle);
    }

    public void sendRequest(ApiMethod method, Bundle bundle) {
        onComplete(method, bundle);
    }

    /**
     * The one dispatcher: remote methods go to their TvRepository op, the rest act here.
     */
    @Override
    public void onComplete(ApiMethod method, Bundle b) {
        // Cases that read from b need a non-null bundle; login handles null explicitly, and
        // getVodGenres then fetches.
        switch (method) {
            case login:
                // A null bundle logs in again with the saved credentials.
                pendingLogin = b != null ? b.getString("login") : prefs.getString("login", "");
                pendingPassword = b != null ? b.getString("password") : prefs.getString("password", "");
                // The reply handler saves pendingLogin and pendingPassword to preferences after it
                // has built the session.
                repository.login(method, pendingLogin, pendingPassword);
                break;
            case logout:
                repository.logout(method);
                break;
            case getChannelList:
                // A missing PIN is sent as an empty string, not null.
                String pin = getParentPassword();
                repository.fetchChannelList(method, pin == null ? "" : pin, b);
                break;
            case getSettingsParent:
                // The user rates are read first; their reply asks for the full channel list.
                b.putString("password", b.getString("parent_code"));
                // The bundle travels as extras, so the reply handler can reuse its password for
                // the full channel list request.
                repository.fetchUserRates(method, b.getString("password"), b);
                break;
            case changeParentCode:
                repository.changeParentCode(method, b.getString("old_code"), b.getString("new_code"), b.getString("confirm_code"), b);
                break;
            case setSettings:
                String key = b.getString("key");
                String value = b.getString("value");
                // Maps the dialog key to the API setting name; any key other than the three named
                // ones is treated as bitrate. For example, set_cat_buffer becomes http_caching.
                String name = key.equals("set_cat_timeshift") ? "timeshift" : key.equals("set_cat_streamserver")
                        ? "stream_server" : key.equals("set_cat_buffer") ? "http_caching" : "bitrate";
                // The dialogs show labels; the API takes the value at the same index.
                if (name.equals("stream_server"))
                    value = viewCallback.getStreamServerValues().get(viewCallback.getStreamServerLabels().indexOf(value));
                // The chosen label must be present in the label list, and its index selects the
                // API value from the parallel list. With labels [A, B] and values [x, y], picking
                // B sends y.
                if (name.equals("bitrate"))
                    value = viewCallback.getBitrateValues().get(viewCallback.getBitrateLabels().indexOf(value));
                // The reply carries no key, so the pair is remembered here and stored when the
                // request succeeds.
                pendingSetting = new String[]{key, value};
                repository.setSetting(method, name, value);
                break;
            case commitParentManager:
                // An action of true means show: each channel id's preference becomes "0", and
                // hidden channels get "1", the same coding parseChannels writes.
                boolean show = b.getBoolean("action");
                SharedPreferences.Editor editor = prefs.edit();
                for (String cid : b.getStringArrayList("cids")) {
                    editor.putString(cid, show ? "0" : "1");
                    // One remote call is made per channel id, each with the same password; the
                    // local editor is applied once after the loop.
                    repository.setChannelVisibility(method, cid, b.getString("password"), show);
                }
                editor.apply();
                break;
            case commitVodSettings:
                repository.setUserRates(method, b.getString("password"), b.getString("key"), b.getString("value"));
                break;
            case getEpgList:
                // The bundle returns as extras; onEpgList reads cid and the optional arc flag from
                // it.
                repository.fetchEpgDay(method, b.getString("cid"), b.getString("date"), b);
                break;
            case getEpgGridData:
                loadEpgGridData(b);
                break;
            case getChannelUrl:
                // The channel travels under the key "bundle", and the getChannelUrl reply reads it
                // back from the extras under that key.
                requestChannelUrl((Channel) b.getSerializable("bundle"));
                break;
            case getVodGenres:
                // Without force a list already loaded is shown again.
                if (vodGenreList != null && b != null && !b.getBoolean("force"))
                    showVodGroups();
                else
                    repository.fetchVodGenres(method);
                break;
            case getVodList:
                // The page is read with getInt, so a bundle without it requests page 0.
                repository.fetchVodList(method, b.getString("genre_id"), b.getString("type"), b.getString("query"), b.getInt("page"), b);
                break;
            case getVodInfo:
                repository.fetchVodInfo(method, b.getString("mid"), b);
                break;
            case getVodUrl:
                repository.fetchVodUrl(method, b.getString("fid"));
                break;
            case clearVodList:
                // Nothing to clear before any genre list has loaded.
                if (vodGenreList != null)
                    vodGenreList.clearItems();
                break;
            case setLocale:
                // A bundle without a locale is ignored; otherwise the locale is saved, applied and
                // the settings listener is notified.
                if (b.getString("locale") != null)
                    setLocale(b.getString("locale"), true);
                break;
            case trialIsGranted:
                // The body is an empty JSON object; the reply only needs to say whether a trial is
                // granted.
                repository.fetchGenres(method, TRIAL_TIMEOUT, "{}");
                break;
            case getTestAccount:
                // Builds the request body from the four registration fields of the bundle.
                Map<String, String> body = new HashMap<>();
                for (String field : new String[]{"email", "firstname", "lastname", "phone"})
                    body.put(field, b.getString(field));
                repository.fetchSettings(method, TRIAL_TIMEOUT, new JSONObject(body).toString(), b);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResponse(ApiMethod method, JSONObject json, Bundle extras) {
        // A reply with an error object is handled here and never reaches the success switch below.
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            String message = error.optString("message");
            // The trial service answers only the trial screens: a failed check offers no trial.
            if (method == ApiMethod.trialIsGranted) {
                if (LoginActivity.instance != null)
                    LoginActivity.instance.hideTestAccountButton();
                return;
            }
            if (method == ApiMethod.getTestAccount) {
                if (registrationCallback != null)
                    registrationCallback.onFailure(message);
                return;
            }
            // These two notify their own listeners first and then, unlike the trial methods, also
            // reach the general error callback.
            if (method == ApiMethod.getVodInfo && vodListener != null)
                vodListener.onVodDetailsFailed();
            if (method == ApiMethod.getVodUrl && vodUrlListener != null)
                vodUrlListener.onDismiss();
            // The extras go back with the error, so the view can tell which request failed.
            if (viewCallback != null)
                viewCallback.onRequestError(error.optInt("code"), message, extras);
            return;
        }

        // A JSONException in any case is printed and swallowed, so no listener is called for a
        // malformed reply.
        try {
            switch (method) {
                case login:
                    // Credentials are saved only after the session object has been built from the
                    // reply.
                    AccountSession session = new AccountSession(context, json);
                    prefs.edit().putString("login", pendingLogin).putString("password", pendingPassword).apply();
                    if (viewCallback != null)
                        viewCallback.onLoginSucceeded(session);
                    if (registrationCallback != null)
                        registrationCallback.onSuccess();
                    break;
                case logout:
                    // Committed at once: onLoggedOut restarts the process.
                    prefs.edit().remove("password").commit();
                    if (viewCallback != null)
                        viewCallback.onLoggedOut();
                    break;
                case getChannelList:
                    onChannelList(json);
                    break;
                case getSettingsParent:
                    // getJSONObject throws when rates is missing, and that ends the chain before
                    // the channel list request.
                    JSONObject rates = json.getJSONObject("rates");
                    SharedPreferences.Editor editor = prefs.edit();
                    for (String rate : VOD_RATES)
                        if (rates.has(rate))
                            editor.putString(rate, rates.getString(rate));
                    editor.apply();
                    // Starts the second step under getFullListChannels, with the parent code as
                    // the PIN and the same extras, which already hold it as "password".
                    repository.fetchChannelList(ApiMethod.getFullListChannels, extras.getString("password"), extras);
                    break;
                case getFullListChannels:
                    ArrayList<ChannelGroup> groups = new ArrayList<>();
                    ArrayList<ArrayList<Channel>> channels = new ArrayList<>();
                    SharedPreferences.Editor shown = prefs.edit();
                    // The editor makes parseChannels keep hidden channels and record each one's
                    // state; it is applied before the view is called.
                    parseChannels(json, groups, channels, extras.getString("password"), shown);
                    shown.apply();
                    // The groups and channel lists reach onSettingsLoaded inside the original
                    // extras.
                    extras.putSerializable("groups", groups);
                    extras.putSerializable("channels", channels);
                    if (viewCallback != null)
                        viewCallback.onSettingsLoaded(extras);
                    break;
                case changeParentCode:
                    if (viewCallback != null)
                        viewCallback.onParentCodeChanged();
                    break;
                case setSettings:
                    // Stored under the dialog key, such as set_cat_buffer, which getBufferSize
                    // later parses.
                    prefs.edit().putString(pendingSetting[0], pendingSetting[1]).apply();
                    break;
                case getEpgList:
                    onEpgList(json, extras);
                    break;
                case updateArcPlayInfo:
                    onNextProgramme(json, (Channel) extras.getSerializable("bundle"));
                    break;
                case getEpgGridData:
                    // EpgGridBuilder yields rows of the model Channel type, while their programmes
                    // are tv.calsabex.Channel objects.
                    ArrayList<tv.calsabex.model.Channel> rows = new EpgGridBuilder(json, 0L).getChannels();
                    // Rows get their group, logo and archive flag from the channel list.
                    for (tv.calsabex.model.Channel row : rows) {
                        Channel listed = findChannel(row.getId());
                        // String.valueOf turns a channel missing from channelGroups into the text
                        // "null".
                        row.setGroup(String.valueOf(channelGroups.get(row.getId())));
                        if (listed != null)
                            row.loadIcon(listed.getIconUrl());
                        // Every programme in a row takes the listed channel's archive flag, and
                        // false when the channel is not in the cached list.
                        for (Channel program : row.getPrograms())
                            program.setArchive(listed != null && listed.isArchive());
                    }
                    if (epgListener != null)
                        epgListener.onProgramsLoaded(rows);
                    break;
                case getChannelUrl:
                    Channel channel = (Channel) extras.getSerializable("bundle");
                    // StreamUrls parses the reply; only its url field is stored on the channel.
                    channel.setStreamUrl(new StreamUrls(context, json).url);
                    // The PIN dialog's "store" choice keeps the accepted PIN for this session.
                    if (channel.isSelected() && extras.getString("password") != null)
                        parentPassword = extras.getString("password");
                    // The channel, now carrying its URL, becomes the listener's current channel
                    // before the view is told the player is ready.
                    if (channelChangeListener != null)
                        channelChangeListener.setCurrent(channel);
                    if (viewCallback != null)
                        viewCallback.onPlayerReady();
                    break;
                case getVodGenres:
                    // A new list replaces the old one, dropping any pages loaded into it.
                    vodGenreList = new VodGenreList(context, json);
                    showVodGroups();
                    break;
                case getVodList:
                    // A page that arrives while no genre list exists is dropped.
                    if (vodGenreList != null) {
                        vodGenreList.parseVodPage(extras.getString("genre_id"), json);
                        showVodGroups();
                    }
                    break;
                case getVodInfo:
                    Film film = new Film(json, "", getApiUrl());
                    if (viewCallback != null)
                        viewCallback.onVodInfoLoaded(film);
                    if (vodListener != null)
                        vodListener.onVodDetailsLoaded(film);
                    break;
                case getVodUrl:
                    // The listener gets the parsed streams, and the view gets the raw reply.
                    if (vodUrlListener != null)
                        vodUrlListener.onItemSelected(new StreamUrls(context, json));
                    if (viewCallback != null)
                        viewCallback.onVodUrlLoaded(json);
                    break;
                case trialIsGranted:
                    // optBoolean returns false when granted is absent, so a reply without it also
                    // hides the button.
                    if (!json.optBoolean("granted") && LoginActivity.instance != null)
                        LoginActivity.instance.hideTestAccountButton();
                    break;
                case getTestAccount:
                    // The new trial account is saved and logged in like a typed one.
                    prefs.edit().putString("login", json.getString("login")).putString("password", json.getString("password")).apply();
                    if (registrationCallback != null)
                        registrationCallback.onSuccess();
                    // The null bundle makes the login case read the credentials just saved above.
                    onComplete(ApiMethod.login, null);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses with the current PIN and no editor, so hidden channels and empty groups are dropped.
     * The flat list is cached for findChannel before the view is told.
     */
    private void onChannelList(JSONObject json) throws JSONException {
        ArrayList<ChannelGroup> groups = new ArrayList<>();
        ArrayList<ArrayList<Channel>> channels = new ArrayList<>();
        ArrayList<Channel> all = parseChannels(json, groups, channels, getParentPassword(), null);
        channelEpgCache.put(getApiUrl() + "channelListToEpg", all);
        if (viewCallback != null) {
            viewCallback.onChannelsLoaded(groups, channels);
            if (epgListener != null && viewCallback.isGridMode())
                epgListener.setLoading(true);
        }
        // A live channel on the player gets its new programme without a new stream.
        Channel current = channelChangeListener != null ? channelChangeListener.getCurrent() : null;
        // Starred channels are archive plays (requestChannelUrl sends them with a time key), so
        // they keep their own stream.
        if (current == null || current.isStarred())
            return;
        // A matching id with a different start time means the programme has moved on: the fresh
        // entry takes over the playing stream URL and is handed to removeChannel.
        for (Channel channel : all)
            if (channel.getCid().equals(current.getCid()) && channel.getStartTime() != current.getStartTime()) {
                channel.setStreamUrl(current.getStreamUrl());
                channelChangeListener.removeChannel(channel);
            }
    }

    /**
     * Reads channel_list: groups[{id,name,protected,channels[{id,name,icon,have_archive,protected,
     * hidden,epg_progname,epg_start,epg_end}]}]. With an editor (parental manager) hidden channels
     * are kept and each one's state is stored as "0" shown / "1" hidden; else they and groups left
     * empty are left out.
     */
    private ArrayList<Channel> parseChannels(JSONObject json, ArrayList<ChannelGroup> groups,
                                             ArrayList<ArrayList<Channel>> channels, String pin,
                                             SharedPreferences.Editor editor) throws JSONException {
        // Collects every kept channel across all groups; this flat list is what the method
        // returns.
        ArrayList<Channel> all = new ArrayList<>();
        JSONArray groupArray = json.getJSONArray("groups");
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject groupJson = groupArray.getJSONObject(i);
            ChannelGroup group = new ChannelGroup();
            group.setGroupId(groupJson.optString("id"));
            group.setName(groupJson.optString("name"));
            group.setLockFlag(groupJson.optString("protected", "0"));
            // When any PIN is known, every group is marked unlocked, whatever its protected flag.
            group.setUnlocked(pin != null && !pin.isEmpty());
            ArrayList<Channel> list = new ArrayList<>();
            JSONArray channelArray = groupJson.getJSONArray("channels");
            for (int j = 0; j < channelArray.length(); j++) {
                JSONObject item = channelArray.getJSONObject(j);
                // Only the string "1" counts as hidden; an absent field means shown.
                boolean hidden = item.optString("hidden", "0").equals("1");
                if (editor != null)
                    editor.putString(item.optString("id"), hidden ? "1" : "0");
                else if (hidden)
                    continue;
                Channel channel = new Channel();
                channel.setCid(item.optString("id"));
                channel.setTitle(item.optString("name"));
                // Icon paths are turned into full URLs through the shared DataStore.
                channel.setIconUrl(storage.buildEncodedUrl(item.optString("icon")));
                channel.setArchive(item.optString("have_archive", "0"));
                channel.setReminder(item.optString("protected", "0"));
                // Locked mirrors the protected flag, which is read back through isReminder.
                channel.setLocked(channel.isReminder());
                // The shown flag is the inverse of hidden, coded "1" for shown and "0" for hidden.
                channel.setShown(hidden ? "0" : "1");
                channel.setEpgText(item.optString("epg_progname"));
                channel.setStartTime(item.optLong("epg_start"));
                channel.setEndTime(item.optLong("epg_end"));
                // Every channel shares the one list that is still growing, so after parsing each
                // channel's children is the full flat list.
                channel.setChildren(all);
                channelGroups.put(channel.getCid(), group.getName());
                list.add(channel);
                all.add(channel);
            }
            // Empty groups are skipped only outside the parental manager; with an editor every
            // group is returned.
            if (editor == null && list.isEmpty())
                continue;
            groups.add(group);
            channels.add(list);
        }
        return all;
    }

    /**
     * Ended programmes are archive when the channel has one, the running one is playable.
     */
    private void onEpgList(JSONObject json, Bundle extras) {
        String cid = extras.getString("cid");
        Channel channel = findChannel(cid);
        // An arc value in the extras overrides the channel's own archive flag; with neither,
        // archive is false.
        boolean archive = extras.getBoolean("arc", channel != null && channel.isArchive());
        ArrayList<Channel> programs = new ChannelEpg(context, json, channel != null ? channel.getTitle() : "", cid, 0L, 0L).getPrograms();
        // Converted to seconds to match the epg start and end times. With now at 1000, a programme
        // running 900–1000 becomes archive and not playable, while one running 1000–1100 becomes
        // playable.
        long now = getAdjustedTime(false) / 1000L;
        for (Channel program : programs) {
            program.setArchive(archive && program.getEndTime() <= now);
            program.setPlayable(program.getStartTime() <= now && now < program.getEndTime());
            if (channel != null) {
                program.setReminder(channel.isReminder());
                program.setIconUrl(channel.getIconUrl());
                program.setChildren(channel.getChildren());
            }
        }
        // The fragment is looked up when the reply arrives; if none exists, the list is dropped.
        if (FragmentEpg.getInstance() != null)
            FragmentEpg.getInstance().showEpgList(programs);
    }

    /**
     * Takes the first programme that starts at or after the current one's end and gives it the
     * current stream, icon, protection flag and sibling list. It is marked as a starred archive
     * play and passed to removeChannel. Without a channel change listener, nothing happens.
     */
    private void onNextProgramme(JSONObject json, Channel current) {
        for (Channel program : new ChannelEpg(context, json, current.getTitle(), current.getCid(), 0L, 0L).getPrograms())
            if (program.getStartTime() >= current.getEndTime() && channelChangeListener != null) {
                program.setStarred(true);
                program.setArchive(true);
                program.setStreamUrl(current.getStreamUrl());
                program.setIconUrl(current.getIconUrl());
                program.setReminder(current.isReminder());
                program.setChildren(current.getChildren());
                channelChangeListener.removeChannel(program);
                return;
            }
    }

    /**
     * Linear search of the cached list for the current API URL; returns null before any channel
     * list has loaded, or when the id is absent.
     */
    private Channel findChannel(String cid) {
        ArrayList<Channel> all = channelEpgCache.get(getApiUrl() + "channelListToEpg");
        if (all != null)
            for (Channel channel : all)
                if (channel.getCid().equals(cid))
                    return channel;
        return null;
    }

    /**
     * Relies on vodGenreList being set; every caller either sets it or checks it first.
     */
    private void showVodGroups() {
        if (FragmentVod.getInstance() != null)
            FragmentVod.getInstance().setGroups(vodGenreList.genres);
    }

    /**
     * A protected channel with no PIN at hand goes to the listener's PIN prompt. The PIN comes
     * with the channel (its password) or from getParentPassword; archive plays send the
     * time key.
     */
    public void requestChannelUrl(Channel channel) {
        // A channel's own password is used first; an empty one falls back to the session PIN or
        // the stored PIN.
        String pin = channel.getPassword();
        if (pin == null || pin.isEmpty())
            pin = getParentPassword();
        if (channel.isReminder() && pin == null) {
            if (channelChangeListener != null)
                channelChangeListener.addChannel(channel);
            return;
        }
        Bundle b = new Bundle();
        b.putSerializable("bundle", channel);
        b.putString("password", pin);
        // The protect flag is sent whenever a PIN is known, even for an unprotected channel.
        if (pin != null)
            b.putString("on_protect_channel", "1");
        // Starred channels add their time key; all other channels pass null.
        repository.fetchChannelUrl(ApiMethod.getChannelUrl, channel.getCid(), pin, channel.isStarred() ? channel.getTimeKey() : null, b);
    }

    public void selectChannel(Channel channel) {
        // The id is saved before the request, so it is kept even if the URL fetch fails.
        setLastChannel(channel.getCid());
        requestChannelUrl(channel);
    }

    /**
     * An archive programme has ended: its channel's day is read again to find the next one.
     */
    public void requestPlayerInfo(Channel channel) {
        Bundle b = new Bundle();
        b.putSerializable("bundle", channel);
        // One second is added to the end time so the day is the one in which the next programme
        // starts. An end of 23:59:59 gives the next day's ddMMyy in the device time zone.
        String day = new SimpleDateFormat("ddMMyy").format(new Date((channel.getEndTime() + 1) * 1000L));
        repository.fetchEpgDay(ApiMethod.updateArcPlayInfo, channel.getCid(), day, b);
    }

    public void loadEpgGridData(Bundle b) {
        repository.fetchEpgGrid(ApiMethod.getEpgGridData, b.getString("date"), b.getString("period"), b);
    }

    public String getApiUrl() {
        // Returns the saved api_url or a built-in default; the result also keys channelEpgCache.
        return prefs.getString("api_url", "online.tvservice.example");
    }

    public String getApiToken() {
        return repository.getSessionId();
    }

    public boolean hasSavedLogin() {
        // Both values must be non-empty. Logout removes only the password, so this turns false
        // after a logout.
        return !prefs.getString("login", "").isEmpty() && !prefs.getString("password", "").isEmpty();
    }

    /**
     * Item 0 of the string-array named key is Polish, item 1 English.
     */
    public static String getLocalizedArrayItem(Context context, String key) {
        Resources res = context.getResources();
        // The array is looked up by name at run time; it must exist and hold at least two items.
        String[] items = res.getStringArray(res.getIdentifier(key, "array", context.getPackageName()));
        return items[language(context).equals("pl") ? 0 : 1];
    }

    private static String language(Context context) {
        String locale = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("locale", Locale.getDefault().getLanguage());
        // Any saved or system language other than pl counts as en.
        return "pl".equals(locale) ? "pl" : "en";
    }

    public String getLocale() {
        return language(context);
    }

    public void setLocale(String locale, boolean notify) {
        prefs.edit().putString("locale", locale).apply();
        Resources res = context.getResources();
        // Copies the current configuration, swaps in the new locale and applies it to the app's
        // resources; the preference is saved first.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = new Locale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        if (notify && settingsListener != null)
            settingsListener.onLanguageChanged();
    }

    public static void logDebug(String message) {
        Log.d("IpTvPresenter", message);
    }

    public static boolean isNetworkAvailable() {
        // Reports only whether there is an active network, not whether a request would succeed.
        ConnectivityManager manager = (ConnectivityManager) IpTvPlayer.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null;
    }

    public static String formatTime(long seconds) {
        // Takes epoch seconds and formats hours and minutes in the device's default time zone.
        return new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000L));
    }

    public long getAdjustedTime(boolean adjust) {
        return System.currentTimeMillis();
    }

    public String getLastChannel() {
        return prefs.getString("last_channel", "");
    }

    public void setLastChannel(String cid) {
        prefs.edit().putString("last_channel", cid).apply();
    }

    /**
     * Checks the session PIN first, then the parent_password preference. An empty value at either
     * level counts as none, so callers get null rather than an empty string.
     */
    public String getParentPassword() {
        if (parentPassword != null && !parentPassword.isEmpty())
            return parentPassword;
        String stored = prefs.getString("parent_password", "");
        return stored.isEmpty() ? null : stored;
    }

    public void setParentPassword(String password) {
        parentPassword = password;
    }

    public boolean isHideChannelsEpg() {
        return prefs.getBoolean("hide_channels_epg", false);
    }

    public void setHideChannelsEpg(boolean hide) {
        prefs.edit().putBoolean("hide_channels_epg", hide).apply();
    }

    public int getBufferSize() {
        // The buffer setting is stored as a string and parsed here, with 0 when it is unset.
        return Integer.parseInt(prefs.getString("set_cat_buffer", "0"));
    }

    /**
     * Each setter keeps exactly one listener of its kind; setting another one replaces the
     * previous one.
     */
    public void setViewCallback(ViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setViewCallback(RegistrationCallback registrationCallback) {
        this.registrationCallback = registrationCallback;
    }

    public void setRegistrationCallback(RegistrationCallback registrationCallback) {
        this.registrationCallback = registrationCallback;
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    public void setEpgListener(EpgListener epgListener) {
        this.epgListener = epgListener;
    }

    public void setVodListener(VodListener vodListener) {
        this.vodListener = vodListener;
    }

    public void setVodUrlListener(tv.calsabex.VodListener vodUrlListener) {
        this.vodUrlListener = vodUrlListener;
    }

    public void setChannelChangeListener(ChannelChangeListener channelChangeListener) {
        this.channelChangeListener = channelChangeListener;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * The main screen's side of the presenter: it supplies the tab layout, grid mode and the
     * parallel label and value lists used to translate settings, and it receives each loaded
     * result or error.
     */
    public interface ViewCallback {
        TabLayout getTabLayout();
        boolean isGridMode();
        void onChannelsLoaded(ArrayList<ChannelGroup> groups, ArrayList<ArrayList<Channel>> channels);
        List<String> getStreamServerValues();
        List<String> getStreamServerLabels();
        List<String> getBitrateValues();
        List<String> getBitrateLabels();
        void onLoginSucceeded(AccountSession session);
        void onVodInfoLoaded(Film film);
        void onSettingsLoaded(Bundle extras);
        void onRequestError(int code, String message, Bundle extras);
        void showProgress(String message, String password);
        void onParentCodeChanged();
        void onPlayerReady();
        void onVodUrlLoaded(JSONObject json);
        void onLoggedOut();
    }

    public interface SettingsListener {
        void onLanguageChanged();
    }

    /**
     * Receives the rows of the EPG grid and toggles its loading state, which onChannelList turns
     * on when the view is in grid mode.
     */
    public interface EpgListener {
        void onProgramsLoaded(ArrayList<tv.calsabex.model.Channel> channels);
        void setLoading(boolean loading);
    }

    /**
     * Receives the film parsed from a getVodInfo reply, or the failure notice when that reply has
     * an error.
     */
    public interface VodListener {
        void onVodDetailsLoaded(Film film);
        void onVodDetailsFailed();
    }

    public interface PlaybackListener {
    }
}
