/*
 * Robolectric tests that feed the EPG screen, its list fragment, the grid view and the channel
 * adapter with JSON replies and then check what a user would see. The helpers are meant to be
 * called in order: guide() opens EpgActivity for channel 11 with archive on, so that
 * FragmentEpg.getInstance() exists. day() then hands an "epg" reply to the IpTvPresenter singleton
 * as getEpgList and runs the main looper, so the fragment's adapter holds the parsed programmes.
 * tag() reads a row only after scrolling to it. Programme starts are offsets in seconds from NOW,
 * and chunk() builds the two-channel "epg3" replies that EpgGridBuilder reads.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calsabex.tv.R;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.EpgGridBuilder;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.EpgActivity;
import tv.calsabex.view.EpgGridView;
import tv.calsabex.view.FragmentEpg;

/** The rules the TV and EPG jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * After every test this calls TvJobsTest.drainRequests(), a helper shared with that class.
     */
    @After
    public void drain() throws Exception {
        TvJobsTest.drainRequests();
    }

    /**
     * Unix seconds, read once when the class loads, so every start within one run is measured from
     * the same instant; 86400 is one day.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Builds {"epg":[...]} with one entry per start, named P0, P1 and so on. The Java "\\n" puts a
     * backslash-n into the JSON text, which the parser reads as a line break, so each progname is
     * a title and a description D; the tests expect the title to be the part before the break. For
     * example, epg(100, 200) gives two entries with ut_start 100 and 200.
     */
    static JSONObject epg(long... starts) throws Exception {
        StringBuilder json = new StringBuilder("{\"epg\":[");
        // The comma goes only before entries after the first, so the array stays valid JSON for
        // any count, including zero.
        for (int i = 0; i < starts.length; i++)
            json.append(i > 0 ? "," : "").append("{\"ut_start\":").append(starts[i]).append(",\"progname\":\"P").append(i).append("\\nD\"}");
        return new JSONObject(json.append("]}").toString());
    }

    static EpgActivity guide() {
        // The Intent carries cid 11, a channel name and arc true; setup() runs the activity
        // through create, start and resume, so the fragment is attached before any reply comes in.
        Intent intent = new Intent().putExtra("cid", "11").putExtra("name", "Daily News 24").putExtra("arc", true);
        return Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
    }

    /**
     * The extras copy what the screen would send with its request: the cid and whether the channel
     * has an archive. Idling the main looper runs the work the presenter posts, and the method
     * returns the adapter's own programme list.
     */
    static ArrayList<Channel> day(JSONObject json, boolean arc) {
        Bundle extras = new Bundle();
        extras.putString("cid", "11");
        extras.putBoolean("arc", arc);
        IpTvPresenter.getInstance().onResponse(ApiMethod.getEpgList, json, extras);
        shadowOf(Looper.getMainLooper()).idle();
        return FragmentEpg.getInstance().adapter.programs;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the list is
     * scrolled to the row and the looper is run first. A hidden tag and a tag with empty text both
     * read as "".
     */
    static String tag(int position) {
        RecyclerView list = FragmentEpg.getInstance().epgList;
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        TextView tag = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.epgListTag);
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : "";
    }

    @Test
    public void programmesAreTaggedArchiveLiveOrFutureWithinFourteenDays() throws Exception {
        EpgActivity guide = guide();
        // The starts are 15 days ago, an hour ago, a minute ago and an hour ahead. Each programme
        // ends where the next one starts, so the first ends at NOW - 3600, and only the programme
        // a minute old (index 2) is both live and playable.
        ArrayList<Channel> day = day(epg(NOW - 15 * 86400, NOW - 3600, NOW - 60, NOW + 3600), true);
        assertEquals(NOW - 3600, day.get(0).getEndTime());
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(day.get(0).isArchive(), day.get(1).isArchive(), day.get(2).isArchive(), day.get(3).isArchive()));
        assertEquals(Arrays.asList(false, false, true, false), Arrays.asList(day.get(0).isPlayable(), day.get(1).isPlayable(), day.get(2).isPlayable(), day.get(3).isPlayable()));
        // Both of the first two programmes are archive, but only the one an hour old carries the
        // "Archive" tag; the 15-day-old one gets none, and neither does the future one.
        assertEquals(Arrays.asList("", "Archive", "Live", ""), Arrays.asList(tag(0), tag(1), tag(2), tag(3)));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(day.get(3).getEndTime() * 1000);
        // The last programme has no successor, so its end is taken as 23:59:59 local time on its
        // own day.
        assertEquals("23:59:59", new SimpleDateFormat("HH:mm:ss").format(end.getTime()));

        // Older than 14 days the archive does not play; a channel without archive has none.
        tag(0);
        // The tag(0) call just before makes sure row 0 is bound; clicking it must start no
        // activity.
        FragmentEpg.getInstance().epgList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(guide).getNextStartedActivity());
        tag(1);
        // Clicking the archive row an hour old starts an activity whose "bundle" extra is a
        // Channel marked starred.
        FragmentEpg.getInstance().epgList.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(((Channel) shadowOf(guide).getNextStartedActivity().getSerializableExtra("bundle")).isStarred());
        // The same past programme is not archive when the reply comes with arc false.
        assertFalse(day(epg(NOW - 3600, NOW - 60), false).get(0).isArchive());
    }

    @Test
    public void daysStepFromTheChosenDateAcrossMonths() {
        EpgActivity guide = guide();
        FragmentEpg epg = FragmentEpg.getInstance();
        Calendar chosen = Calendar.getInstance();
        // The chosen date is two months ahead, on the first day of that month; the month passed to
        // onDateSet is Calendar's zero-based month.
        chosen.add(Calendar.MONTH, 2);
        chosen.set(Calendar.DAY_OF_MONTH, 1);
        epg.onDateSet(null, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), 1);
        // One step back from the first of the month has to land on the last day of the month
        // before. The two steps forward then reach the second of the chosen month, which is the
        // month change the assertions check.
        guide.findViewById(R.id.btn_date_slider_left).performClick();
        chosen.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(new SimpleDateFormat("d MMM yy").format(chosen.getTime()), guide.dateView.getText().toString());
        guide.findViewById(R.id.btn_date_slider_right).performClick();
        guide.findViewById(R.id.btn_date_slider_right).performClick();
        chosen.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(new SimpleDateFormat("d MMM yy").format(chosen.getTime()), guide.dateView.getText().toString());
    }

    @Test
    public void channelArrowsWithoutAChannelListDoNothing() {
        // The arrows are pressed with no channel list loaded; the test passes if neither click
        // throws or closes the screen.
        EpgActivity guide = guide(); // no channel list was loaded
        guide.findViewById(R.id.btn_channel_slider_right).performClick();
        guide.findViewById(R.id.btn_channel_slider_left).performClick();
        assertFalse(guide.isFinishing());
    }

    /**
     * Builds {"epg3":[...]} with two channels, ids 11 and 21 and names C0 and C1, each holding one
     * programme for every given start.
     */
    static JSONObject chunk(long... starts) throws Exception {
        StringBuilder json = new StringBuilder("{\"epg3\":[");
        for (int c = 0; c < 2; c++) {
            json.append(c > 0 ? "," : "").append("{\"id\":").append(11 + 10 * c).append(",\"name\":\"C").append(c).append("\",\"epg\":[");
            for (int i = 0; i < starts.length; i++)
                json.append(i > 0 ? "," : "").append("{\"ut_start\":").append(starts[i]).append(",\"progname\":\"P\\nD\"}");
            json.append("]}");
        }
        return new JSONObject(json.append("]}").toString());
    }

    @Test
    public void gridChunksMergeByChannelAndFilterByGroup() throws Exception {
        EpgGridView grid = new EpgGridView(RuntimeEnvironment.getApplication());
        ArrayList<tv.calsabex.model.Channel> first = new EpgGridBuilder(chunk(1000, 2000, 3000), 0).getChannels();
        first.get(0).setGroup("NEWS");
        first.get(1).setGroup("MOVIES");
        grid.setGridViewData(first);
        // The second chunk overlaps the first at start 3000. The test reads the programmes from
        // the channel objects it passed in first, so the grid is expected to merge new chunks into
        // the channels it already holds: 1000, 2000, 3000, 4000 and 5000 give 5 programmes, with
        // 3000 counted once.
        grid.setGridViewData(new EpgGridBuilder(chunk(3000, 4000, 5000), 0).getChannels());
        ArrayList<Channel> programmes = first.get(0).getPrograms();
        assertEquals(5, programmes.size());
        // Each merged programme must end where the next one starts, for example 2000 to 3000.
        for (int i = 0; i < 4; i++)
            assertEquals(programmes.get(i + 1).getStartTime(), programmes.get(i).getEndTime());
        // The filter compares with the group set by setGroup; TvJobsTest.rows reads the grid's
        // visibleChannels field. An empty filter brings back every channel, in order.
        grid.setFilter("MOVIES");
        assertEquals(Arrays.asList(first.get(1)), TvJobsTest.rows(grid, "visibleChannels"));
        grid.setFilter("");
        assertEquals(first, TvJobsTest.rows(grid, "visibleChannels"));
        // A reply without epg3 has no rows; a channel without epg has no programmes.
        assertTrue(new EpgGridBuilder(new JSONObject("{}"), 0).getChannels().isEmpty());
        assertTrue(new EpgGridBuilder(new JSONObject("{\"epg3\":[{\"id\":11,\"name\":\"C\"}]}"), 0).getChannels().get(0).getPrograms().isEmpty());
    }

    @Test
    public void channelFilterIgnoresCaseAndKeepsTheRow() {
        ChannelGroup news = new ChannelGroup(), kids = new ChannelGroup();
        news.setName("News");
        kids.setName("Kids");
        Channel daily = new Channel(), planet = new Channel();
        daily.setTitle("Daily News 24");
        daily.setEpgText("Main News\nThe news");
        daily.setEndTime(2000);
        daily.setLocked(true);
        planet.setTitle("Kids Planet");
        // The children list holds daily itself as well as planet; the filtered row has to carry
        // this same list.
        daily.setChildren(new ArrayList<>(Arrays.asList(daily, planet)));
        ChannelAdapter adapter = new ChannelAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(news, kids)),
                new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(daily)), new ArrayList<>(Arrays.asList(planet)))));
        // The filter is in upper case while the group is named "News", and the match still keeps
        // that group. The kept group then reports its name as "NEWS", and the row keeps its end
        // time, its lock flag, its children and the title taken from the epg text before the line
        // break.
        adapter.setFilter("NEWS");
        assertEquals("NEWS", ((ChannelGroup) adapter.getGroup(0)).getName());
        assertEquals(1, adapter.getGroupCount());
        Channel row = (Channel) adapter.getChild(0, 0);
        assertEquals(Arrays.asList("Main News", 2000L, true, daily.getChildren()),
                Arrays.asList(row.getEpgTitle(), row.getEndTime(), row.isLocked(), row.getChildren()));
        adapter.setFilter("");
        assertEquals(2, adapter.getGroupCount());
    }
}
