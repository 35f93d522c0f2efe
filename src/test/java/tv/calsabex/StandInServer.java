package tv.calsabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import calsabex.tv.R;
import tv.calsabex.stub.TvServiceStub;

/**
 * Test rule: the TV service stand-in on a free port, with the app's api_url pointed at it, and
 * the ways a user starts the app.
 */
public class StandInServer extends ExternalResource {
    public TvServiceStub server;

    @Override
    protected void before() throws Exception {
        server = TvServiceStub.start(0, Paths.get("stubs/tv/calsabex/stub/tvservice.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "localhost:" + server.port()).putString("locale", "en").commit();
    }

    /** Replies still on their way are handled in this test, not in the next one. */
    @Override
    protected void after() {
        try {
            for (int i = 0; i < 3; i++) {
                CountDownLatch done = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
                waitFor(() -> done.getCount() == 0);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp's threads). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Types the login and password into the login screen that MainActivity opened and signs in. */
    public static LoginActivity signIn(MainActivity main, String login, String password) {
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.tfLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.tfPassword)).setText(password);
        screen.findViewById(R.id.btnSignIn_container).performClick();
        return screen;
    }

    /** Starts the app with a saved login, as after an earlier sign-in, and waits for the channel list. */
    public static MainActivity startLoggedIn(String login, String password) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", login).putString("password", password).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!waitFor(() -> main.categories != null))
            throw new AssertionError("no channel list");
        return main;
    }
}
