/*
 * Logs in through StandInServer.signIn from a freshly started MainActivity and checks both
 * outcomes. With the right password the login screen finishes with RESULT_OK, and the main list
 * gets an adapter with four groups, the first named NEWS. With a wrong password a toast shows the
 * localized message_login_incorrect text and the login screen stays open. waitFor is used wherever
 * the result comes only after the server reply.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import calsabex.tv.R;
import tv.calsabex.presenter.IpTvPresenter;

/** The app against the TV service stand-in: log in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void loginShowsChannelList() throws Exception {
        // MainActivity is built first because signIn works from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = StandInServer.signIn(main, "demo", "demo1234");
        assertTrue(StandInServer.waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ExpandableListView list = main.findViewById(R.id.epgList);
        // The adapter is checked for null before its group count, so the condition does not throw
        // while the list is still being filled.
        assertTrue(StandInServer.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 4));
        assertEquals("NEWS", ((ChannelGroup) list.getExpandableListAdapter().getGroup(0)).getName());
    }

    @Test
    public void wrongPasswordShowsTheCodesMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = StandInServer.signIn(main, "demo", "wrong");
        assertTrue(StandInServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // The expected text comes from getLocalizedArrayItem, so the test holds whatever locale is
        // active.
        assertEquals(IpTvPresenter.getLocalizedArrayItem(screen, "message_login_incorrect"), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }
}
