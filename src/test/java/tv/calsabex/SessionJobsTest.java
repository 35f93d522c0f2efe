/*
 * Runs the login, session, account and settings jobs against StandInServer the way a user would,
 * through screens, drawer buttons, dialogs and preference rows. call() sends requests as a
 * separate client, so tests can take over or end the app's session and check the server's state.
 * Most tests start from startLoggedIn and work through main.alertDialog, or through
 * PreferencesActivity opened by openSettings() and driven by tap(). Values are then checked in the
 * default SharedPreferences and in the app's API token. waitFor covers every step that waits on a
 * server reply.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.calsabex.StandInServer.signIn;
import static tv.calsabex.StandInServer.startLoggedIn;
import static tv.calsabex.StandInServer.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calsabex.tv.R;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.ApiRequestTask;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.FragmentChannels;
import tv.calsabex.view.activity.TrialRegistrationActivity;

/** The login, session, account and settings jobs of issue 4, each as a user runs it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Rule
    public StandInServer server = new StandInServer();

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Expected texts are read through getLocalizedArrayItem, so the checks follow whatever locale
     * is active.
     */
    static String text(String key) {
        return IpTvPresenter.getLocalizedArrayItem(RuntimeEnvironment.getApplication(), key);
    }

    static String token() {
        return IpTvPresenter.getInstance().getApiToken();
    }

    /** A request through the app's own task and URL builders, outside the app's session (another client). */
    static JSONObject call(String url) throws InterruptedException {
        // The one-element array lets the callback store the reply. ApiMethod.login goes with the
        // request only as its method tag, since any URL can be passed, and the call waits until
        // some reply has come in.
        JSONObject[] reply = new JSONObject[1];
        new ApiRequestTask((json, method, extras) -> reply[0] = json, ApiMethod.login).execute(new String[]{url});
        assertTrue(waitFor(() -> reply[0] != null));
        return reply[0];
    }

    /**
     * A new DataStore builds each URL, so the URLs come from the app's own builders without going
     * through its session.
     */
    static DataStore urls() {
        return new DataStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task already queued on the main looper without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the dialog's button as a user does; the dialog's own handler runs it. */
    static void press(AlertDialog dialog, int button) {
        // The idle afterwards lets work posted by the button's handler finish before the caller
        // makes its checks.
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens a drawer entry that starts PreferencesActivity and returns its fragment. */
    static PreferenceFragment openSettings(MainActivity main, int button) throws InterruptedException {
        // The drawer button starts PreferencesActivity; the test builds that activity from the
        // Intent it captured and returns the fragment in pref_content.
        main.findViewById(button).performClick();
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(PreferenceFragment fragment, String key) {
        // A row matches if it is the preference found under key, or if its title equals key
        // ignoring case, so titles such as "Movies and series" work as well. Every matching row is
        // clicked; if none matches, nothing is clicked.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == fragment.findPreference(key) || key.equalsIgnoreCase(String.valueOf(((android.preference.Preference) adapter.getItem(i)).getTitle())))
                list.performItemClick(null, i, adapter.getItemId(i));
        idle();
    }

    @Test
    public void logInFromTheLoginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty password is refused on the spot with the text_enter_valid_login_and_pass toast,
        // before any request is made.
        LoginActivity screen = signIn(main, "demo", "");
        assertEquals(screen.getString(R.string.text_enter_valid_login_and_pass), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.tfPassword)).setText("demo1234");
        screen.findViewById(R.id.btnSignIn_container).performClick();
        // Login counts as done when the main activity has its categories and the login screen is
        // finishing; the login and password are then saved in preferences.
        assertTrue(waitFor(() -> main.categories != null && screen.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("demo", prefs().getString("login", ""));
        assertEquals("demo1234", prefs().getString("password", ""));
    }

    @Test
    public void savedLoginLogsInAgainAfterAnotherClientAndALostSession() throws Exception {
        MainActivity main = startLoggedIn("basic", "basic1234");
        String sid = token();
        // Logging in again with the same account from another client takes over the session. The
        // next refresh must show the main dialog and cancel the channel update timer.
        call(urls().buildLoginUrl("basic", "basic1234"));
        FragmentChannels.getInstance().onRefresh();
        assertTrue(waitFor(() -> main.alertDialog != null && main.alertDialog.isShowing()));
        assertTrue(shadowOf(FragmentChannels.getInstance().channelUpdateTimer).isCancelled());
        // Clearing categories lets the wait below see a fresh load after the dialog's OK logs in
        // again; the new token differs, and the basic account shows 2 tabs.
        main.categories = null;
        press(main.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> main.categories != null));
        assertNotEquals(sid, token());
        assertEquals(2, main.tabLayout.getTabCount());

        // When another client ends the session, the next refresh must log in again with a new,
        // non-empty token and start LoginActivity.
        call(urls().buildLogoutUrl(token()));
        String second = token();
        FragmentChannels.getInstance().onRefresh();
        assertTrue(waitFor(() -> token() != null && !token().equals(second) && !token().isEmpty()));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsTheSubscription() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        assertEquals("Full package", ((TextView) main.findViewById(R.id.tvSubscription)).getText().toString());
        // The expiry date has to read as two digits, two digits and four digits, separated by
        // dots.
        assertTrue(((TextView) main.findViewById(R.id.tvExpire)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals("demo", ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
    }

    @Test
    public void languageChosenOnFirstStartAndFromTheDrawer() throws Exception {
        // Without a saved locale, the first start shows the language dialog over the login screen.
        prefs().edit().remove("locale").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ((RadioButton) main.alertDialog.findViewById(R.id.lang_radio_btn_pl)).setChecked(true);
        press(main.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wyloguj", ((TextView) main.findViewById(R.id.btn_nav_logout)).getText().toString());
        assertEquals(text("loginSignIn"), ((TextView) screen.findViewById(R.id.btnSignIn_text)).getText().toString());

        // A new logged-in start keeps Polish; choosing English from the drawer switches back and
        // saves "en" under locale.
        MainActivity restarted = startLoggedIn("demo", "demo1234");
        assertEquals("Wyloguj", ((TextView) restarted.findViewById(R.id.btn_nav_logout)).getText().toString());
        restarted.findViewById(R.id.btn_nav_lang).performClick();
        idle();
        ((RadioButton) restarted.alertDialog.findViewById(R.id.lang_radio_btn_en)).setChecked(true);
        press(restarted.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Log out", ((TextView) restarted.findViewById(R.id.btn_nav_logout)).getText().toString());
        assertEquals("en", prefs().getString("locale", ""));
    }

    @Test
    public void changeTheParentalCode() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        main.findViewById(R.id.btn_nav_parental_code).performClick();
        idle();
        AlertDialog dialog = main.alertDialog;
        ((EditText) dialog.findViewById(R.id.tv_current_code)).setText("1234");
        ((EditText) dialog.findViewById(R.id.tv_new_code)).setText("4321");
        ((EditText) dialog.findViewById(R.id.tv_confirm_code)).setText("4321");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> text("text_operation_completed_successfully").equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
        assertTrue(call(urls().buildGetRatesUrl(token(), "4321")).has("rates"));
    }

    @Test
    public void parentalManagerSetsRatingsAndHidesChannels() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        main.findViewById(R.id.btn_nav_parent_manager).performClick();
        idle();
        ((EditText) main.alertDialog.findViewById(R.id.tv_protect_code)).setText("1234");
        press(main.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.pref_content);

        ((ListPreference) fragment.findPreference("horror")).setValue("1");
        assertTrue(waitFor(() -> {
            try {
                return call(urls().buildGetRatesUrl(token(), "1234")).getJSONObject("rates").getString("horror").equals("1");
            } catch (Exception e) {
                return false;
            }
        }));

        tap(fragment, "Movies and series");
        // The list opened from the "Movies and series" row holds one switch per channel: child 0
        // is the first and child 1 is "Series Plus".
        ViewGroup switches = latestDialog().findViewById(R.id.switchlist_layout);
        Switch series = (Switch) switches.getChildAt(1);
        assertTrue(series.getText().toString().equalsIgnoreCase("Series Plus"));
        assertTrue(series.isChecked());
        series.setChecked(false);
        // Toggling off and on again leaves the first channel shown, so 21 is saved as "0", while
        // the switched-off 22 is saved as "1".
        Switch cinema = (Switch) switches.getChildAt(0); // turned off and on again: stays shown
        cinema.setChecked(false);
        cinema.setChecked(true);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "1".equals(prefs().getString("22", ""))));
        assertEquals("0", prefs().getString("21", ""));
        main.categories = null;
        // invokeTick runs the channel update timer at once instead of waiting. After the reload,
        // no group may hold cid 22.
        shadowOf(FragmentChannels.getInstance().channelUpdateTimer).invokeTick(0);
        assertTrue(waitFor(() -> main.categories != null));
        for (ArrayList<Channel> group : main.channelGroups)
            for (Channel channel : group)
                assertNotEquals("22", channel.getCid());
    }

    @Test
    public void keepTheParentalCodeOnTheDevice() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        PreferenceFragment fragment = openSettings(main, R.id.btn_nav_stream_settings);
        // Turning on is_store_parent_code asks for the code; after OK, 1234 is kept under
        // parent_password.
        tap(fragment, "is_store_parent_code");
        ((EditText) latestDialog().findViewById(R.id.tv_protect_code)).setText("1234");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", prefs().getString("parent_password", ""));
    }

    @Test
    public void streamSettingShowsTheNewValue() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        PreferenceFragment fragment = openSettings(main, R.id.btn_nav_stream_settings);
        tap(fragment, "set_cat_bitrate");
        ((Spinner) latestDialog().findViewById(R.id.spin_net_set)).setSelection(2);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "2500".equals(prefs().getString("set_cat_bitrate", ""))));
        tap(fragment, "set_cat_bitrate");
        assertEquals("HD", ((Spinner) latestDialog().findViewById(R.id.spin_net_set)).getSelectedItem().toString());
    }

    @Test
    public void logOutEndsTheSessionAndRestarts() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        String sid = token();
        // Logout starts ProcessPhoenix, removes the saved password and ends the session on the
        // server. The old sid then gets error code 3 when it asks for the channel list.
        main.findViewById(R.id.btn_nav_logout).performClick();
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("password"));
        assertEquals(3, call(urls().buildChannelListUrl(sid, "")).getJSONObject("error").getInt("code"));
    }

    @Test
    public void mainShellTabsDrawerAndBack() throws Exception {
        shell();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void mainShellOnTablet() throws Exception {
        shell();
    }

    /**
     * Runs on phone and tablet alike: demo has 3 tabs with the film tab third. With the drawer
     * open, the first Back only closes it, and the second finishes the main activity. Logging in
     * again as basic must end with 2 tabs and 2 pager pages.
     */
    private void shell() throws Exception {
        MainActivity main = startLoggedIn("demo", "demo1234");
        assertEquals(3, main.tabLayout.getTabCount());
        assertEquals(text("tab_vod"), main.tabLayout.getTabAt(2).getText().toString());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without its slide, so it is open at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        back(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
        MainActivity basic = startLoggedIn("basic", "basic1234");
        // A channel list still on its way from the first session can come before basic's login reply.
        assertTrue(waitFor(() -> basic.tabLayout.getTabCount() == 2));
        assertEquals(2, basic.viewPager.getAdapter().getCount());
    }

    /** The Back key as the window hands it on, down then up; the drawer's slide, run by drawing, is run to its end. */
    static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Twenty rounds of TvJobsTest.idle(50), each followed by computeScroll on the drawer, move
        // its closing slide to its end.
        for (int i = 0; i < 20; i++) {
            TvJobsTest.idle(50);
            main.findViewById(R.id.drawer_layout).computeScroll();
        }
        idle();
    }

    @Test
    public void trialAndBuyFromTheLoginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View trial = screen.findViewById(R.id.link_get_test_account);
        // The trial link is expected to end up hidden, and the buy link to open the shop page in a
        // viewer with ACTION_VIEW. performClick still works on a hidden view, which is how the
        // form is reached.
        assertTrue(waitFor(() -> trial.getVisibility() == View.GONE));
        screen.findViewById(R.id.link_buy_new_account).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://tvshop.example/pl/shop"), web.getData());

        trial.performClick();
        TrialRegistrationActivity form = Robolectric.buildActivity(TrialRegistrationActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        EditText name = form.findViewById(R.id.et_name), family = form.findViewById(R.id.et_family);
        // Empty fields are checked one at a time: first the name gets the empty_field_title error,
        // then, once the name is filled, the family name.
        form.findViewById(R.id.btn_get_trial).performClick();
        assertEquals(text("empty_field_title"), name.getError().toString());
        name.setText("Jan");
        form.findViewById(R.id.btn_get_trial).performClick();
        assertEquals(text("empty_field_title"), family.getError().toString());
        family.setText("Nowak");
        ((EditText) form.findViewById(R.id.et_phone)).setText("+48 123 456 789");
        // The sign-in button starts nothing the test can see. The account choice is then handed in
        // directly as a result for request code 11, carrying an account name.
        form.findViewById(R.id.btn_sign_in).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());
        shadowOf(form).callOnActivityResult(11, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "jan@mail.example"));
        // With every field filled, the request shows a progress dialog until the reply comes, and
        // neither the form nor the login screen finishes.
        form.findViewById(R.id.btn_get_trial).performClick();
        assertTrue(form.progressDialog.isShowing());
        assertTrue(waitFor(() -> !form.progressDialog.isShowing()));
        assertFalse(form.isFinishing());
        assertFalse(screen.isFinishing());
    }
}
