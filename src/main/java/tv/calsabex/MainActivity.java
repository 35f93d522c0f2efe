/*
 * Main screen: a tabbed pager (TV, grid and, when the session allows it, VOD) with a navigation
 * drawer for parental settings, language, stream settings and logout, and the target of the
 * presenter's callbacks. On create it either opens the login screen or sends a login request;
 * onLoginSucceeded then fills the drawer, stores the stream preferences, sizes the pager by the
 * VOD flag and requests the channel list, which comes back in onChannelsLoaded. User actions go
 * through showDialog, which picks a dialog by a numeric code, and server errors go through
 * onRequestError, which maps codes to toasts, dialogs or the login screen. Requests go out as
 * sessionPresenter.onComplete with an ApiMethod and a Bundle, and a dialog waiting for an answer
 * is kept in pendingDialog until a callback closes it. Static fields (instance, sessionToken,
 * prefs, channelsView, vodListAdapter) hold state that is reachable without an activity reference.
 */
package tv.calsabex;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import calsabex.tv.R;
import tv.calsabex.model.AccountSession;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.Film;
import tv.calsabex.presenter.CompleteCallback;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.ChannelsCallback;
import tv.calsabex.view.FragmentChannels;
import tv.calsabex.view.FragmentVod;
import tv.calsabex.view.MainPagerAdapter;
import tv.calsabex.view.MainViewPager;
import tv.calsabex.view.activity.PhonePlayerActivity;

public class MainActivity extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener, IpTvPresenter.ViewCallback, IpTvPresenter.SettingsListener, FragmentChannels.ChannelCallback, FragmentChannels.AdapterReadyListener {

    /**
     * Epoch seconds at the moment this class was first loaded; static and final, so it is set once
     * per process.
     */
    final static long startTimeSeconds = System.currentTimeMillis() / 1000;
    /**
     * Used in onRequestError. openLoginScreen runs only when retryCount equals this value exactly;
     * a successful login counts from zero again.
     */
    private final int maxNetworkRetries = 3;
    /**
     * Option lists copied from the AccountSession in onLoginSucceeded; they are null until the
     * first successful login, and the getters further down return them as they are.
     */
    public List<String> timeshiftOptions, streamServerLabels, bufferOptions, bitrateLabels, streamServerValues, bitrateValues;
    public Intent loginIntent;
    /**
     * Copied once from presenter.isTablet in onCreate. When true, players live inside
     * FragmentChannels and FragmentVod. When false, playback opens PhonePlayerActivity. It is a
     * device flag and does not follow the player state; onKeyDown reads each player's own
     * fullscreen field for that.
     */
    public boolean isFullscreen;
    /**
     * Receiver of every outgoing request in this class, called as onComplete(method, bundle). It
     * is assigned from IpTvPresenter.getInstance() in onCreate, so it is null before that.
     */
    public CompleteCallback sessionPresenter;
    public MainViewPager viewPager;
    public TabLayout tabLayout;
    public android.support.v7.app.AlertDialog alertDialog;
    public ProgressDialog progressDialog;
    public AppBarLayout appBarLayout;
    public FrameLayout fullscreenFrame;
    public NetworkInfo networkInfo;
    /**
     * Last lists delivered to onChannelsLoaded, kept together with the VOD adapter built from
     * them.
     */
    public ArrayList<ArrayList<Channel>> channelGroups;
    public ArrayList<ChannelGroup> categories;
    /**
     * Receives the category picked in dialog 106; it must be set through setCategoryListener
     * before that dialog is used, or the item click throws.
     */
    public CategoryListener categoryListener;
    public IpTvPresenter presenter;
    /**
     * Built in onChannelsLoaded as an "all" entry followed by the visible categories. Dialog 106
     * reads it by index, so it must be loaded before that dialog opens.
     */
    ArrayList<ChannelGroup> vodCategories;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    TextView expireValue, subscriptionValue, loginValue, expireLabel, subscriptionLabel, loginLabel;
    public Toolbar toolbar;
    private MainPagerAdapter pagerAdapter;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Button logoutButton, parentalCodeButton, parentManagerButton, streamSettingsButton, langButton;
    /**
     * Dialog waiting for a server answer, stored by the parental dialogs when OK is pressed.
     * onSettingsLoaded, onParentCodeChanged and onPlayerReady dismiss it. Only the latest one is
     * kept.
     */
    public DialogInterface pendingDialog;
    public ConnectivityManager connectivityManager;
    /**
     * Network errors (code 101) counted since the last successful login.
     */
    private int retryCount = 0;

    /**
     * Radio button id chosen in the language dialog, or -1 when none is checked.
     */
    public int selectedLanguageId = 0;
    /**
     * Set by onAdapterReady from FragmentChannels and returned by isGridMode.
     */
    public boolean dataLoaded = false;
    public boolean isBusy = false;

    /**
     * Both stay true until onLoginSucceeded copies the session's flags. updateLabels labels a
     * third tab only while hasVodTab is true.
     */
    private boolean hasVodTab = true;
    private boolean hasArchive = true;

    /**
     * Most recently created MainActivity, assigned in onCreate and returned by getInstance; the
     * parental dialog listeners store pendingDialog through it.
     */
    private static MainActivity instance;
    static String lastChannelId;

    /**
     * Rebuilt on every onChannelsLoaded from the full category list, locked groups included.
     */
    public static ChannelAdapter vodListAdapter;
    /**
     * Session id from the latest successful login.
     */
    public static String sessionToken;
    /**
     * onChannelsLoaded forwards the lists here first; if this is null, the NullPointerException is
     * caught and the rest of that method is skipped.
     */
    public static ChannelsCallback channelsView;

    /**
     * Application context stored in onCreate for static access.
     */
    public static Context appContext;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Default shared preferences, assigned in onCreate; onLoginSucceeded writes the set_cat_*
     * stream settings here.
     */
    public static SharedPreferences prefs;

    /**
     * Posted by showProgress, so a progress dialog closes by itself after 3 seconds even
     * if no callback dismisses it.
     */
    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.progressDialog != null) {
                MainActivity.this.progressDialog.dismiss();
            }
        }
    };

    /**
     * onCreate reads presenter.isTablet, so the presenter must be set here before onCreate reaches
     * that line, or it throws.
     */
    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }

    public void setCategoryListener(CategoryListener listener) {
        this.categoryListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        instance = this;
        isFullscreen = presenter.isTablet;

        fullscreenFrame = (FrameLayout) findViewById(R.id.player_fullscreen_frame);
        fragmentManager = getFragmentManager();
        fragmentTransaction = getFragmentManager().beginTransaction();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The adapter decides the page count (two or three, by its hasVod flag).
        // setupWithViewPager makes one tab per page, so the tab indexes 0, 1 and 2 used in
        // updateLabels follow the adapter's page order.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (MainViewPager) findViewById(R.id.container);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setSwipeEnabled(true);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's menu icon to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        subscriptionValue = (TextView) findViewById(R.id.tvSubscription);
        subscriptionLabel = (TextView) findViewById(R.id.tvSubscription_label);
        expireValue = (TextView) findViewById(R.id.tvExpire);
        expireLabel = (TextView) findViewById(R.id.tvExpire_label);
        loginValue = (TextView) findViewById(R.id.tv_login);
        loginLabel = (TextView) findViewById(R.id.tv_login_label);

        parentalCodeButton = (Button) findViewById(R.id.btn_nav_parental_code);
        parentManagerButton = (Button) findViewById(R.id.btn_nav_parent_manager);
        streamSettingsButton = (Button) findViewById(R.id.btn_nav_stream_settings);
        langButton = (Button) findViewById(R.id.btn_nav_lang);
        logoutButton = (Button) findViewById(R.id.btn_nav_logout);

        parentalCodeButton.setOnClickListener(this);
        parentManagerButton.setOnClickListener(this);
        streamSettingsButton.setOnClickListener(this);
        langButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // FragmentChannels reports through these static slots. Each new MainActivity overwrites
        // them, so a recreated activity takes over the callbacks.
        FragmentChannels.adapterReadyListener = this;
        FragmentChannels.callback = this;
        sessionPresenter = IpTvPresenter.getInstance();

        // With no saved login the login screen opens. Otherwise a login request goes out at once,
        // and its success arrives in onLoginSucceeded, which then requests the channel list.
        if (!presenter.hasSavedLogin()) {
            openLoginScreen();
        } else {
            sessionPresenter.onComplete(ApiMethod.login, null);
        }

        // Runs on every create, so the PNG file is rewritten each time the activity is built.
        saveBlackDotImage();
        updateLabels();
    }

    /**
     * Sets every drawer and tab text from the presenter's localized strings. It is called from
     * onCreate, from onLanguageChanged and after a choice in the language dialog. Tabs 0 and 1
     * must exist, which holds while the adapter has at least two pages.
     */
    private void updateLabels() {
        parentalCodeButton.setText(presenter.getLocalizedArrayItem(this, "change_parental_code"));
        parentManagerButton.setText(presenter.getLocalizedArrayItem(this, "parental_manager"));
        streamSettingsButton.setText(presenter.getLocalizedArrayItem(this, "more"));
        langButton.setText(presenter.getLocalizedArrayItem(this, "menu_lang"));
        logoutButton.setText(presenter.getLocalizedArrayItem(this, "menu_logout"));

        subscriptionLabel.setText(presenter.getLocalizedArrayItem(this, "tfSubscription"));
        expireLabel.setText(presenter.getLocalizedArrayItem(this, "tfExpire"));
        loginLabel.setText(presenter.getLocalizedArrayItem(this, "loginLogin"));

        tabLayout.getTabAt(0).setText(presenter.getLocalizedArrayItem(this, "tab_tv"));
        tabLayout.getTabAt(1).setText(presenter.getLocalizedArrayItem(this, "tab_grid"));
        // getTabAt(2) returns null when the pager has only two pages, so the third label is set
        // only while VOD is on.
        if (hasVodTab) {
            tabLayout.getTabAt(2).setText(presenter.getLocalizedArrayItem(this, "tab_vod"));
        }

        // Notifying the adapter builds the tabs again from it; without VOD it has no third page.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLanguageChanged() {
        updateLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the settings listener is cleared on pause; the view callback registered in onResume
        // is left in place.
        presenter.setSettingsListener(null);
    }

    @Override
    protected void onResume() {
        // Registers this activity for view and settings callbacks each time it comes to the front
        // and reads the active network. networkInfo is null when no network is active.
        super.onResume();
        presenter.setViewCallback(this);
        presenter.setSettingsListener(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Decodes the drawable and writes it as black_dot.png in internal storage. The quality
     * argument 100 has no effect, because PNG is lossless. A failed open or write is only logged.
     */
    private void saveBlackDotImage() {
        Bitmap blackDot = BitmapFactory.decodeResource(getResources(), R.drawable.black_100_100);
        try {
            FileOutputStream fos = new FileOutputStream(getFilesDir() + "/black_dot.png");
            blackDot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The drawer buttons map to showDialog codes 105 (change parental code), 104 (parental
        // settings) and 109 (language). Logout sends only the logout request from here.
        switch (v.getId()) {
            case R.id.btn_nav_parental_code:
                showDialog(this, null, 105, null);
                break;
            case R.id.btn_nav_parent_manager:
                showDialog(this, null, 104, null);
                break;
            case R.id.btn_nav_logout:
                sessionPresenter.onComplete(ApiMethod.logout, null);
                break;
            case R.id.btn_nav_lang:
                showDialog(this, presenter.getLocalizedArrayItem(this, "lang_chooser_header"), 109, null);
                break;
            case R.id.btn_nav_stream_settings:
                // Opens PreferencesActivity with its title and settings type packed in a Bundle
                // under "bundle". onSettingsLoaded uses the same shape with the type "parent".
                final Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", presenter.getLocalizedArrayItem(this, "more"));
                bundle.putString("settings", "network");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Runs after every click, unknown ids included, so the drawer closes after any choice.
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a view loses focus, the keyboard is hidden using the window token of whichever view
        // holds focus now. With no focused view nothing happens.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setSubscriptionInfo(String subscription, String expire, String login) {
        subscriptionValue.setText(subscription);
        expireValue.setText(expire);
        loginValue.setText(login);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAdapterReady(boolean ready) {
        dataLoaded = ready;
    }

    /**
     * Returns the readiness flag last passed to onAdapterReady; it is false until FragmentChannels
     * reports its adapter ready.
     */
    @Override
    public boolean isGridMode() {
        return dataLoaded;
    }

    @Override
    public void onChannelsLoaded(ArrayList<ChannelGroup> categories, ArrayList<ArrayList<Channel>> channelGroups) {
        try {
            this.categories = categories;
            this.channelGroups = channelGroups;
            channelsView.onChannelsLoaded(categories, channelGroups);
            vodListAdapter = new ChannelAdapter(this, categories, channelGroups);

            vodCategories = new ArrayList<>();
            // Entry 0 is the "all" item; dialog 106 maps index 0 to an empty category and every
            // other index to a name.
            ChannelGroup allGroup = new ChannelGroup();
            allGroup.setName(getString(R.string.title_vodlist_all));
            vodCategories.add(allGroup);

            for (ChannelGroup group : categories) {
                // Groups that are locked and not yet unlocked are left out. For example,
                // categories [A locked, B, C locked but unlocked] yield [all, B, C].
                if (group.isLocked() && !group.isUnlocked()) continue;
                vodCategories.add(group);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it reach the default
        // handling.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * These four getters return the lists from the last login, or null before any login.
     */
    @Override
    public List<String> getStreamServerValues() {
        return streamServerValues;
    }

    @Override
    public List<String> getStreamServerLabels() {
        return streamServerLabels;
    }

    @Override
    public List<String> getBitrateValues() {
        return bitrateValues;
    }

    @Override
    public List<String> getBitrateLabels() {
        return bitrateLabels;
    }

    /**
     * Expects session.getAccountStatus() to give epoch seconds as a number. Long.parseLong throws if it
     * is not numeric.
     */
    @Override
    public void onLoginSucceeded(AccountSession session) {
        String expire, subscription, login, bitrate, buffer, timeShift, streamServer;

        subscription = session.getPacketName();
        expire = String.valueOf(session.getAccountStatus());
        timeShift = session.getTimeshift();
        streamServer = session.getStreamServer();
        buffer = session.getBuffer();
        bitrate = session.getBitrate();
        sessionToken = session.getSessionId();
        retryCount = 0;

        long seconds = Long.parseLong(expire);
        // Seconds are turned into milliseconds for Date; for example, 1700000000 becomes
        // 1700000000000.
        Date date = new Date(seconds * 1000);

        // The date is formatted as day.month.year in the device's default time zone, so the same
        // instant can show a neighbouring date on devices in other zones.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String expireDate = sdf.format(date);

        login = session.getLogin();
        setSubscriptionInfo(subscription, expireDate, login);

        // notify when the subscription ends within three days
        if (seconds < ((System.currentTimeMillis() / 1000L) + 259200L))
            showExpireNotification(expireDate);

        // The server's current stream settings overwrite the local set_cat_* preferences on every
        // login; apply writes them in the background.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("set_cat_timeshift", timeShift);
        ed.putString("set_cat_streamserver", streamServer);
        ed.putString("set_cat_buffer", buffer);
        ed.putString("set_cat_bitrate", bitrate);
        ed.apply();

        // These lists replace the previous ones wholesale and are exposed through the getters.
        timeshiftOptions = session.getTimeshiftOptions();
        streamServerLabels = session.getStreamServerLabels();
        streamServerValues = session.getStreamServerValues();
        bufferOptions = session.getBufferOptions();
        bitrateLabels = session.getBitrateLabels();
        bitrateValues = session.getBitrateValues();
        hasVodTab = session.hasVod();
        hasArchive = session.hasArchive();

        // Without VOD the pager has two pages; notifying it builds the tabs again from it.
        pagerAdapter.hasVod = hasVodTab;
        pagerAdapter.notifyDataSetChanged();

        // The channel list is requested only after the session values and the pager are updated,
        // so its answer in onChannelsLoaded finds the pager already sized.
        sessionPresenter.onComplete(ApiMethod.getChannelList, null);
    }

    @Override
    public void onVodInfoLoaded(Film film) {
        if (isFullscreen) {
            FragmentVod.getInstance().showFilmDetails(film);
        }
    }

    /**
     * Back on a tablet leaves fullscreen in whichever player is fullscreen by simulating a click
     * on its fullscreen button. It then returns false and skips the default handling, so the
     * activity is not closed; with no player fullscreen Back takes its default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isFullscreen) {
            boolean left = false;
            if (FragmentChannels.getInstance() != null && FragmentChannels.getInstance().playerFragment.fullscreen) {
                FragmentChannels.getInstance().playerFragment.onClick(FragmentChannels.getInstance().playerFragment.fullscreenButton);
                left = true;
            }
            if (FragmentVod.getInstance() != null && FragmentVod.getInstance().player.fullscreen) {
                FragmentVod.getInstance().player.onClick(FragmentVod.getInstance().player.fullscreenButton);
                left = true;
            }
            if (left) return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds and shows one dialog chosen by code, titled with the localized error text unless a
     * case changes it. Open progress and alert dialogs are closed first. Codes 104, 105, 4 and 7
     * return early; the rest share the create-and-show at the end. msg supplies a title, message
     * or toast in some cases, and only code 107 reads extras.
     */
    public void showDialog(final Context context, final String msg, int code, final Bundle extras) {
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog != null) alertDialog.dismiss();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(presenter.getLocalizedArrayItem(this, "text_error"));

        switch (code) {
            case 104: { // parental control settings
                final View view = getLayoutInflater().inflate(R.layout.dialog_protect_settings, null);
                builder.setTitle(presenter.getLocalizedArrayItem(this, "dialog_protected_header"));

                final TextInputEditText codeField = (TextInputEditText) view.findViewById(R.id.tv_protect_code);
                builder.setView(view);
                // The OK listener is null here and attached in onShow instead. A builder button
                // always dismisses its dialog, but the button's own click listener leaves the
                // dialog open while the code field is empty.
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), null);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface di) {
                        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) di;
                        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Stored on every press, even with an empty field, so the dialog
                                // can be closed by a later callback.
                                MainActivity.getInstance().pendingDialog = di;
                                String parentPassword = codeField.getText().toString();
                                if (parentPassword.isEmpty()) {
                                    codeField.setError(presenter.getLocalizedArrayItem(getApplicationContext(), "text_enter_current_parental_code"));
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("parent_code", parentPassword);
                                    // Sends the entered code with getSettingsParent. The dialog
                                    // stays open until pendingDialog is dismissed.
                                    sessionPresenter.onComplete(ApiMethod.getSettingsParent, bundle);
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
                return;
            }

            case 105: { // change of the parental code
                final View view = getLayoutInflater().inflate(R.layout.dialog_change_parental_code, null);
                builder.setTitle(presenter.getLocalizedArrayItem(this, "change_protect_code_header"));

                final TextInputEditText currentCodeField = (TextInputEditText) view.findViewById(R.id.tv_current_code);
                final TextInputEditText newCodeField = (TextInputEditText) view.findViewById(R.id.tv_new_code);
                final TextInputEditText confirmCodeField = (TextInputEditText) view.findViewById(R.id.tv_confirm_code);
                builder.setView(view);

                // As in case 104, the OK click is handled in onShow, so failed checks keep the
                // dialog open.
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), null);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface di) {
                        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) di;
                        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String oldCode = currentCodeField.getText().toString();
                                String newCode = newCodeField.getText().toString();
                                String confirmCode = confirmCodeField.getText().toString();

                                // Clears the presenter's stored parent password on every press,
                                // before any check runs.
                                IpTvPresenter.getInstance().setParentPassword(null);

                                // Checks run in order and stop at the first failure, which gets
                                // focus and an error text: current code empty, new code empty,
                                // confirmation empty, then new code and confirmation different.
                                // For example, 1234 / 5678 / 5679 passes the first three checks
                                // and fails the last, marked on the new-code field.
                                if (oldCode.isEmpty()) {
                                    currentCodeField.requestFocus();
                                    currentCodeField.setError(presenter.getLocalizedArrayItem(getApplicationContext(), "text_enter_current_parental_code"));
                                    return;
                                }

                                if (newCode.isEmpty()) {
                                    newCodeField.requestFocus();
                                    newCodeField.setError(presenter.getLocalizedArrayItem(getApplicationContext(), "text_enter_new_parental_code"));
                                    return;
                                }

                                if (confirmCode.isEmpty()) {
                                    confirmCodeField.requestFocus();
                                    confirmCodeField.setError(presenter.getLocalizedArrayItem(getApplicationContext(), "text_enter_new_parental_code_confirmation"));
                                    return;
                                }

                                if (!newCode.equals(confirmCode)) {
                                    newCodeField.requestFocus();
                                    newCodeField.setError(presenter.getLocalizedArrayItem(getApplicationContext(), "text_new_parental_codes_are_not_equal"));
                                    return;
                                }

                                if (!oldCode.isEmpty() && !newCode.isEmpty() && !confirmCode.isEmpty()) {
                                    // Kept so that onParentCodeChanged can close this dialog; a
                                    // progress dialog covers the wait after the request is sent.
                                    MainActivity.getInstance().pendingDialog = di;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("old_code", oldCode);
                                    bundle.putString("new_code", newCode);
                                    bundle.putString("confirm_code", confirmCode);
                                    bundle.putString("on_change_password", "1");
                                    sessionPresenter.onComplete(ApiMethod.changeParentCode, bundle);
                                    MainActivity.this.showProgress(null, null);
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
                return;
            }

            case 106: { // VOD category list
                // Items are the category names in list order, so a clicked index maps straight
                // back into vodCategories. Before onChannelsLoaded has built the list it is null
                // and this throws.
                String[] array = new String[vodCategories.size()];
                for (int i = 0; i < vodCategories.size(); i++) {
                    array[i] = vodCategories.get(i).getName();
                }

                builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, array), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Index 0 ("all") gives an empty string. For example, with items [all,
                        // News, Kids], a tap on Kids passes "Kids".
                        String category = index == 0 ? "" : vodCategories.get(index).getName();
                        categoryListener.onCategoryChosen(category);
                    }
                });

                builder.setTitle(msg);
                builder.setNegativeButton(presenter.getLocalizedArrayItem(this, "btn_cancel"), null);
                break;
            }

            // The radio button matching the current locale is pre-checked. If none matches,
            // getCheckedRadioButtonId returns -1, and OK then only repeats the prompt.
            case 109: { // language chooser
                final View view = getLayoutInflater().inflate(R.layout.dialog_lang_chooser, null);
                builder.setTitle(msg);
                final RadioGroup rg = (RadioGroup) view.findViewById(R.id.lang_radio_group);
                final RadioButton rbPl = (RadioButton) view.findViewById(R.id.lang_radio_btn_pl);
                final RadioButton rbEn = (RadioButton) view.findViewById(R.id.lang_radio_btn_en);

                String locale = presenter.getLocale();
                if (locale!=null) {
                    switch (locale) {
                        case "pl":
                            rbPl.setChecked(true);
                            break;
                        case "en":
                            rbEn.setChecked(true);
                            break;
                        default:
                            break;
                    }
                }

                // The initial checked id is recorded at once, because OK may be pressed without
                // touching the selection.
                setSelectedLanguageId(rg.getCheckedRadioButtonId());
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup rg, int checkedId) {
                        setSelectedLanguageId(checkedId);
                    }
                });

                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getSelectedLanguageId() == -1) {
                            showToast(msg);
                            return;
                        }
                        Bundle b = new Bundle();
                        // An id other than the two known buttons leaves the bundle without a
                        // locale, and setLocale is still sent.
                        switch (getSelectedLanguageId()) {
                            case R.id.lang_radio_btn_pl:
                                b.putString("locale", "pl");
                                break;
                            case R.id.lang_radio_btn_en:
                                b.putString("locale", "en");
                                break;
                            default:
                                break;
                        }

                        sessionPresenter.onComplete(ApiMethod.setLocale, b);
                        // The drawer and tabs are relabelled straight after the setLocale request
                        // is sent.
                        updateLabels();
                        dialog.dismiss();
                    }
                });

                builder.setView(view);
                break;
            }

            case 107: { // EPG item details from the grid
                builder.setTitle((CharSequence) null);
                final View view = getLayoutInflater().inflate(R.layout.dialog_channel_grid_info, null);
                // extras must be non-null and carry a Channel under "epg_item"; the programme's
                // title, description, time and logo all come from it.
                final Channel channel = (Channel) extras.getSerializable("epg_item");

                ImageView tempLogo = (ImageView) view.findViewById(R.id.channel_info_logo);
                TextView tempTitle = (TextView) view.findViewById(R.id.tv_grid_dialog_title);
                TextView tempDescription = (TextView) view.findViewById(R.id.tv_grid_dialog_description);
                TextView tempTime = (TextView) view.findViewById(R.id.tv_grid_dialog_time);

                tempTitle.setText(channel.getEpgTitle());
                tempDescription.setText(channel.getEpgDescription());
                tempTime.setText(channel.getTimeText());
                tempLogo.setImageBitmap(channel.getBitmap());

                long now = System.currentTimeMillis() / 1000L;
                // Play is offered only for archived programmes that started more than 900 seconds
                // (15 minutes) ago. For example, with a start of 10000, now = 10901 shows the
                // button and now = 10900 does not.
                if (channel.getStartTime() + 900L < now && channel.isArchive()) {
                    builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_play"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Marks the channel for archive playback before passing it on.
                            channel.setArchive(true);
                            channel.setStarred(true);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("bundle", channel);

                            // Tablets switch to the first tab and request the stream URL through
                            // presenter. Phones open PhonePlayerActivity with the channel as its
                            // "bundle" extra; REORDER_TO_FRONT brings an existing instance of that
                            // activity forward instead of stacking a new one.
                            if (isFullscreen) {
                                MainActivity.this.tabLayout.getTabAt(0).select();
                                presenter.onComplete(ApiMethod.getChannelUrl, bundle);
                            } else {
                                Intent i = new Intent(context, PhonePlayerActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.putExtra("player_type", "tv");
                                i.putExtra("bundle", channel);
                                startActivity(i);
                            }
                        }
                    });
                }

                builder.setView(view);
                builder.setNegativeButton(presenter.getLocalizedArrayItem(this, "btn_cancel"), null);
                break;
            }

            // Codes 101, 3 and 13 each show a message whose OK opens the login screen. 101 uses
            // its own localized text, while 3 and 13 show msg.
            case 101: // network error
                builder.setMessage(presenter.getLocalizedArrayItem(this, "message_network_error"));
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginScreen();
                        dialog.dismiss();
                    }
                });
                break;

            case 3: // incorrect token
                builder.setMessage(msg);
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginScreen();
                        dialog.dismiss();
                    }
                });
                break;

            case 11: // another client was logged in
                // Channel updates stop before the question is asked. Re-login sends a new login
                // request, and Cancel opens the login screen.
                if (FragmentChannels.getInstance() != null && FragmentChannels.getInstance().channelUpdateTimer != null) {
                    FragmentChannels.getInstance().channelUpdateTimer.cancel();
                }
                builder.setMessage(msg);
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_relogin"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sessionPresenter.onComplete(ApiMethod.login, null);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(presenter.getLocalizedArrayItem(this, "btn_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginScreen();
                        dialog.dismiss();
                    }
                });
                break;

            case 13: // product expired
                builder.setMessage(msg);
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginScreen();
                        dialog.dismiss();
                    }
                });
                break;

            case 103: { // VOD search
                View view = getLayoutInflater().inflate(R.layout.dialog_vod_search, null);
                builder.setTitle(presenter.getLocalizedArrayItem(this, "dialog_vod_search_header"));
                final EditText searchField = (EditText) view.findViewById(R.id.tv_vod_search);
                builder.setView(view);
                builder.setPositiveButton(presenter.getLocalizedArrayItem(this, "btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // FragmentVod must exist here; searchVod receives the typed text, empty
                        // text included.
                        FragmentVod.getInstance().searchVod(searchField.getText().toString());
                        dialog.dismiss();
                    }
                });
                break;
            }

            // The login failure is reported; no dialog is shown.
            case 4: { // incorrect login
                if (LoginActivity.instance!=null) {
                    LoginActivity.instance.onFailure(presenter.getLocalizedArrayItem(this, "message_login_incorrect"));
                } else {
                    openLoginScreen();
                }
                return;
            }

            default:
                break;

            case 7: // locked channel: only the open dialogs are closed
                return;
        }

        // Shared end for the cases that break. An unknown code gets a dialog with only the error
        // title.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void setSelectedLanguageId(int selectedLanguageId) {
        this.selectedLanguageId = selectedLanguageId;
    }

    public int getSelectedLanguageId() {
        return selectedLanguageId;
    }

    @Override
    public void onSettingsLoaded(Bundle extras) {
        if (MainActivity.this.pendingDialog != null) {
            MainActivity.this.pendingDialog.dismiss();
        }
        final Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        extras.putString("title", presenter.getLocalizedArrayItem(this, "parental_manager"));
        extras.putString("settings", "parent");
        intent.putExtra("bundle", extras);
        startActivity(intent);
    }

    public void openLoginScreen() {
        // Stops the channel update timer when one exists, then starts LoginActivity for a result
        // with request code 1.
        if (FragmentChannels.getInstance() != null && FragmentChannels.getInstance().channelUpdateTimer != null) {
            FragmentChannels.getInstance().channelUpdateTimer.cancel();
            presenter.logDebug("showLoginActivity");
        }
        loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(loginIntent, 1);
    }

    @Override
    public void onRequestError(int code, String msg, Bundle extras) {
        switch (code) {
            case 3: // incorrect token
                // A login request and the login screen both start, then msg is shown as a toast.
                sessionPresenter.onComplete(ApiMethod.login, null);
                openLoginScreen();
                showToast(msg);
                break;

            case 4: // incorrect login
                if (LoginActivity.instance!=null) {
                    LoginActivity.instance.onFailure(presenter.getLocalizedArrayItem(this, "message_login_incorrect"));
                } else {
                    openLoginScreen();
                }
                break;

            case 13: // product expired
                showToast(presenter.getLocalizedArrayItem(this, "message_package_expire"));
                // The expired package is reported, then a logout request is sent.
                sessionPresenter.onComplete(ApiMethod.logout, null);
                break;

            case 7:
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                break;

            case 19: // protected category
                // With on_protect_channel = "1" in extras, showDialog code 7 only closes the open
                // dialogs. The toast follows either way.
                if (extras != null && extras.getString("on_protect_channel", "").equals("1")) {
                    showDialog(this, null, 7, null);
                }
                IpTvPresenter.storage.showToast(msg);
                if (progressDialog != null) progressDialog.dismiss();
                break;

            case 101: // network error
                // Trace with retryCount starting at 0: the first three errors only toast (0, 1 and
                // 2 are not 3). The fourth sees 3 and opens the login screen. Later errors only
                // toast, because the count is then past 3.
                if (retryCount == maxNetworkRetries) openLoginScreen();
                retryCount++;
                IpTvPresenter.storage.showToast(presenter.getLocalizedArrayItem(this, "message_network_error"));
                break;

            case 11: // another client was logged in
                showDialog(
                        this,
                        presenter.getLocalizedArrayItem(this, "message_another_client_was_logged")
                        , 11,
                        null
                );
                break;

            case 108:
                // 108 shows msg and falls through to default, which does nothing more.
                showToast(msg);

            default:
                break;
        }
        if (MainActivity.this.progressDialog != null) {
            MainActivity.this.progressDialog.dismiss();
        }
    }

    /**
     * One progress dialog is reused across calls. It shows the given text, or a generic "getting
     * data" message when message is null. Any pending auto-hide is removed and a new one is
     * posted 3 seconds later, so repeated calls extend the display.
     */
    @Override
    public void showProgress(String message, String password) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogTheme);
        }

        if (message != null) {
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage(presenter.getLocalizedArrayItem(this, "message_getting_data"));
        }

        // Touches outside the dialog do not cancel it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        getWindow().getDecorView().removeCallbacks(hideProgressTask);
        getWindow().getDecorView().postDelayed(hideProgressTask, 3000);
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void commitParentManager(boolean locking, ArrayList<String> hiddenItemsIds, String password) {
        // Sends the parental-manager change: action carries the locking flag, cids the selected
        // ids and password the parental code.
        Bundle bundle = new Bundle();
        bundle.putString("password", password);
        bundle.putBoolean("action", locking);
        bundle.putStringArrayList("cids", hiddenItemsIds);
        sessionPresenter.onComplete(ApiMethod.commitParentManager, bundle);
    }

    public void commitVodSettings(String key, String value, String password) {
        // Sends one VOD setting as a key and value pair, together with the parental password.
        Bundle bundle = new Bundle();
        bundle.putString("password", password);
        bundle.putString("value", value);
        bundle.putString("key", key);
        sessionPresenter.onComplete(ApiMethod.commitVodSettings, bundle);
    }

    @Override
    public void onParentCodeChanged() {
        if (MainActivity.this.pendingDialog != null) {
            MainActivity.this.pendingDialog.dismiss();
        }

        IpTvPresenter.storage.showToast(presenter.getLocalizedArrayItem(this, "text_operation_completed_successfully"));
    }

    @Override
    public void onPlayerReady() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    /**
     * Throws JSONException, which is then logged, when the object has no "url". The URL is passed
     * as videoUrl, and only on tablets.
     */
    @Override
    public void onVodUrlLoaded(JSONObject jsonObject) {
        try {
            String url = jsonObject.getString("url");
            if (isFullscreen) {
                Bundle bundle = new Bundle();
                bundle.putString("videoUrl", url);
                bundle.putString("desc", "");
                FragmentVod.getInstance().restoreState(bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification whose tap opens a web page. Its title is localized, and its text is
     * the localized template formatted with the expiry date string.
     */
    public void showExpireNotification(String expire) {
        Intent resultIntent;
        resultIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://iptv-provider.example/"));

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 8 and later show a notification only in a channel that the app has created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("expire",
                    presenter.getLocalizedArrayItem(this, "text_notification"), NotificationManager.IMPORTANCE_DEFAULT));
        // The channel id "expire" matches the channel created just above; the compat builder
        // ignores it on versions before Android 8.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "expire");

        String expireText = String.format(presenter.getLocalizedArrayItem(this, "message_notify_expire"), expire);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSmallIcon(R.mipmap.calsabex_tv)
                .setContentTitle(presenter.getLocalizedArrayItem(this, "text_notification"))
                .setContentText(expireText);
        Notification notification = mBuilder.build();
        // Because the id is fixed at 101, a new expiry notice replaces the previous one instead of
        // adding another.
        NotificationManagerCompat.from(this).notify(101, notification);
    }

    @Override
    public void onLoggedOut() {
        ProcessPhoenix.triggerRebirth(this);
    }

    /**
     * Receives the chosen VOD category from dialog 106: a category name, or an empty string for
     * "all".
     */
    public interface CategoryListener {
        void onCategoryChosen(String id);
    }
}
