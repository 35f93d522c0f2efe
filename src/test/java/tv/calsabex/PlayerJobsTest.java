/*
 * Plays channels and films in PhonePlayerActivity, and in the tablet VOD fragment, after logging
 * in to StandInServer. Tests use the same steps a user would: list taps, touches on the video
 * surface, the seek bar, buttons and dialogs. The fields main, controller, screen and player are
 * set by firstChannel() and open(), and view(), text(), seek(), swipe() and tap() read them, so a
 * test must open a player before using those helpers. Time for the player passes only through
 * play(), which moves the paused main looper's clock forward.
 */
package tv.calsabex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.calsabex.StandInServer.waitFor;

import android.content.*;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import calsabex.tv.R;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.FragmentVod;
import tv.calsabex.view.activity.PhonePlayerActivity;
import tv.calsabex.view.fragment.FragmentPlayer;

/** The player on the libVLC stand-in, as a user runs it against the stand-in server (account demo). */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    @Rule
    public StandInServer server = new StandInServer();
    private MainActivity main;
    private ActivityController<PhonePlayerActivity> controller;
    private PhonePlayerActivity screen;
    private FragmentPlayer player;

    /**
     * Moves the main looper's clock ahead by ms and runs every task that falls due in that time;
     * for example, play(2000) lets a playing film advance two seconds.
     */
    private static void play(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the first channel of the list on a phone. */
    private Channel firstChannel() throws InterruptedException {
        main = StandInServer.startLoggedIn("demo", "demo1234");
        ExpandableListView list = main.findViewById(R.id.epgList);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        return (Channel) list.getExpandableListAdapter().getChild(0, 0);
    }

    private void open(Intent intent) throws InterruptedException {
        // The player fragment sits in player_activity_frame. The test waits until the controls
        // appear and then lets another 1.5 s pass, so the stream is playing before any assertion.
        controller = Robolectric.buildActivity(PhonePlayerActivity.class, intent).setup();
        screen = controller.get();
        player = (FragmentPlayer) screen.getSupportFragmentManager().findFragmentById(R.id.player_activity_frame);
        assertTrue(waitFor(() -> view(R.id.controls).getVisibility() == View.VISIBLE));
        play(1500);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Intent vod(String fid) {
        // The "fid" extra picks the film; 999 makes the URL request fail, as
        // failedRequestShowsTheErrorDialog expects.
        return new Intent().putExtra("player_type", "vod").putExtra("fid", fid).putExtra("desc", "Film");
    }

    /**
     * Sends the whole drag gesture: start tracking, set the progress, stop tracking, so the
     * fragment's listener sees a finished seek. Progress is in milliseconds, as the callers pass
     * it.
     */
    private void seek(int ms) {
        SeekBar bar = (SeekBar) view(R.id.mediacontroller_progress);
        player.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        player.onStopTrackingTouch(bar);
    }

    private static AlertDialog dialog() throws InterruptedException {
        // The dialog may appear only after a server reply, so the helper waits until it is showing
        // and then casts it to AlertDialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * from and to are fractions of the surface width, taken at half its height; ten moves 10 ms
     * apart follow the press, and the lift comes at 120 ms. On a 1000 px surface, swipe(0.1f,
     * 0.9f) goes from 100 px to 900 px in 80 px steps.
     */
    private void swipe(float from, float to) {
        View v = view(R.id.video_surface_container);
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, w = v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 10) * w, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to * w, y, 0));
        play(100);
    }

    /**
     * A press and a lift 50 ms apart at one point reads as a tap; the 400 ms afterwards lets the
     * shown or hidden state of the controls settle.
     */
    private void tap() {
        View v = view(R.id.video_surface_container);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        play(400);
    }

    /** Live channel from the list: its get_url URL plays, buffering ends, the controls show the programme; taps toggle them. */
    @Test
    public void liveChannelAndTaps() throws Exception {
        Channel channel = firstChannel();
        open(shadowOf(main).getNextStartedActivity());
        // The first channel in the list has cid 11, so its live URL is expected to end in 11.m3u8.
        assertTrue(player.getCurrent().getStreamUrl().contains("/stream/live/11.m3u8"));
        assertEquals(View.GONE, view(R.id.loading_screen).getVisibility());
        assertEquals(channel.getEpgTitle(), ((Toolbar) view(R.id.toolbar)).getTitle());
        assertNotEquals("", text(R.id.epg_time_end));
        // The first tap hides the controls and the second brings them back.
        tap();
        assertEquals(View.GONE, view(R.id.controls).getVisibility());
        tap();
        assertEquals(View.VISIBLE, view(R.id.controls).getVisibility());
    }

    /** Swipes to the previous and next channel wrap at the ends and skip a protected one without the code. */
    @Test
    public void swipesToNeighbourChannels() throws Exception {
        Channel first = firstChannel();
        Channel night = new Channel();
        // Channel 41, with setReminder(true), is added at the end of the neighbours. Swiping from
        // the first channel toward the previous one wraps round to the end, and the test expects
        // 31 there, so 41 is passed over. The opposite swipe comes back to 11.
        night.setCid("41");
        night.setReminder(true);
        first.getChildren().add(night);
        open(new Intent().putExtra("player_type", "tv").putExtra("bundle", first));
        swipe(0.1f, 0.9f);
        assertTrue(waitFor(() -> player.getCurrent().getCid().equals("31")));
        swipe(0.9f, 0.1f);
        assertTrue(waitFor(() -> player.getCurrent().getCid().equals("11")));
    }

    /** Archive: yesterday's slot of the programme on air plays from its start, seeks, then the next one follows. */
    @Test
    public void archiveSeekAndNextProgramme() throws Exception {
        Channel channel = firstChannel();
        // Takes the programme now on air and moves it back one day (86400 s), so it becomes an
        // archive slot; the archive URL must carry gmt equal to that start.
        long start = channel.getStartTime() - 86400, end = channel.getEndTime() - 86400;
        channel.setStartTime(start);
        channel.setEndTime(end);
        channel.setStarred(true);
        channel.setArchive(true);
        channel.setLocked(true);
        open(new Intent().putExtra("player_type", "tv").putExtra("bundle", channel));
        assertTrue(player.getCurrent().getStreamUrl().contains("/stream/arc/11.m3u8?gmt=" + start));
        assertTrue(view(R.id.mediacontroller_progress).isEnabled());
        String title = channel.getEpgTitle();
        // The offset is 4 s before the end, in milliseconds. The seek is expected to ask for a new
        // stream starting at start plus the offset, which is end - 4, and playback then runs into
        // the next programme. The new programme's start equals the old end.
        seek((int) (end - start - 4) * 1000);
        assertTrue(waitFor(() -> player.getCurrent().getStreamUrl().contains("gmt=" + (end - 4))));
        assertTrue(waitFor(() -> {
            play(500);
            return !title.equals(((Toolbar) view(R.id.toolbar)).getTitle().toString());
        }));
        assertEquals(end, player.getCurrent().getStartTime());
    }

    /** Film: pause and resume, 30 s skips, seeking with the bar, and play again after the end. */
    @Test
    public void filmControls() throws Exception {
        StandInServer.startLoggedIn("demo", "demo1234");
        open(vod("1011"));
        View pause = view(R.id.btn_pause);
        // The end label reads 1:32:00, a film of 5520 s.
        assertEquals("1:32:00", text(R.id.epg_time_end));
        // The first click pauses: two seconds later the position has not moved. The second click
        // resumes, and 1.1 s later the position has moved on.
        pause.performClick();
        int paused = seconds();
        play(2000);
        assertEquals(paused, seconds());
        pause.performClick();
        play(1100);
        int playing = seconds();
        assertTrue(playing > paused);
        view(R.id.ffwd).performClick();
        play(100);
        // Each skip must move by 30 s, with a tolerance of 1 s for the 100 ms played in between.
        assertEquals(playing + 30, seconds(), 1);
        view(R.id.rew).performClick();
        play(100);
        assertEquals(playing, seconds(), 1);
        // 5519000 ms is 1:31:59, one second before the end; two seconds later the start label
        // shows the full length. Pressing play after the end has to start the film again from its
        // beginning, so it is at most 2 s in.
        seek(5519000);
        play(2000);
        assertEquals("1:32:00", text(R.id.epg_time_start));
        pause.performClick();
        play(2000);
        assertTrue(seconds() <= 2);
    }

    /**
     * Reads the start label as seconds, for H:MM:SS or MM:SS alike; for example, "1:02:03" gives
     * (1 * 60 + 2) * 60 + 3 = 3723.
     */
    private int seconds() {
        int s = 0;
        for (String part : text(R.id.epg_time_start).split(":")) s = s * 60 + Integer.parseInt(part);
        return s;
    }

    /** Phone: after a pause play asks for the channel again and plays; a rotation keeps one player; Up leaves. */
    @Test
    public void phonePauseResumeRotateAndUp() throws Exception {
        firstChannel();
        open(shadowOf(main).getNextStartedActivity());
        // Runs the activity through pause and resume. Pressing the button afterwards must show the
        // loading screen while the channel is asked for again, and hide it once playback is back.
        controller.pause().resume();
        view(R.id.btn_pause).performClick();
        assertTrue(waitFor(() -> view(R.id.loading_screen).getVisibility() == View.VISIBLE));
        assertTrue(waitFor(() -> {
            play(200);
            return view(R.id.loading_screen).getVisibility() == View.GONE;
        }));
        // recreate() stands for a rotation; the new activity must hold exactly one fragment, so
        // the player is not added twice.
        screen = controller.recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /** A failed URL request shows the network-error dialog, whose OK closes the player screen. */
    @Test
    public void failedRequestShowsTheErrorDialog() throws Exception {
        StandInServer.startLoggedIn("demo", "demo1234");
        screen = Robolectric.buildActivity(PhonePlayerActivity.class, vod("999")).setup().get();
        AlertDialog dialog = dialog();
        assertEquals(IpTvPresenter.getLocalizedArrayItem(screen, "message_network_error"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // play(0) runs the tasks already due without moving the clock, so the screen has finished
        // by the time of the check.
        play(0);
        assertTrue(screen.isFinishing());
    }

    /** Tablet: fullscreen on and off with its button, Back leaves it; a hidden tab pauses the film; an error keeps the main screen. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFullscreenAndHiddenTab() throws Exception {
        main = StandInServer.startLoggedIn("demo", "demo1234");
        // Tab 2 is the film tab. FragmentVod.getInstance() may still point to an earlier activity,
        // so the test also waits until the fragment belongs to this main and has its genre
        // adapter.
        main.tabLayout.getTabAt(2).select();
        assertTrue(waitFor(() -> FragmentVod.getInstance() != null && FragmentVod.getInstance().getActivity() == main
                && FragmentVod.getInstance().genreAdapter != null));
        FragmentVod vod = FragmentVod.getInstance();
        View button = vod.player.getView().findViewById(R.id.fullscreen_button);
        button.performClick();
        assertTrue(vod.player.fullscreen);
        assertEquals(View.GONE, main.tabLayout.getVisibility());
        // Back goes to onKeyDown directly and has to leave fullscreen, bringing the tab bar back.
        // The two clicks that follow switch fullscreen on and off again, leaving the toolbar
        // visible.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!vod.player.fullscreen);
        assertEquals(View.VISIBLE, main.tabLayout.getVisibility());
        button.performClick();
        button.performClick();
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        vod.loadVodUrl("1011");
        TextView start = vod.player.getView().findViewById(R.id.epg_time_start);
        assertTrue(waitFor(() -> {
            play(200);
            return "00:01".equals(start.getText().toString());
        }));
        // Once the film has reached 00:01, tab 0 is selected; three seconds later the label must
        // not have moved, so a hidden tab pauses the film.
        main.tabLayout.getTabAt(0).select();
        play(3000);
        assertEquals("00:01", start.getText().toString());
        main.tabLayout.getTabAt(2).select();
        // A failed film request on the tablet shows the same error dialog, but its OK must not
        // finish the main activity.
        vod.loadVodUrl("999");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(0);
        assertTrue(!main.isFinishing());
    }
}
