/*
 * Gson binding of a setting: the current "value" string and a "list" of integers.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class ValueItem {
    @Expose
    @SerializedName(value = "value")
    private String value;

    @Expose
    @SerializedName(value = "list")
    private List<Integer> list;

    public String getValue() {
        return value;
    }

    /**
     * Converts in order, e.g. [512, 1024] gives "512", "1024"; a missing "list" leaves the field
     * null and the loop throws.
     */
    public List<String> getValueList() {
        List<String> strings = new ArrayList<>();
        for (Integer item : this.list) {
            strings.add(String.valueOf(item.intValue()));
        }
        return strings;
    }
}
