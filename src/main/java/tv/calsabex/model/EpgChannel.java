package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson mapping of a channel's id, name and epg list; epgList stays empty when the epg key is
 * missing.
 */
class EpgChannel {

    @SerializedName("id")
    @Expose
    private Integer channelId;
    @SerializedName("name")
    @Expose
    private String channelName;
    @SerializedName("epg")
    @Expose
    private List<EpgSlot> epgList = new ArrayList<>();

    public Integer getChannelId(){
        return channelId;
    }

    public String getChannelName(){
        return channelName;
    }

    public List<EpgSlot> getEpgList(){
        return epgList;
    }
}
