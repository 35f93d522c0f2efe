/*
 * Gson-mapped setting with one value string and a list of server entries. getValueList and
 * getLabelList walk the list in the same order, so index i in both results describes the same
 * entry.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class SettingValue {
    @Expose
    @SerializedName("value")
    private String value;
    @Expose
    @SerializedName("list")
    private List<ServerEntry> list;

    public String getValue() {
        return value;
    }

    public List<String> getValueList() {
        List<String> result = new ArrayList<>();
        // Needs list to be present; a null list throws here.
        for (ServerEntry item : list) {
            result.add(item.getIp());
        }
        return result;
    }

    public List<String> getLabelList() {
        List<String> result = new ArrayList<>();
        for (ServerEntry item : list) {
            result.add(item.getDescription());
        }
        return result;
    }

}
