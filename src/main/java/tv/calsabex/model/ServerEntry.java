/*
 * Gson binding for a server entry: the "ip" string and the "descr" string, exposed as the
 * description; an absent key leaves null.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ServerEntry {
    @Expose
    @SerializedName(value = "ip")
    private String ip;

    @Expose
    @SerializedName(value = "descr")
    private String description;

    public String getIp() {
        return ip;
    }

    public String getDescription() {
        return description;
    }
}
