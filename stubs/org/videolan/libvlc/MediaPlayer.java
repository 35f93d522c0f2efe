// Stand-in for libVLC-Android's org.videolan.libvlc.MediaPlayer: renders nothing, reports playback of a clock.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        public static final int Buffering = 259, Playing = 260, Paused = 261, Stopped = 262,
                EndReached = 265, TimeChanged = 267, PositionChanged = 268;
        private final float buffering;

        Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    private static final int STOPPED = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, TICK = 500;
    private static final int WIDTH = 1280, HEIGHT = 720;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = STOPPED;
    private boolean opened;
    private long time, since;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time = getTime();
            since = SystemClock.uptimeMillis();
            send(Event.TimeChanged, 0);
            send(Event.PositionChanged, 0);
            if (media.length > 0 && time >= media.length) {
                state = STOPPED;
                opened = false;
                send(Event.EndReached, 0);
            } else {
                later(TICK, this);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        libVLC.players.add(this);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        time = 0;
    }

    public void play() {
        if (libVLC.released || media == null || state == PLAYING || state == OPENING) return;
        if (state == STOPPED)
            time = 0;
        if (!opened) {
            for (int i = 0; i <= 4; i++) {
                final float percent = i * 25f;
                later(i * 100, new Runnable() {
                    @Override
                    public void run() {
                        send(Event.Buffering, percent);
                    }
                });
            }
        }
        state = OPENING;
        later(opened ? 0 : 500, new Runnable() {
            @Override
            public void run() {
                state = PLAYING;
                opened = true;
                since = SystemClock.uptimeMillis();
                send(Event.Playing, 0);
                vout.layout();
                later(TICK, tick);
            }
        });
    }

    public void pause() {
        if (state != PLAYING && state != OPENING) return;
        time = getTime();
        state = PAUSED;
        handler.removeCallbacksAndMessages(this);
        post(Event.Paused);
    }

    public void stop() {
        if (state == STOPPED) return;
        state = STOPPED;
        opened = false;
        time = 0;
        handler.removeCallbacksAndMessages(this);
        post(Event.Stopped);
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(this);
        listener = null;
        libVLC.players.remove(this);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public void setTime(long t) {
        if (media == null) return;
        time = Math.max(0, media.length > 0 ? Math.min(t, media.length) : t);
        since = SystemClock.uptimeMillis();
        if (state == PLAYING || state == PAUSED) {
            post(Event.TimeChanged);
            post(Event.PositionChanged);
        }
    }

    public long getTime() {
        if (state != PLAYING) return time;
        long t = time + SystemClock.uptimeMillis() - since;
        return media.length > 0 ? Math.min(t, media.length) : t;
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return state == PLAYING ? new Media.VideoTrack(WIDTH, HEIGHT, 1, 1, Media.VideoTrack.Orientation.TopLeft) : null;
    }

    private void later(long delay, Runnable r) {
        handler.postAtTime(r, this, SystemClock.uptimeMillis() + delay);
    }

    private void post(final int type) {
        later(0, new Runnable() {
            @Override
            public void run() {
                send(type, 0);
            }
        });
    }

    private void send(int type, float buffering) {
        if (listener != null)
            listener.onEvent(new Event(type, buffering));
    }

    private class Vout implements IVLCVout {
        private OnNewVideoLayoutListener layoutListener;

        void layout() {
            if (layoutListener != null)
                layoutListener.onNewVideoLayout(this, WIDTH, HEIGHT, WIDTH, HEIGHT, 1, 1);
        }

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            if (state == PLAYING)
                later(0, new Runnable() {
                    @Override
                    public void run() {
                        layout();
                    }
                });
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public boolean areViewsAttached() {
            return layoutListener != null;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
