/*
 * Robolectric tests of the live channel list, search, playback with the parental code, the day
 * guide, the programme grid and the tablet layout, all run against the TvServiceStub server. Much
 * of the state is global: FragmentEpg, FragmentChannels, MainActivity and IpTvPresenter are
 * reached through getInstance. As a result, epg(), cid() and start() read whichever guide fragment
 * currently exists, whether it is the guide activity's or the tablet pane's. Times come from the
 * real clock in epoch seconds, so expected days are derived from now() instead of being fixed.
 * Grid tests scroll the view and draw frames themselves, and reach private EpgGridView fields
 * through reflection to see the rows and loaded chunks.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.calsabex.StandInServer.waitFor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calsabex.tv.R;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.EpgAdapter;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.EpgActivity;
import tv.calsabex.view.EpgGridView;
import tv.calsabex.view.FragmentChannels;
import tv.calsabex.view.FragmentEpg;
import tv.calsabex.view.FragmentEpgGrid;
import tv.calsabex.view.MainPagerAdapter;
import tv.calsabex.view.activity.PhonePlayerActivity;
import tv.calsabex.view.fragment.FragmentPlayer;

/** Live TV and EPG jobs, run as a user runs them against the TV service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvJobsTest {
    @Rule
    public StandInServer server = new StandInServer();

    @After
    public void drain() throws Exception {
        drainRequests();
    }

    /** Lets the requests still queued end before the next test. */
    static void drainRequests() throws Exception {
        // The serial executor runs tasks in order, so once this marker task has run, every task
        // queued before it has also run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is capped at ten seconds, and its result is ignored.
        done.await(10, TimeUnit.SECONDS);
        settle();
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs the messages due in that span,
        // such as delayed refreshes; idle(0) runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static ExpandableListView list(MainActivity main) {
        return main.findViewById(R.id.epgList);
    }

    static View row(MainActivity main, int group, int child) {
        ExpandableListView list = list(main);
        list.expandGroup(group);
        // The row is built straight from the adapter with no view to reuse, so it is a new view
        // and need not be one the list shows.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    static FragmentPlayer play(Intent intent) {
        PhonePlayerActivity player = Robolectric.buildActivity(PhonePlayerActivity.class, intent).setup().get();
        // The player activity's first fragment is taken to be its FragmentPlayer.
        return (FragmentPlayer) player.getSupportFragmentManager().getFragments().get(0);
    }

    static String day(int offset, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // For example, day(-1, "d MMM yy") gives yesterday's local date in the format the guide
        // header uses.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Lets replies already on their way arrive. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep followed by an idle give replies about half a second to
        // arrive and be handled.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    static long now() {
        // Epoch seconds, the same unit as programme start times, which lets tests compare a start
        // with now() minus whole days.
        return System.currentTimeMillis() / 1000;
    }

    static EpgAdapter epg() {
        // This is null until some guide fragment exists, which is why the wait in openGuide checks
        // for it.
        return FragmentEpg.getInstance().adapter;
    }

    static String cid() {
        return epg().programs.get(0).getCid();
    }

    static long start() {
        // The first programme's start tells which day is loaded. A day starts at local midnight,
        // so today's is less than 86400 s before now(), and yesterday's is more.
        return epg().programs.get(0).getStartTime();
    }

    @Test
    public void channelListByGroupIsRefreshedOnlyWhileShown() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", "demo").putString("password", "demo1234").commit();
        // The credentials are saved before setup, so the start signs in on its own, and the
        // controller is kept so the activity can be paused and resumed later.
        MainActivity main = controller.setup().get();
        assertTrue(waitFor(() -> main.categories != null));
        assertEquals("NEWS", ((ChannelGroup) list(main).getExpandableListAdapter().getGroup(0)).getName());
        // Refreshes are detected by identity: a reload replaces categories with a new object.
        Object first = main.categories;
        // Three seconds of looper time must be enough for a periodic refresh to fire.
        idle(3000);
        assertTrue(waitFor(() -> main.categories != first));
        Object shown = main.categories;
        View row = row(main, 0, 0);
        // Building the row for an opened group is expected to cause another reload.
        assertTrue(waitFor(() -> main.categories != shown)); // opening a group
        assertEquals("Daily News 24", text(row, R.id.name));
        assertTrue(text(row, R.id.epg_time).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnGetEpg).getVisibility());

        // After the pause, queued requests are drained first, so any reply already sent cannot
        // count as a refresh during the pause.
        controller.pause();
        drainRequests();
        Object paused = main.categories;
        idle(7000);
        settle();
        // Seven seconds of looper time while paused must leave the same list object in place.
        assertTrue(main.categories == paused);
        // After resuming, refreshes must start again.
        controller.resume();
        idle(3000);
        assertTrue(waitFor(() -> main.categories != paused));
    }

    @Test
    public void searchBoxFiltersChannels() throws Exception {
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        MenuItem search = main.toolbar.getMenu().findItem(R.id.global_search);
        search.expandActionView();
        EditText box = search.getActionView().findViewById(R.id.et_global_search);
        box.setText("NEWS");
        // The filter is applied on the keyboard's search action, not on each change to the text.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ExpandableListView list = list(main);
        // "NEWS" leaves one group holding one channel.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Daily News 24", ((Channel) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
        // A new text expands every group of its own result.
        box.setText("n");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "n" matches channels in all four groups.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < 4; i++)
            assertTrue(list.isGroupExpanded(i));
        // Clearing the box brings back every group.
        search.getActionView().findViewById(R.id.btn_clear_search_view).performClick();
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // Collapsing the search view also collapses the groups the search opened.
        search.collapseActionView();
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void playChannelAndProtectedChannelAsksForCode() throws Exception {
        // A kept parental code is stored under parent_password before the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("parent_password", "1234").commit();
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        ExpandableListView list = list(main);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // With a kept code the protected channel plays without asking.
        list.expandGroup(3);
        // Flat positions count the headers and children of every expanded group, so the position
        // of group 3, child 0 is computed instead of hard-coded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        FragmentPlayer kept = play(shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> kept.getCurrent().getStreamUrl().contains("/stream/live/41.m3u8")));
        // Either no dialog has been shown at all, or the latest one is not the code prompt.
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.tv_protect_code) == null);

        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("parent_password").commit();
        list.expandGroup(0);
        // Position 1 is the first child of group 0, right below its header, whatever groups follow
        // it; it plays channel 11.
        list.performItemClick(null, 1, 0);
        FragmentPlayer player = play(shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> player.getCurrent().getStreamUrl().contains("/stream/live/11.m3u8")));

        // Without it (a free channel drops the code kept for the session) the code dialog opens,
        // refuses a wrong code and stays open.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        FragmentPlayer locked = play(shadowOf(main).getNextStartedActivity());
        // The code prompt is taken as the latest dialog, right after the player for the protected
        // channel starts.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = prompt.findViewById(R.id.tv_protect_code);
        code.setText("0000");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // showedToast looks at every toast shown so far, not only the latest one.
        assertTrue(waitFor(() -> ShadowToast.showedToast("Wrong parental code")));
        assertTrue(prompt.isShowing());
        code.setText("1234");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The kept code 1234 is accepted, and channel 41 plays.
        assertTrue(waitFor(() -> locked.getCurrent().getStreamUrl().contains("/stream/live/41.m3u8")));
    }

    static EpgActivity openGuide(MainActivity main, int group, int child) throws Exception {
        // The guide is started through the application context, so the intent is read from the
        // application's shadow, not from the activity's.
        row(main, group, child).findViewById(R.id.btnGetEpg).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EpgActivity guide = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        // The guide loads its day asynchronously, so the test waits until the adapter holds
        // programmes.
        assertTrue(waitFor(() -> epg() != null && epg().getItemCount() > 0));
        return guide;
    }

    @Test
    public void guideShowsTheDayWithTagsScrolledToLive() throws Exception {
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        EpgActivity guide = openGuide(main, 0, 0);
        ArrayList<Channel> day = epg().programs;
        // live ends as the index of the last playable programme. Programmes before any playable
        // one must be archive entries, and programmes after it must not be.
        int live = -1;
        for (int i = 0; i < day.size(); i++) {
            assertEquals("11", day.get(i).getCid());
            if (day.get(i).isPlayable()) live = i;
            else assertEquals(live < 0, day.get(i).isArchive());
        }
        assertEquals("Night News", day.get(0).getEpgTitle());
        // The day begins at local midnight.
        assertEquals("00:00", day.get(0).getStartLabel());
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so a
        // holder here shows that the list was scrolled to the live programme.
        View shown = FragmentEpg.getInstance().epgList.findViewHolderForAdapterPosition(live).itemView; // scrolled to it
        assertEquals("Live", text(shown, R.id.epgListTag));
        assertEquals(day.get(live).getEpgTitle(), text(shown, R.id.progname));
        // The header shows today's date.
        assertEquals(day(0, "d MMM yy"), guide.dateView.getText().toString());
    }

    @Test
    public void guideChangesDayByArrowSwipeAndCalendar() throws Exception {
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        EpgActivity guide = openGuide(main, 1, 0);
        guide.findViewById(R.id.btn_date_slider_left).performClick();
        // The left arrow loads yesterday: its first programme starts more than 86400 s before
        // now().
        assertTrue(waitFor(() -> start() < now() - 86400));
        assertEquals(day(-1, "d MMM yy"), guide.dateView.getText().toString());
        assertEquals("21", cid());

        // A swipe at the bottom edge moves one day forward, back to today.
        FragmentEpg.getInstance().onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertTrue(waitFor(() -> start() > now() - 86400));
        assertEquals(day(0, "d MMM yy"), guide.dateView.getText().toString());
        assertEquals("21", cid());

        guide.findViewById(R.id.tv_date_slider_act).performClick();
        idle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 14);
        picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
        // A date chosen 14 days ahead in the picker must be loaded and shown.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(day(14, "d MMM yy"), guide.dateView.getText().toString());
        guide.findViewById(R.id.btn_date_slider_left).performClick();
        assertEquals(day(13, "d MMM yy"), guide.dateView.getText().toString());
        // The left arrow from day +14 gives day +13. Its midnight lies more than twelve days after
        // now, because now is before tomorrow's midnight.
        assertTrue(waitFor(() -> start() > now() + 12 * 86400));
        assertEquals("21", cid());
    }

    @Test
    public void guideFollowsTheStripAndPlaysFromTheArchive() throws Exception {
        EpgActivity guide = openGuide(StandInServer.startLoggedIn("demo", "demo1234"), 0, 0);
        // The right arrow on the channel strip moves from channel 11 to 12, and the test advances
        // two seconds of looper time before expecting the new channel's day.
        guide.findViewById(R.id.btn_channel_slider_right).performClick();
        idle(2000);
        assertTrue(waitFor(() -> cid().equals("12")));
        // A swipe at the top edge moves one day back.
        FragmentEpg.getInstance().onRefresh(SwipyRefreshLayoutDirection.TOP);
        assertTrue(waitFor(() -> start() < now() - 86400));
        assertEquals("12", cid());
        Channel first = epg().programs.get(0);
        FragmentEpg.getInstance().epgList.scrollToPosition(0);
        idle(0);
        FragmentEpg.getInstance().epgList.findViewHolderForAdapterPosition(0).itemView.performClick();
        FragmentPlayer player = play(shadowOf(guide).getNextStartedActivity());
        // A past programme plays from the archive stream, with its start time as the gmt
        // parameter.
        assertTrue(waitFor(() -> player.getCurrent().getStreamUrl().contains("/stream/arc/12.m3u8?gmt=" + first.getStartTime())));
    }

    @Test
    public void guideStripStopsAtTheLastChannel() throws Exception {
        // Group 3, child 0 is the last channel in the strip. Right must leave it in place, so left
        // lands on the one before it, channel 31.
        EpgActivity guide = openGuide(StandInServer.startLoggedIn("demo", "demo1234"), 3, 0);
        guide.findViewById(R.id.btn_channel_slider_right).performClick();
        guide.findViewById(R.id.btn_channel_slider_left).performClick();
        idle(2000);
        assertTrue(waitFor(() -> cid().equals("31")));
    }

    static EpgGridView grid(MainActivity main) {
        // The grid is found by fragment type; the result is null if the pager has not created the
        // grid page.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentEpgGrid) return ((FragmentEpgGrid) f).gridView;
        return null;
    }

    /** The grid's rows (allChannels) or its shown rows (visibleChannels). */
    @SuppressWarnings("unchecked")
    static ArrayList<tv.calsabex.model.Channel> rows(EpgGridView grid, String field) {
        try {
            // The field names must match EpgGridView's private fields; a renamed field fails the
            // test with an AssertionError.
            Field f = EpgGridView.class.getDeclaredField(field);
            f.setAccessible(true);
            return (ArrayList<tv.calsabex.model.Channel>) f.get(grid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A frame of the grid, as the framework draws it (Robolectric does not). */
    static void frame(EpgGridView grid) {
        // The bitmap has the grid's own size, so the grid must already be laid out with a non-zero
        // width and height.
        frame(grid, new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void frame(EpgGridView grid, Canvas canvas) {
        // The canvas is shifted by the scroll offset, as the framework does before drawing a
        // scrolled view, so only content in the visible span ends up at canvas coordinates inside
        // the bitmap.
        canvas.translate(-grid.getScrollX(), -grid.getScrollY());
        grid.draw(canvas);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart form a tap, and half a second of looper
        // time lets the handlers it posts run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    static EpgGridView openGrid(MainActivity main) throws Exception {
        // Page 1 of the pager holds the grid, and it is selected without animation.
        main.viewPager.setCurrentItem(1, false);
        idle(0);
        EpgGridView grid = grid(main);
        // The 12-hour chunk boundary next to now in the middle, so that two chunks load.
        grid.scrollTo((int) ((now() / 43200 * 43200 - now() + 86400 * 14) * 200 * grid.getResources().getDisplayMetrics().density / 3600) - grid.getWidth() / 2, 0);
        // The scroll uses 200 dp per hour from an origin 14 days before now. For example, at
        // density 1 with now 5000 s past a 12-hour boundary, the boundary sits at x = (1209600 −
        // 5000) × 200 / 3600 ≈ 66922. Drawing a frame then lets the grid see the chunks in reach.
        frame(grid);
        // The grid has five rows, and the last row already has programmes.
        assertTrue(waitFor(() -> rows(grid, "allChannels").size() == 5 && rows(grid, "allChannels").get(4).getPrograms().size() > 0));
        settle();
        return grid;
    }

    @Test
    public void gridLoadsChunksAroundNowAndFiltersByGroup() throws Exception {
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        EpgGridView grid = openGrid(main);
        tv.calsabex.model.Channel news = rows(grid, "allChannels").get(0);
        assertEquals("Daily News 24", news.getName());
        // loadedChunks holds the start second of each 12-hour chunk; the double cast only changes
        // the list's declared element type.
        ArrayList<Integer> chunks = (ArrayList<Integer>) (Object) rows(grid, "loadedChunks");
        assertTrue(chunks.size() > 1);
        for (int chunk : chunks) { // each chunk's programmes kept
            boolean kept = false;
            for (Channel programme : news.getPrograms())
                kept |= programme.getStartTime() >= chunk && programme.getStartTime() < chunk + 43200;
            assertTrue(kept);
        }
        // The earliest programme kept on the first row lies in the past.
        assertTrue(news.getPrograms().get(0).isArchive());
        // The tab title gains a second line holding the date as d.MM.yyyy; (?s) lets the dot match
        // the line break.
        assertTrue(main.tabLayout.getTabAt(1).getText().toString().matches("(?s).+\n\\d+\\.\\d\\d\\.\\d{4}"));
        grid.scrollTo(0, 0);
        main.findViewById(R.id.fab_scroll_cur).performClick();
        // This is the now line's x: 14 days at 200 dp per hour, about 67200 px at density 1.
        int nowX = (int) (86400 * 14 * 200 * grid.getResources().getDisplayMetrics().density / 3600);
        assertTrue(Math.abs(grid.getScrollX() + grid.getWidth() / 2 - nowX) < 5);
        // Scrolled right within the same first chunk, the chunk that comes into reach on the right loads.
        Field origin = EpgGridView.class.getDeclaredField("startTime");
        origin.setAccessible(true);
        long startTime = origin.getLong(grid);
        // Pixels per hour are truncated to whole pixels before being turned into pixels per
        // second. At density 1 that is 200 / 3600 ≈ 0.056 px per second.
        float perSecond = (int) (200 * grid.getResources().getDisplayMetrics().density) / 3600f;
        // first is the 12-hour boundary ten chunks before the current one. shown is the time span
        // the grid's width covers; for example, 480 px at density 1 is about 8640 s.
        long first = (now() / 43200 - 10) * 43200, shown = (long) (grid.getWidth() / perSecond);
        grid.scrollTo((int) ((first + 600 + shown - startTime) * perSecond), 0);
        frame(grid);
        // Here the right edge sits at first + 43200 − shown + 600, still inside the first chunk,
        // yet the next chunk must already be loaded.
        grid.scrollTo((int) ((first + 43200 - 2 * shown + 600 - startTime) * perSecond), 0);
        frame(grid);
        assertTrue(chunks.contains((int) (first + 43200)));
        // Alone in reach, a chunk's last programme on each row still runs to its end.
        long alone = first + 3 * 43200;
        grid.scrollTo((int) ((alone + 21600 - startTime) * perSecond) - grid.getWidth() / 2, 0);
        frame(grid);
        assertTrue(waitFor(() -> news.getPrograms().stream().anyMatch(programme -> programme.getStartTime() > alone)));
        for (tv.calsabex.model.Channel row : rows(grid, "allChannels")) {
            Channel last = row.getPrograms().get(0);
            for (Channel programme : row.getPrograms())
                if (programme.getStartTime() < alone + 43200 && programme.getStartTime() > last.getStartTime()) last = programme;
            // On each row, the last programme that starts before the chunk ends must run at least
            // to the chunk's end.
            assertTrue(last.getEndTime() >= alone + 43200);
        }

        // Hour labels sit on whole local hours, also half an hour off UTC.
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so whole local hours fall on half hours in UTC, which exposes
        // labels placed on UTC hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            SimpleDateFormat hour = new SimpleDateFormat("H:mm");
            List<String> drawn = new ArrayList<>(), expected = new ArrayList<>();
            // Each label ending in ":00" is recorded, together with the hour its x position stands
            // for. For example, a label drawn 10 px right of the origin at 0.056 px/s maps to
            // startTime + 180 s. The extra 30 s keeps a position truncated just below a whole hour
            // from formatting as the minute before it.
            Canvas canvas = new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    if (!text.endsWith(":00")) return;
                    drawn.add(text);
                    expected.add(hour.format(new Date((startTime + (long) (x / perSecond) + 30) * 1000)));
                }
            };
            frame(grid, canvas);
            assertFalse(drawn.isEmpty());
            assertEquals(expected, drawn);
        } finally {
            // The default zone is restored even when an assertion fails, so later tests keep the
            // original zone.
            TimeZone.setDefault(zone);
        }

        // Dialog id 106 opens the group choice. The item at position 2 must leave only channels 21
        // and 22 as visible rows.
        main.showDialog(main, "", 106, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(2, rows(grid, "visibleChannels").size());
        assertEquals("21", rows(grid, "visibleChannels").get(0).getId());
        assertEquals("22", rows(grid, "visibleChannels").get(1).getId());
    }

    @Test
    public void gridProgrammeDialogPlaysFromArchive() throws Exception {
        MainActivity main = StandInServer.startLoggedIn("demo", "demo1234");
        EpgGridView grid = openGrid(main);
        main.findViewById(R.id.fab_scroll_cur).performClick();
        float density = grid.getResources().getDisplayMetrics().density;
        // 60 dp left of the now line is 18 minutes ago, on the first row.
        tap(grid, grid.getWidth() / 2f - 60 * density, 85 * density);
        // The tap lands 18 minutes in the past, because 60 dp at 200 dp per hour is 0.3 hours, so
        // the programme's dialog offers the archive.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = text(info.getWindow().getDecorView(), R.id.tv_grid_dialog_title);
        TextView description = info.findViewById(R.id.tv_grid_dialog_description);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent carries the programme in its "bundle" extra, and the dialog's title
        // and description must come from it.
        Channel programme = (Channel) intent.getSerializableExtra("bundle");
        assertEquals(programme.getEpgTitle(), title);
        assertEquals(programme.getEpgDescription(), description.getText().toString());
        FragmentPlayer player = play(intent);
        assertTrue(waitFor(() -> player.getCurrent().getStreamUrl().contains("/stream/arc/11.m3u8?gmt=" + programme.getStartTime())));
    }

    static FragmentChannels tablet() throws Exception {
        StandInServer.startLoggedIn("demo", "demo1234");
        // On a large landscape screen the guide pane's FragmentEpg exists together with the main
        // screen, so the helper waits for its programmes.
        assertTrue(waitFor(() -> epg() != null && epg().getItemCount() > 0));
        return FragmentChannels.getInstance();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPlaysInThePaneAndShowsTheGuidePane() throws Exception {
        FragmentChannels channels = tablet();
        MainActivity main = MainActivity.getInstance();
        // The pane first shows channel 11's guide.
        assertEquals("11", cid());
        main.findViewById(R.id.btn_date_slider_left).performClick();
        assertTrue(waitFor(() -> start() < now() - 86400));
        assertEquals("11", cid());

        // On the tablet, the guide button loads the channel's day into the pane instead of
        // starting the guide activity.
        row(main, 1, 0).findViewById(R.id.btnGetEpg).performClick();
        assertTrue(waitFor(() -> cid().equals("21")));
        // The on-air button hides the guide part of the pane, and the archive button shows it
        // again.
        channels.onAirButton.performClick();
        assertEquals(View.GONE, channels.epgLayout.getVisibility());
        channels.onArcButton.performClick();
        assertEquals(View.VISIBLE, channels.epgLayout.getVisibility());

        ExpandableListView list = list(main);
        list.expandGroup(0);
        // Group 0, child 1 is channel 12, and on the tablet it plays in the pane's player instead
        // of a new activity.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        assertTrue(waitFor(() -> channels.playerFragment.getCurrent().getStreamUrl().contains("/stream/live/12.m3u8")));
        Channel playing = channels.playerFragment.getCurrent();
        assertEquals("World Report", text(main.getWindow().getDecorView(), R.id.programs_info_layout_ch_name));
        assertEquals(playing.getEpgDescription(), text(main.getWindow().getDecorView(), R.id.programs_info_layout_ch_desc));

        // The pane keeps the day chosen before: yesterday's first programme plays from the archive.
        assertTrue(waitFor(() -> cid().equals("12") && epg().programs.get(0).isArchive()));
        // The first programme of the day kept from the earlier arrow press is in the past, so
        // tapping it must play from the archive.
        Channel past = epg().programs.get(0);
        FragmentEpg.getInstance().epgList.scrollToPosition(0);
        idle(0);
        FragmentEpg.getInstance().epgList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(waitFor(() -> channels.playerFragment.getCurrent().getStreamUrl().contains("/stream/arc/12.m3u8?gmt=" + past.getStartTime())));

        // A protected channel asks for the code in the pane's player.
        list.expandGroup(3);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        idle(0);
        // The code prompt comes from the pane's player. Nothing stores a code in this test, so the
        // prompt has to appear.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.tv_protect_code)).setText("1234");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> channels.playerFragment.getCurrent().getStreamUrl().contains("/stream/live/41.m3u8")));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFullscreenAndBack() throws Exception {
        FragmentChannels channels = tablet();
        MainActivity main = MainActivity.getInstance();
        // Fullscreen hides the toolbar, and the back key must leave fullscreen and show it again.
        channels.playerFragment.fullscreenButton.performClick();
        assertTrue(channels.isFullscreen);
        assertEquals(View.GONE, main.toolbar.getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!channels.isFullscreen);
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        long t = SystemClock.uptimeMillis(); // the pages swipe again
        // The pager taking the down event shows that swiping between pages works again after
        // fullscreen.
        assertTrue(main.viewPager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletTakesAnEmptyChannelListWithNoRememberedChannel() throws Exception {
        tablet();
        // The presenter is fed an empty channel list directly, with no remembered channel, and the
        // list must simply show no groups.
        IpTvPresenter.getInstance().setLastChannel("");
        IpTvPresenter.getInstance().onResponse(ApiMethod.getChannelList, new JSONObject("{\"groups\":[]}"), null);
        assertEquals(0, list(MainActivity.getInstance()).getExpandableListAdapter().getGroupCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGridTapLoadsTheDayInTheGuidePane() throws Exception {
        tablet();
        MainActivity main = MainActivity.getInstance();
        EpgGridView grid = openGrid(main);
        main.findViewById(R.id.fab_scroll_cur).performClick();
        float density = grid.getResources().getDisplayMetrics().density;
        // At 155 dp from the top the tap hits the second row, channel 12, and on the tablet it
        // loads that channel's day into the guide pane.
        tap(grid, grid.getWidth() / 2f - 60 * density, 155 * density);
        assertTrue(waitFor(() -> cid().equals("12")));
        // The pane's day arrow then works on the channel chosen in the grid.
        main.findViewById(R.id.btn_date_slider_left).performClick();
        assertTrue(waitFor(() -> start() < now() - 86400));
        assertEquals("12", cid());
    }
}
