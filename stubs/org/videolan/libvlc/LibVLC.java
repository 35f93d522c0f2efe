// Stand-in for libVLC-Android's org.videolan.libvlc.LibVLC (native libVLC instance).
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<MediaPlayer> players = new ArrayList<>();
    boolean released;

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
        for (MediaPlayer p : players)
            p.stop();
        released = true;
    }
}
