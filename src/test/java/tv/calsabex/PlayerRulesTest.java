package tv.calsabex;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.calsabex.model.ApiMethod;
import tv.calsabex.presenter.IpTvPresenter;

/** The rules the player jobs rest on: programme times and the next programme (neighbour channels: PlayerJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /** Duration and elapsed time in ms from today's Unix seconds; an archive starts at the start. */
    @Test
    public void programmeTimes() {
        long now = System.currentTimeMillis() / 1000;
        Channel programme = new Channel();
        programme.setStartTime(now - 600);
        programme.setEndTime(now + 6600);
        assertEquals(7200000, programme.getDuration());
        assertEquals(600000, programme.getElapsedTime(), 2000);
        assertEquals(String.valueOf(now - 600), programme.getTimeKey());
    }

    /** The next programme starts at the current one's end, keeps its stream and is archive; none after the day's end. */
    @Test
    public void nextProgrammeChoice() throws Exception {
        final Channel[] next = new Channel[1];
        IpTvPresenter presenter = IpTvPresenter.getInstance();
        presenter.setChannelChangeListener(new ChannelChangeListener() {
            public void addChannel(Channel c) { }
            public void removeChannel(Channel c) { next[0] = c; }
            public Channel getCurrent() { return null; }
            public void setCurrent(Channel c) { }
        });
        Channel current = new Channel();
        current.setCid("11");
        current.setStartTime(1000);
        current.setEndTime(2000);
        current.setStreamUrl("https://host/stream/arc/11.m3u8?gmt=1000");
        Bundle extras = new Bundle();
        extras.putSerializable("bundle", current);
        JSONObject day = new JSONObject("{\"epg\":[{\"ut_start\":0,\"progname\":\"A\"},{\"ut_start\":1000,\"progname\":\"B\"},"
                + "{\"ut_start\":2000,\"progname\":\"C\\nc\"},{\"ut_start\":3000,\"progname\":\"D\"}]}");
        presenter.onResponse(ApiMethod.updateArcPlayInfo, day, extras);
        assertEquals("C", next[0].getEpgTitle());
        assertEquals(3000, next[0].getEndTime());
        assertTrue(next[0].isStarred() && next[0].isArchive());
        assertEquals(current.getStreamUrl(), next[0].getStreamUrl());
        next[0] = null;
        current.setEndTime(5000);
        presenter.onResponse(ApiMethod.updateArcPlayInfo, day, extras);
        assertNull(next[0]);
    }

}
