package tv.calsabex.model;

import java.io.Serializable;

/**
 * One video file of a film as listed in vod_info; fid is sent as fileid to vod_geturl.
 */
public class FilmSource implements Serializable {
    public String fid, num, title, size, width, height, url, format, codec;
    public int contentId;
    /** The quality shown beside the title: the height as "720p", else the format. */
    public String quality, label;

    public FilmSource(String id, int contentId, String num, String title, String size, String width, String height,
                      String url, String format, String codec) {
        this.fid = id;
        this.contentId = contentId;
        this.num = num;
        this.title = title;
        this.size = size;
        this.width = width;
        this.height = height;
        this.url = url;
        this.format = format;
        this.codec = codec;
        this.quality = height != null && !height.isEmpty() ? height + "p" : format;
        this.label = quality;
    }
}
