/*
 * Holds the playback address and the ad address from a server reply, each left empty when missing
 * or null. Once both are read, urls gets exactly two entries, url then adUrl. The Context is
 * transient, so it is null after deserialization.
 */
package tv.calsabex.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamUrls implements Serializable {
    public String url = "";
    public String adUrl = "";

    public ArrayList<String> urls;
    private transient Context context;

    public StreamUrls(Context context, JSONObject object) {
        this.urls = new ArrayList<>();
        this.context = context;
        try {
            if (object.has("url") && !object.isNull("url"))
                this.url = object.getString("url");
            if (object.has("ad_url") && !object.isNull("ad_url"))
                this.adUrl = object.getString("ad_url");
            urls.add(url);
            urls.add(adUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
