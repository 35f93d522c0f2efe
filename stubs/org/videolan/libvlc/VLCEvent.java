// Stand-in for libVLC-Android's org.videolan.libvlc.VLCEvent (native player event base).
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
