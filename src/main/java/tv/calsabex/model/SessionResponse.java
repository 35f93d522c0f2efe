/*
 * Root Gson binding of the session JSON: "sid" holds the session id and "account", "services" and
 * "settings" map to nested objects. AccountSession reads every value through these getters; a key
 * missing from the JSON makes its getter return null.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SessionResponse {
    @Expose
    @SerializedName(value = "sid")
    private String sessionId;

    @Expose
    @SerializedName(value = "account")
    private Account account;

    @Expose
    @SerializedName(value = "services")
    private VodArchiveSettings services;

    @Expose
    @SerializedName(value = "settings")
    private StreamSettings settings;

    public String getSessionId() {
        return sessionId;
    }

    public Account getAccount() {
        return account;
    }

    public VodArchiveSettings getServices() {
        return services;
    }

    public StreamSettings getSettings() {
        return settings;
    }
}
