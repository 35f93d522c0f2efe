/*
 * Gson mapping of timeshift options: a list of integers and the current value as a string.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class TimeshiftSettings {

    @SerializedName("list")
    @Expose
    private List<Integer> list = null;

    @SerializedName("value")
    @Expose
    private String value;

    public String getValue(){

        return value;
    }

    /**
     * Turns each integer into decimal text, e.g. [0, 30] into ["0", "30"]; needs the list key in
     * the JSON, since list stays null otherwise.
     */
    public List<String> getStringList() {
        List<String> result = new ArrayList<>();
        for (Integer val : this.list){
            result.add(String.valueOf(val.intValue()));
        }
        return result;
    }
}
