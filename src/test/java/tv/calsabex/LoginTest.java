package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calsabex.tv.R;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.stub.TvServiceStub;

/** The app against the TV service stand-in: log in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TvServiceStub server;

    @Before
    public void startServer() throws Exception {
        server = TvServiceStub.start(0, Paths.get("stubs/tv/calsabex/stub/tvservice.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "localhost:" + server.port()).putString("locale", "en").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp's threads). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static LoginActivity signIn(MainActivity main, String login, String password) {
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.tfLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.tfPassword)).setText(password);
        screen.findViewById(R.id.btnSignIn_container).performClick();
        return screen;
    }

    @Test
    public void loginShowsChannelList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = signIn(main, "demo", "demo1234");
        assertTrue(waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ExpandableListView list = main.findViewById(R.id.epgList);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3));
        assertEquals("NEWS", ((ChannelGroup) list.getExpandableListAdapter().getGroup(0)).getName());
    }

    @Test
    public void wrongPasswordShowsTheCodesMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = signIn(main, "demo", "wrong");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(IpTvPresenter.getLocalizedArrayItem(screen, "message_login_incorrect"), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }
}
