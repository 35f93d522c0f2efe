/*
 * Gson mapping of one programme slot: ut_start, which EpgGridBuilder shifts by offset / 1000 for
 * start and end times, and progname.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class EpgSlot {

    @SerializedName("ut_start")
    @Expose
    private Integer utStart;
    @SerializedName("progname")
    @Expose
    private String progName;

    public Integer getUtStart(){
        return utStart;
    }

    public String getProgName(){
        return progName;
    }
}
