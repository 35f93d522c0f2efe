/*
 * Gson mapping of the account JSON keys packet_expire, login and packet_name, each with a getter;
 * a key absent from the JSON leaves its field null.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Account {

    @SerializedName("packet_expire")
    @Expose
    private Integer packetExpire;
    @SerializedName("login")
    @Expose
    private String login;
    @SerializedName("packet_name")
    @Expose
    private String packetName;

    public String getLogin() {
        return login;
    }

    public String getPacketName() {
        return packetName;
    }

    public Integer getPacketExpire() {
        return packetExpire;
    }
}
