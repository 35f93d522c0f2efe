/*
 * Converts a session JSON object into a SessionResponse with Gson and answers each query by
 * walking that parsed tree on every call, through its account, services or settings part. Nothing
 * is cached, so all getters reflect the one response parsed in the constructor. Each getter chains
 * through nested objects, so the JSON must carry the part it reads; a missing "services" or
 * "settings" object leaves a null that makes the chain throw NullPointerException.
 */
package tv.calsabex.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class AccountSession implements Serializable {
    private Context context;
    private GsonBuilder gsonBuilder = null;
    private Gson gson = null;
    public SessionResponse response;

    public AccountSession(Context context, JSONObject json) {
        this.context = context;
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();

        // The org.json object is turned back into text because Gson parses from a string here; the
        // parsed response is public, so callers can replace it.
        response = gson.fromJson(json.toString(), SessionResponse.class);
    }

    public boolean hasVod() {
        // Only the exact value 1 counts as enabled; 0 or any other number gives false.
        return response.getServices().getVod() == 1;
    }

    public boolean hasArchive() {
        return response.getServices().getArchive() == 1;
    }

    public List<String> getBufferOptions() {
        return response.getSettings().getHttpCaching().getValueList();
    }

    public List<String> getBitrateLabels() {
        // Labels and values of the same setting align by index.
        return response.getSettings().getBitrate().getDescriptions();
    }

    public List<String> getBitrateValues() {
        return response.getSettings().getBitrate().getNames();
    }

    public List<String> getStreamServerLabels() {
        return response.getSettings().getStreamServer().getLabelList();
    }

    public List<String> getStreamServerValues() {
        return response.getSettings().getStreamServer().getValueList();
    }

    public List<String> getTimeshiftOptions() {
        return response.getSettings().getTimeshift().getStringList();
    }

    public String getSessionId() {
        return response.getSessionId();
    }

    public String getLogin() {
        return response.getAccount().getLogin();
    }

    public String getPacketName() {
        return response.getAccount().getPacketName();
    }

    public int getAccountStatus() {
        // The account status is the packet expiry value exactly as parsed; no other field is
        // consulted.
        return response.getAccount().getPacketExpire();
    }

    public String getStreamServer() {
        return response.getSettings().getStreamServer().getValue();
    }

    public String getBuffer() {
        return response.getSettings().getHttpCaching().getValue();
    }

    public String getBitrate() {
        return response.getSettings().getBitrate().getValue();
    }

    public String getTimeshift() {
        return response.getSettings().getTimeshift().getValue();
    }
}
