/*
 * Robolectric tests that drive the sign-in, startup, parental code and stream settings screens
 * against the TvServiceStub server, and check what happens on failure. They cover a network error
 * and a bad request reaching toasts, a refused saved password reopening the login screen, package
 * expiry notifying or logging out, and parental codes and setting values being checked and saved.
 * The rule points api_url at the server before each test, and tests steer the app by editing the
 * same default preferences before building MainActivity. Replies are handled off the test thread,
 * so each outcome is awaited with waitFor, which keeps idling the main looper until its condition
 * holds or its polls run out.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.calsabex.SessionJobsTest.idle;
import static tv.calsabex.SessionJobsTest.latestDialog;
import static tv.calsabex.SessionJobsTest.prefs;
import static tv.calsabex.SessionJobsTest.press;
import static tv.calsabex.SessionJobsTest.tap;
import static tv.calsabex.SessionJobsTest.text;
import static tv.calsabex.StandInServer.signIn;
import static tv.calsabex.StandInServer.startLoggedIn;
import static tv.calsabex.StandInServer.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import calsabex.tv.R;

/** The rules and error paths the session jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void networkFailureAndBadRequestReachTheirMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is expected to listen on port 1, so the sign-in request fails to connect and the
        // network error message is shown.
        prefs().edit().putString("api_url", "localhost:1").commit();
        LoginActivity screen = signIn(main, "demo", "demo1234");
        assertTrue(waitFor(() -> text("message_network_error").equals(ShadowToast.getTextOfLatestToast())));
        // The URL now reaches the server's port but carries a malformed percent escape in its
        // path, and the toast must show "Bad Request" instead of the network error text.
        prefs().edit().putString("api_url", "localhost:" + server.server.port() + "/%zz").commit();
        // The same login screen is reused, and its fields still hold what signIn typed.
        screen.findViewById(R.id.btnSignIn_container).performClick();
        assertTrue(waitFor(() -> "Bad Request".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void wrongSavedPasswordOpensTheLoginScreenAfterAnEarlierOneClosed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ((EditText) first.get().findViewById(R.id.tfLogin)).setText("demo");
        ((EditText) first.get().findViewById(R.id.tfPassword)).setText("demo1234");
        first.get().findViewById(R.id.btnSignIn_container).performClick();
        // A finishing login screen signals that the sign-in was accepted; destroying it afterwards
        // means any later login screen must come from a new start.
        assertTrue(waitFor(() -> first.get().isFinishing()));
        first.pause().stop().destroy();

        // The saved login stays but its password no longer matches, so the automatic sign-in on
        // the next start is refused.
        prefs().edit().putString("password", "changed").commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is not requested during setup itself, so it is polled for instead of
        // read at once.
        assertTrue(waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null));
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void expiryWithinThreeDaysNotifiesAndAnExpiredPackageLogsOut() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        startLoggedIn("demo", "demo1234");
        // The demo account's package is not close to expiry, so no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        MainActivity soon = startLoggedIn("soon", "soon1234");
        // The expiry notice is posted with id 101, and its text is the message_notify_expire
        // format filled with the date the screen shows in tvExpire.
        Notification notification = shadowOf(notifications).getNotification(101);
        String date = ((android.widget.TextView) soon.findViewById(R.id.tvExpire)).getText().toString();
        assertEquals(String.format(text("message_notify_expire"), date), shadowOf(notification).getContentText().toString());
        // Android 8 and later show it only in a channel that the app created.
        assertEquals(text("text_notification"), notifications.getNotificationChannel(notification.getChannelId()).getName().toString());

        prefs().edit().putString("login", "late").putString("password", "late1234").commit();
        // The "late" account's package has expired, so the app shows message_package_expire and
        // starts ProcessPhoenix to restart the process.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(text("message_package_expire"), ShadowToast.getTextOfLatestToast());
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentalCodeChecksAndAWrongCode() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        main.findViewById(R.id.btn_nav_parental_code).performClick();
        idle();
        AlertDialog dialog = main.alertDialog;
        EditText current = dialog.findViewById(R.id.tv_current_code), code = dialog.findViewById(R.id.tv_new_code);
        // Confirming with the current code empty is refused on the device, with an error on that
        // field.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text("text_enter_current_parental_code"), current.getError().toString());
        current.setText("9999");
        code.setText("1111");
        ((EditText) dialog.findViewById(R.id.tv_confirm_code)).setText("2222");
        // The new and confirm codes differ, so the error lands on the new code field.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text("text_new_parental_codes_are_not_equal"), code.getError().toString());
        ((EditText) dialog.findViewById(R.id.tv_confirm_code)).setText("1111");
        // Once the new codes match, the server checks the current code and refuses 9999; the
        // dialog must still be open after that refusal.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Wrong parental code".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void streamSettingsSendTheValueOfTheShownLabel() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        PreferenceFragment fragment = SessionJobsTest.openSettings(main, R.id.btn_nav_stream_settings);
        // Each case holds a preference key, the label picked in the spinner, and the value
        // expected in the preferences. The server case shows that a label and its stored value can
        // differ.
        String[][] cases = {{"set_cat_timeshift", "3", "3"}, {"set_cat_streamserver", "Backup server", "127.0.0.2"}, {"set_cat_buffer", "3000", "3000"}};
        for (String[] c : cases) {
            tap(fragment, c[0]);
            Spinner spinner = latestDialog().findViewById(R.id.spin_net_set);
            // The item is picked by its label text, so the case does not depend on the spinner's
            // item order.
            for (int i = 0; i < spinner.getCount(); i++)
                if (spinner.getItemAtPosition(i).toString().equals(c[1])) spinner.setSelection(i);
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            // The key doubles as the assertion message, naming the setting that failed.
            assertTrue(c[0], waitFor(() -> c[2].equals(prefs().getString(c[0], ""))));
            // Reopening the dialog checks the mapping back: the stored value must select the same
            // label again.
            tap(fragment, c[0]);
            assertEquals(c[1], ((Spinner) latestDialog().findViewById(R.id.spin_net_set)).getSelectedItem().toString());
        }
    }
}
