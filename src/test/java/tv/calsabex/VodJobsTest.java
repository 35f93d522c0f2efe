package tv.calsabex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.calsabex.StandInServer.waitFor;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import calsabex.tv.R;
import tv.calsabex.view.FragmentVod;
import tv.calsabex.view.VodInfoActivity;
import tv.calsabex.view.activity.PhonePlayerActivity;

/** The VOD tab as a user runs it, against the stand-in server (account demo, which has VOD). */
@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {
    @Rule
    public StandInServer server = new StandInServer();
    /**
     * Assigned only by openVod, so it is null until a test has called that method.
     */
    private MainActivity main;

    /**
     * Comparing getActivity() with main rejects a fragment instance left from an earlier activity,
     * and either adapter is accepted because phone and tablet layouts build different ones.
     */
    private FragmentVod openVod() throws InterruptedException {
        main = StandInServer.startLoggedIn("demo", "demo1234");
        main.tabLayout.getTabAt(2).select();
        assertTrue(waitFor(() -> FragmentVod.getInstance() != null && FragmentVod.getInstance().getActivity() == main
                && (FragmentVod.getInstance().groupAdapter != null || FragmentVod.getInstance().genreAdapter != null)));
        return FragmentVod.getInstance();
    }

    /**
     * Keeps the adapter's order, so the assertions below check sorting as well as membership.
     */
    private static List<String> names(ArrayList<FilmItem> films) {
        List<String> names = new ArrayList<>();
        for (FilmItem film : films) names.add(film.getName());
        return names;
    }

    /**
     * Runs every main-looper task that falls due within ms of simulated time, which includes
     * posted and delayed work.
     */
    private static void play(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The action view is expanded before typing so that searchEdit is in place, and the IME search
     * action submits the query as the keyboard's search key would.
     */
    private void search(FragmentVod vod, String text) {
        main.toolbar.getMenu().findItem(R.id.global_search).expandActionView();
        play(100);
        vod.searchEdit.setText(text);
        vod.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Phone: ALL comes first; a genre opens onto its films, newest first, and "best" orders them by rate. */
    @Test
    public void phoneGenresFilmsAndSort() throws Exception {
        FragmentVod vod = openVod();
        ExpandableListView list = main.findViewById(R.id.vodListView);
        assertEquals("ALL", ((Genre) vod.groupAdapter.getGroup(0)).getUpperTitle());
        assertEquals("DRAMA", ((Genre) vod.groupAdapter.getGroup(2)).getUpperTitle());
        // With every group collapsed, flat position 2 is the DRAMA header, so this expands it and
        // loads its films.
        list.performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(2) == 3));
        ArrayList<FilmItem> drama = ((Genre) vod.groupAdapter.getGroup(2)).getItems();
        assertEquals(List.of("Silver Coast", "North Road", "Stone Garden"), names(drama));
        // A null convertView makes the adapter inflate a fresh row for the first film.
        View row = vod.groupAdapter.getChildView(2, 0, false, null, list);
        assertEquals("A summer on the coast turns into a chase.", text(row, R.id.vod_item_description));
        // drama is the genre's own item list, so a re-sort becomes visible through the same
        // reference.
        vod.bestRadio.performClick();
        assertTrue(waitFor(() -> names(drama).equals(List.of("North Road", "Stone Garden", "Silver Coast"))));
    }

    /** Phone: scrolling to the end of ALL (26 films) appends page 2, and the end asks for no page 3. */
    @Test
    public void phonePagingStopsAtTheLastPage() throws Exception {
        FragmentVod vod = openVod();
        ExpandableListView list = main.findViewById(R.id.vodListView);
        list.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(0) == 20));
        // Flat position 0 is the ALL header and children occupy positions 1 to 20, so selecting 20
        // reaches the last loaded film and requests page 2 (20 + 6 = 26).
        list.setSelection(20);
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(0) == 26));
        // Reaching the end again and moving back must leave page at 2, because all 26 of 26 films
        // are loaded.
        list.setSelection(26);
        play(100);
        list.setSelection(24);
        play(100);
        assertEquals(2, vod.page);
    }

    /** Tablet: a genre's films fill the list, once also when it is chosen again; pull to refresh loads them again. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGenreFilmsAndRefresh() throws Exception {
        FragmentVod vod = openVod();
        RecyclerView genres = main.findViewById(R.id.vod_genres_list);
        RecyclerView films = main.findViewById(R.id.vod_video_list);
        assertTrue(waitFor(() -> genres.getChildCount() == 5));
        assertEquals("ALL", text(genres.getChildAt(0), R.id.vod_genre_name));
        genres.getChildAt(1).performClick();
        assertTrue(waitFor(() -> vod.filmAdapter != null && vod.filmAdapter.getItemCount() == 2));
        // Choosing the loaded genre again must not append a second copy, so the count stays at 2
        // rather than 4.
        genres.getChildAt(1).performClick();
        play(100);
        assertTrue(waitFor(() -> vod.filmAdapter.getItemCount() == 2 && films.getChildCount() == 2));
        assertEquals("Paper Kites", text(films.getChildAt(0), R.id.vod_item_name));
        // Calls the pull-to-refresh callback directly; a count of 2 shows the reload replaced the
        // films instead of adding to them.
        vod.onRefresh();
        assertTrue(waitFor(() -> vod.filmAdapter.getItemCount() == 2));
    }

    /** Phone: a search opens ALL with its matches once, and paging it keeps the query. */
    @Test
    public void phoneSearchAndItsPaging() throws Exception {
        FragmentVod vod = openVod();
        search(vod, "ewa lis");
        // searching turns false once the reply has been applied.
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(0) == 20 && !vod.searching));
        play(100);
        // Still 20 after more looper time, so the search result was not loaded a second time.
        assertEquals(20, vod.groupAdapter.getChildrenCount(0));
        ((ExpandableListView) main.findViewById(R.id.vodListView)).setSelection(20);
        // The second search page adds two matches, giving 22.
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(0) == 22));
        assertTrue(names(((Genre) vod.groupAdapter.getGroup(0)).getItems()).containsAll(List.of("Paper Kites", "Stone Garden")));
        // The box is emptied before collapsing, so the collapse is handled as a cleared search and
        // ALL shows its first 20 films again.
        vod.searchEdit.setText(""); // closing an emptied search box lists all films again
        main.toolbar.getMenu().findItem(R.id.global_search).collapseActionView();
        assertTrue(waitFor(() -> !vod.searching && vod.groupAdapter.getChildrenCount(0) == 20));
    }

    /** Tablet: a search pages with its query up to its last page; an empty result empties the list. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSearchPagingAndEmptyResult() throws Exception {
        FragmentVod vod = openVod();
        RecyclerView films = main.findViewById(R.id.vod_video_list);
        search(vod, "ewa lis");
        assertTrue(waitFor(() -> vod.filmAdapter != null && vod.filmAdapter.getItemCount() == 20));
        play(100);
        // A scroll far beyond the content reaches the end of the list and requests the next page.
        films.scrollBy(0, 100000);
        assertTrue(waitFor(() -> vod.filmAdapter.getItemCount() == 22));
        // Page 2 still filters by the query, so a non-matching film from the plain ALL listing is
        // absent.
        assertTrue(!names(vod.genreAdapter.getGenre(0).getItems()).contains("North Road"));
        play(100);
        // Another scroll to the end must not request a third page.
        films.scrollBy(0, 100000);
        play(100);
        assertEquals(2, vod.page);
        search(vod, "no such film");
        // A search with no matches empties the adapter instead of keeping the previous result.
        assertTrue(waitFor(() -> vod.filmAdapter.getItemCount() == 0));
        play(100);
        assertEquals(0, films.getChildCount());
    }

    /** Phone: a film opens its details screen, whose play button plays it on the player screen. */
    @Test
    public void phoneDetailsAndPlay() throws Exception {
        FragmentVod vod = openVod();
        ExpandableListView list = main.findViewById(R.id.vodListView);
        list.performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> vod.groupAdapter.getChildrenCount(2) == 3));
        // With only DRAMA expanded, flat positions run ALL, group 1, DRAMA, Silver Coast, North
        // Road, so position 4 opens North Road.
        list.performItemClick(null, 4, 0);
        // Robolectric records the intent without launching it, so the details activity is built
        // from it by hand.
        Intent info = shadowOf(main).getNextStartedActivity();
        VodInfoActivity screen = Robolectric.buildActivity(VodInfoActivity.class, info).setup().get();
        LinearLayout buttons = screen.findViewById(R.id.button_container);
        assertTrue(waitFor(() -> buttons.getChildCount() == 2));
        assertEquals("North Road", ((Toolbar) screen.findViewById(R.id.vod_toolbar)).getTitle());
        assertEquals("Nils Dahl, Kari Lund", text(buttons.getRootView(), R.id.film_actors));
        assertEquals("North Road - 480p", ((TextView) buttons.getChildAt(1)).getText());
        buttons.getChildAt(1).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        View player = Robolectric.buildActivity(PhonePlayerActivity.class, play).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> player.findViewById(R.id.controls).getVisibility() == View.VISIBLE));
        play(2000);
        assertEquals("1:48:00", text(player, R.id.epg_time_end));
        // Two seconds of looper time can show as either 1 or 2 seconds elapsed, depending on when
        // playback started.
        assertTrue(text(player, R.id.epg_time_start).matches("00:0[12]"));
        assertEquals(View.GONE, player.findViewById(R.id.loading_screen).getVisibility());
    }

    /** Tablet: details in the pane; play there, leave the tab, come back and play another film. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDetailsAndPlayAfterTheTabCameBack() throws Exception {
        FragmentVod vod = openVod();
        RecyclerView genres = main.findViewById(R.id.vod_genres_list);
        RecyclerView films = main.findViewById(R.id.vod_video_list);
        LinearLayout buttons = main.findViewById(R.id.button_container);
        // The player view is captured once and checked again after the tab switch, so the same
        // view has to keep playing films.
        View player = vod.player.getView();
        assertTrue(waitFor(() -> genres.getChildCount() == 5));
        genres.getChildAt(2).performClick();
        assertTrue(waitFor(() -> films.getChildCount() == 3));
        // In the third genre, the second row is North Road, whose details give two buttons and
        // Norway as the country.
        films.getChildAt(1).performClick();
        assertTrue(waitFor(() -> buttons.getChildCount() == 2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vod_info_layout).getVisibility());
        assertEquals("Norway", text(buttons.getRootView(), R.id.film_country));
        buttons.getChildAt(0).performClick();
        assertTrue(waitFor(() -> player.findViewById(R.id.controls).getVisibility() == View.VISIBLE));
        play(1000);
        assertEquals("1:48:00", text(player, R.id.epg_time_end));
        // Leaving for tab 0 and returning tests that the pane still plays afterwards.
        main.tabLayout.getTabAt(0).select();
        play(100);
        main.tabLayout.getTabAt(2).select();
        play(100);
        films.getChildAt(2).performClick();
        assertTrue(waitFor(() -> buttons.getChildCount() == 1));
        buttons.getChildAt(0).performClick();
        // The looper is advanced inside the condition because the end time changes only as posted
        // player work runs.
        assertTrue(waitFor(() -> {
            play(100);
            return "1:37:00".equals(text(player, R.id.epg_time_end));
        }));
        play(2000);
        assertTrue(text(player, R.id.epg_time_start).matches("00:0[12]"));
    }
}
