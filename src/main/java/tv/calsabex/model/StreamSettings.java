/*
 * Gson-mapped group of stream settings read from the keys bitrate, stream_server, http_caching and
 * timeshift. The getters hand back the nested objects themselves, each null when its key was
 * absent from the JSON, so callers must check before use.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class StreamSettings {
    @Expose
    @SerializedName("bitrate")
    private BitrateSettings bitrate;
    @Expose
    @SerializedName("stream_server")
    private SettingValue streamServer;
    @Expose
    @SerializedName("http_caching")
    private ValueItem httpCaching;
    @Expose
    @SerializedName("timeshift")
    private TimeshiftSettings timeshift;

    public TimeshiftSettings getTimeshift() {
        return timeshift;
    }

    public ValueItem getHttpCaching() {
        return httpCaching;
    }

    public SettingValue getStreamServer() {
        return streamServer;
    }

    public BitrateSettings getBitrate() {
        return bitrate;
    }

}
