/*
 * Gson binding for a JSON object whose "val" and "title" strings are read back through getters; an
 * absent key leaves its field null.
 */
package tv.calsabex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class NamedValue {
    @Expose
    @SerializedName(value = "val")
    private String value;

    @Expose
    @SerializedName(value = "title")
    private String title;

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
