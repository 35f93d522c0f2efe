package tv.calsabex.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Wraps the session reply parsed by Gson and exposes account and setting values.
 */
public class AccountSession implements Serializable {
    private Context context;
    private GsonBuilder gsonBuilder = null;
    private Gson gson = null;
    public SessionResponse response;

    public AccountSession(Context context, JSONObject json) {
        this.context = context;
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();

        // Parsed once at construction; later getters throw if the matching section was absent.
        response = gson.fromJson(json.toString(), SessionResponse.class);
    }

    /**
     * True only when the services "vod" flag equals 1.
     */
    public boolean isActive() {
        return response.getServices().getVod() == 1;
    }

    /**
     * True only when the services "archive" flag equals 1.
     */
    public boolean isLimited() {
        return response.getServices().getArchive() == 1;
    }

    public List<String> getPrimaryIds() {
        return response.getSettings().getHttpCaching().getValueList();
    }

    public List<String> getSecondaryIds() {
        // Ids come from the labels and titles from the values of the same setting, so both lists
        // align by index.
        return response.getSettings().getBitrate().getDescriptions();
    }

    public List<String> getSecondaryTitles() {
        return response.getSettings().getBitrate().getNames();
    }

    public List<String> getTertiaryIds() {
        return response.getSettings().getStreamServer().getLabelList();
    }

    public List<String> getTertiaryTitles() {
        return response.getSettings().getStreamServer().getValueList();
    }

    public List<String> getQuaternaryIds() {
        return response.getSettings().getTimeshift().getStringList();
    }

    public String getSessionIdValue() {
        return response.getSessionId();
    }

    public String getAccountId() {
        return response.getAccount().getLogin();
    }

    public String getAccountName() {
        return response.getAccount().getPacketName();
    }

    public int getAccountStatus() {
        return response.getAccount().getPacketExpire();
    }

    public String getTertiaryTitle() {
        return response.getSettings().getStreamServer().getValue();
    }

    public String getPrimaryTitle() {
        return response.getSettings().getHttpCaching().getValue();
    }

    public String getSecondaryTitle() {
        return response.getSettings().getBitrate().getValue();
    }

    public String getQuaternaryTitle() {
        return response.getSettings().getTimeshift().getValue();
    }
}
