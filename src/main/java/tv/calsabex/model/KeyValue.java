/*
 * Serializable pair of strings; the only constructor overwrites both "0" defaults with its
 * arguments.
 */
package tv.calsabex.model;

import java.io.Serializable;

public class KeyValue implements Serializable {
    public String key = "0";
    public String value = "0";

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
