package tv.calsabex.view;

/**
 * One play button of a film: the file id sent to vod_geturl and the two texts the button shows.
 */
class PlayButtonItem {
    private final String fid;
    private final String title;
    private final String quality;

    PlayButtonItem(String fid, String title, String quality) {
        this.fid = fid;
        this.title = title;
        this.quality = quality;
    }

    String getFid() {
        return fid;
    }

    String getTitle() {
        return title;
    }

    String getQuality() {
        return quality;
    }

    String getLabel() {
        return quality;
    }
}
