/*
 * Gson mapping of bitrate choices: a list of named values plus the current value. getNames and
 * getDescriptions walk names in the same order, so index i of one matches index i of the other,
 * and both need the names key present.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class BitrateSettings {

    @SerializedName("names")
    @Expose
    private List<NamedValue> names = null;
    @SerializedName("value")
    @Expose
    private String value;

    public String getValue(){
        return value;
    }

    public List<String> getNames() {

        List<String> list = new ArrayList<>();
        for (NamedValue n : names) {
            list.add(n.getValue());
        }
        return list;
    }

    public List<String> getDescriptions() {

        List<String> list = new ArrayList<>();
        for (NamedValue n : names) {
            list.add(n.getTitle());
        }
        return list;
    }
}
