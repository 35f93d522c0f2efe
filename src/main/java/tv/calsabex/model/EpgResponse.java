package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level epg3 list; it stays empty when that key is absent.
 */
class EpgResponse {

    @SerializedName("epg3")
    @Expose
    private List<EpgChannel> epgChannels = new ArrayList<>();

    public List<EpgChannel> getEpgChannels(){
        return epgChannels;
    }
}
