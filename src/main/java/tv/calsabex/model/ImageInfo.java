/*
 * Holds the fields of one picture as plain strings, each copied unchanged by the constructor;
 * being Serializable, an instance can be placed in a Bundle or Intent.
 */
package tv.calsabex.model;

import java.io.Serializable;

/**
 * One picture of a film as listed in vod_info.
 */
public class ImageInfo implements Serializable {
    public String id, size, width, height, url, type, format;

    public ImageInfo(String id, String size, String width, String height, String url, String type, String format) {
        this.id = id;
        this.size = size;
        this.width = width;
        this.height = height;
        this.url = url;
        this.type = type;
        this.format = format;
    }
}
