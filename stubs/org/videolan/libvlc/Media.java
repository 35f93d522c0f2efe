// Stand-in for libVLC-Android's org.videolan.libvlc.Media; the length (s) comes from the URL's "length" query parameter.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final long length;

    public Media(LibVLC libVLC, Uri uri) {
        String s = uri.isHierarchical() ? uri.getQueryParameter("length") : null;
        length = s == null ? 0 : Long.parseLong(s) * 1000;
    }

    public void addOption(String option) {
    }

    /** Holds nothing native here. */
    public void release() {
    }

    public static class VideoTrack {
        public static class Orientation {
            public static final int TopLeft = 0, RightTop = 6, LeftBottom = 5;
        }

        public final int width, height, sarNum, sarDen, orientation;

        VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
