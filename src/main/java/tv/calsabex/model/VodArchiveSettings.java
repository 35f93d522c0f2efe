/*
 * Gson-mapped pair of the vod and archive values; as Integer fields they come back null, not 0,
 * when a key is absent.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class VodArchiveSettings {
    @Expose
    @SerializedName("vod")
    private Integer vod;
    @Expose
    @SerializedName("archive")
    private Integer archive;

    public Integer getVod() {
        return vod;
    }

    public Integer getArchive() {
        return archive;
    }
}
