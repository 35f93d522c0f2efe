/*
 * Plays live TV channels and on-demand video through libVLC on a SurfaceView and drives the
 * on-screen controls for both. onViewCreated reads the player mode, registers this fragment with
 * the presenter as channel or VOD listener, and asks for a stream URL. The presenter answers
 * through setCurrent or onItemSelected, which call initPlayer: it tears down the old LibVLC,
 * builds a new one and hands the URL to playUrl. libVLC events then come back through onEvent and
 * handlePlayerEvent, which update the seek bar, time labels, loading bar and keep-screen-on flag.
 * For starred channels, progress is counted by a one-second CountDownTimer in elapsedSeconds, and
 * every resume or seek requests a fresh URL from the presenter. Video sizing is done by
 * updateVideoSize on phones and by setVideoLayout, from the host container's size, on tablets.
 */
package tv.calsabex.view.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import calsabex.tv.R;
import tv.calsabex.Channel;
import tv.calsabex.ChannelChangeListener;
import tv.calsabex.VodListener;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.BaseFragment;
import tv.calsabex.model.StreamUrls;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.FragmentChannels;
import tv.calsabex.view.FragmentVod;
import tv.calsabex.view.activity.PhonePlayerActivity;

public class FragmentPlayer extends BaseFragment implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener, ChannelChangeListener, VodListener {

    /**
     * Injected through setActivity; onViewCreated dereferences it at once, so it must be set
     * before the view is created.
     */
    private BaseActivity activity;
    private IpTvPresenter presenter;
    /**
     * Rebuilt on every initPlayer call and released in releasePlayer, so at most one LibVLC
     * instance is alive at a time.
     */
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    /**
     * On phones videoWidth and videoHeight hold the video's pixel size reported by
     * onNewVideoLayout; on tablets they hold the container size passed to setVideoLayout.
     * elapsedSeconds is the starred-channel progress counter. It starts at 1 and is reset to 1
     * when a locked channel arrives, at the end of a program and when a non-starred player is
     * released.
     */
    private int videoWidth = 0, videoHeight = 0, elapsedSeconds = 1;
    private SurfaceHolder surfaceHolder;
    private ProgressBar loadingBar;
    private SurfaceView surfaceView;
    private FrameLayout videoContainer;
    private RelativeLayout controlsLayout, infoBar, fullscreenLayout;
    private TextView timeStartText, timeEndText, bufferIndicator, programNameText;
    public ImageButton rewButton, pauseButton, ffwdButton, backButton, fullscreenButton;
    private SeekBar seekBar;
    private ImageView logoScreen, prevLogo, channelLogo, nextLogo;
    private AlertDialog protectDialog, errorDialog;
    private final Handler handler = new Handler();
    private View.OnLayoutChangeListener layoutChangeListener = null;
    /**
     * Static, so it is shared by every instance. It picks the branch in applyAspectRatio and
     * updateVideoSize. This class never assigns it, so it keeps its default of 0, the fit-inside
     * mode.
     */
    private static int aspectMode;
    /**
     * visibleWidth, visibleHeight, sarNum and sarDen are copied from the last onNewVideoLayout
     * callback and read only by updateVideoSize.
     */
    private int visibleHeight = 0, visibleWidth = 0, sarNum = 0, sarDen = 0, uiVisibilityFlags;
    /**
     * userPaused blocks the auto-start in playUrl. seeking is true while the seek bar is being
     * dragged and suppresses libVLC position updates. vodEnded makes the pause button restart a
     * finished VOD. resumeVod is set by onPause() so that the next play press reloads the VOD URL and
     * seeks to the saved position.
     */
    public boolean fullscreen = false;
    private boolean userPaused = false, seekPending = false, reservedFlagA = false, controlsVisible = true,
            reservedFlagB = true, seeking = false, vodEnded = false, isVod = false, resumeVod = false;
    /**
     * Starts as an empty Channel so that the isStarred() checks in touch handling and the timer
     * have an object before the first channel arrives.
     */
    private Channel currentChannel = new Channel();
    private View decorView;
    /**
     * Expected to be "vod" or "tv"; onViewCreated, onPause() and setUserVisibleHint() compare it with equals, so it must
     * not be null when they run.
     */
    public String playerType = "";
    private Formatter timeFormatter;
    private StringBuilder timeBuilder;
    private Toolbar toolbar;
    /**
     * Holds the password dialog captured when its OK button is pressed, so that setCurrent can
     * dismiss it once the channel URL has been accepted.
     */
    public DialogInterface dialogInterface;
    private String pendingUrl = "";
    private CountDownTimer progressTimer;

    private GestureDetector gestureDetector;

    private StreamUrls vodInfo;
    private ArrayList<Channel> channelList = new ArrayList<>();

    /**
     * Posted with a delay on controlsLayout by showControls; showControls removes it first, so
     * only the latest timeout hides the controls.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final Runnable errorTask = new Runnable() {
        @Override
        public void run() {
            showNetworkError();
        }
    };

    /**
     * hideControls hides every view in this list and then empties it, so each view is hidden only
     * once per hide.
     */
    private ArrayList<View> hiddenViews = new ArrayList<>();

    /**
     * The libVLC MediaPlayer delivers only MediaPlayer.Event instances to this listener, which
     * makes the cast valid.
     */
    @Override
    public void onEvent(VLCEvent event) {
        handlePlayerEvent((MediaPlayer.Event) event);
    }

    /**
     * Inflates the player layout
     * @param inflater layout inflater
     * @param container parent view
     * @param savedInstanceState optional previous state data
     * @return player view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fullscreen_vlc_player, container, false);
    }

    /**
     * Initializing the view after attaching
     * @param view the root view of the player layout
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so that hideControls, the fullscreen button and the phone setup can switch the
        // immersive system UI flags on and off.
        decorView = activity.getWindow().getDecorView();
        // Hides both the status and navigation bars; IMMERSIVE_STICKY brings them back only
        // briefly after an edge swipe.
        uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ffwdButton = (ImageButton) view.findViewById(R.id.ffwd);
        rewButton = (ImageButton) view.findViewById(R.id.rew);
        pauseButton = (ImageButton) view.findViewById(R.id.btn_pause);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        fullscreenButton = (ImageButton) view.findViewById(R.id.fullscreen_button);
        timeStartText = (TextView) view.findViewById(R.id.epg_time_start);
        timeEndText = (TextView) view.findViewById(R.id.epg_time_end);
        bufferIndicator = (TextView) view.findViewById(R.id.buffer_indicator);
        programNameText = (TextView) view.findViewById(R.id.programName);
        seekBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface);
        videoContainer = (FrameLayout) view.findViewById(R.id.video_surface_container);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading_screen);
        controlsLayout = (RelativeLayout) view.findViewById(R.id.controls);
        infoBar = (RelativeLayout) view.findViewById(R.id.info_bar);
        fullscreenLayout = (RelativeLayout) view.findViewById(R.id.activity_fullscreen_vlc_player);
        logoScreen = (ImageView) view.findViewById(R.id.logo_screen);
        prevLogo = (ImageView) view.findViewById(R.id.prev_logo);
        channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        nextLogo = (ImageView) view.findViewById(R.id.next_logo);
        // Kept only so that releasePlayer can clear it; the video output binds to surfaceView
        // directly in initPlayer.
        surfaceHolder = surfaceView.getHolder();

        pauseButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        ffwdButton.setOnClickListener(this);
        rewButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Only the video container takes touches: taps toggle the controls and horizontal drags
        // switch live channels.
        videoContainer.setOnTouchListener(this);

        // formatTime clears timeBuilder before each call because the Formatter appends to it.
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        gestureDetector = new GestureDetector(activity, new GestureListener());


        // Tablets show an info bar inside the host fragment; phones run full screen with a toolbar
        // as the action bar.
        if (presenter.isTablet) {
            toolbar.setVisibility(View.GONE);
            infoBar.setVisibility(View.VISIBLE);
            if (fullscreen)
                fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
            else
                fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);

        } else {
            logoScreen.setVisibility(View.GONE);
            setHasOptionsMenu(true);
            // On phones the mode comes from the hosting activity's intent. The equals checks below
            // require the "player_type" extra to be present.
            playerType = activity.getIntent().getStringExtra("player_type");
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            decorView.setSystemUiVisibility(uiVisibilityFlags);
            ((PhonePlayerActivity) activity).setSupportActionBar(toolbar);
            // The back arrow is tinted white with SRC_ATOP so that it shows up on the dark player
            // toolbar.
            Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_white_24dp);
            upArrow.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            ((PhonePlayerActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((PhonePlayerActivity) activity).getSupportActionBar().setHomeAsUpIndicator(upArrow);
            ((PhonePlayerActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // In VOD mode the presenter delivers the stream through onItemSelected. Phones request it
        // with the "fid" extra and show the spinner until it arrives; tablets only size the video
        // to FragmentVod's container.
        if (playerType.equals("vod")) {
            presenter.setVodUrlListener(this);
            isVod = true;
            if (presenter.isTablet) {
                this.videoWidth = FragmentVod.getInstance().playerContainer.getWidth();
                this.videoHeight = FragmentVod.getInstance().playerContainer.getHeight();
                setVideoLayout(this.videoWidth, this.videoHeight);
            }
            else {
                Bundle params = new Bundle();
                toolbar.setTitle(activity.getIntent().getStringExtra("desc"));
                params.putString("fid", activity.getIntent().getStringExtra("fid"));
                presenter.onComplete(ApiMethod.getVodUrl, params);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
        // In TV mode, seeking is hidden until a starred channel arrives in setCurrent. Phones
        // request the URL for the channel serialized in the intent's "bundle" extra.
        if (playerType.equals("tv")) {
            presenter.setChannelChangeListener(this);
            isVod = false;
            hideTvControls();
            if (presenter.isTablet) {
                videoWidth = FragmentChannels.getInstance().playerContainer.getWidth();
                videoHeight = FragmentChannels.getInstance().playerContainer.getHeight();
                setVideoLayout(videoWidth, videoHeight);
            } else {
                presenter.requestChannelUrl((Channel) this.activity.getIntent().getSerializableExtra("bundle"));
            }
        }
        // The timer is only created here. It starts in removeChannel, or when buffering reaches
        // 100 on a starred channel.
        initProgressTimer();
        // The controls start hidden; a tap or a new stream brings them back.
        hideControls();
    }

    /**
     * Builds a fresh LibVLC and player without media: playUrl returns at once on a null URL, so
     * nothing plays until a URL arrives.
     */
    @Override
    public void onStart() {
        initPlayer(null);
        super.onStart();
    }

    /**
     * Detaches from the presenter so no URL arrives while the fragment is not showing, stops the
     * starred progress counter and pauses. Setting resumeVod makes the next play press on VOD
     * reload the URL rather than call play on the paused player.
     */
    @Override
    public void onPause() {
        if (playerType.equals("tv"))
            presenter.setChannelChangeListener(null);
        if (playerType.equals("vod"))
            presenter.setVodUrlListener(null);
        if (mediaPlayer != null) {
            // Stop progress monitoring
            if (currentChannel.isStarred())
                progressTimer.cancel();
            pausePlayback();
        }
        resumeVod = true;
        super.onPause();
    }

    /**
     * Initializes the timer that advances the elapsed play time of the current channel once per second.
     * Restarts itself when it finishes.
     */
    private void initProgressTimer() {
        // A Long.MAX_VALUE duration with a 1000 ms interval ticks once a second without a
        // practical end. On a tick with elapsedSeconds at 75, the label shows formatTime(75000),
        // "01:15", and the counter becomes 76.
        progressTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            public void onTick(long millisUntilFinished) {
                // The tick that detects a non-starred channel still updates the labels once before
                // the timer stops.
                if (!currentChannel.isStarred()) { // Stop ticking when the current channel is not starred
                    this.cancel();
                }
                // While the user drags the seek bar, onProgressChanged owns the start label, so
                // the tick leaves it alone.
                if (!seeking) {
                    timeStartText.setText(formatTime(elapsedSeconds * 1000));
                }
                timeEndText.setText(formatTime(currentChannel.getDuration()));
                elapsedSeconds++;
            }
            // Runs only after Long.MAX_VALUE ms; it resets the counter and restarts the same
            // timer.
            public void onFinish() {
                elapsedSeconds = 1; // Reset progress time
                this.start(); // Start a new timer
            }
        };
    }

    /**
     * Hides the seek bar and the fast-forward and rewind buttons
     * Used for live/standard TV mode
     */
    private void hideTvControls() {
        // Live channels cannot be scrubbed; setCurrent enables the seek bar again for starred
        // channels.
        ffwdButton.setVisibility(View.GONE);
        rewButton.setVisibility(View.GONE);
        seekBar.setEnabled(false);
    }

    /**
     * The presenter hands over the resolved VOD stream. A timeout of 0 keeps the controls up. The
     * info is kept because resume and restart replay vodInfo.url.
     */
    @Override
    public void onItemSelected(StreamUrls vodInfo) {
        showControls(0);
        userPaused = false;
        this.vodInfo = vodInfo;
        initPlayer(this.vodInfo.url);
    }

    /**
     * The resulting error dialog closes the player screen (phones) when confirmed.
     */
    @Override
    public void onDismiss() {
        showNetworkErrorDialog();
    }

    /**
     * Receives a channel whose URL the presenter has resolved. A locked channel restarts the
     * progress display at zero before the lock flag is cleared.
     */
    @Override
    public void setCurrent(Channel channel) {
        if (channel.isLocked()) {
            elapsedSeconds = 1;
            seekBar.setProgress(0);
            timeStartText.setText(formatTime(0));
        }
        channel.setLocked(false);
        currentChannel = channel;
        showControls(0);
        userPaused = false;

        // The children become the swipe and neighbour-logo list. With no parental password set,
        // channels flagged isReminder are dropped, so swiping skips them.
        channelList = currentChannel.getChildren();
        if (presenter.getParentPassword() == null) {
            ArrayList<Channel> trimChannels = new ArrayList<>();
            for (int i = 0; i < channelList.size(); i++) {
                if (!channelList.get(i).isReminder()) {
                    trimChannels.add(channelList.get(i));
                }
            }
            channelList = trimChannels;
        }

        // The password was accepted, so both references to the password dialog are dismissed.
        if (protectDialog != null)
            protectDialog.dismiss();
        if (dialogInterface != null)
            dialogInterface.dismiss();

        if (presenter.isTablet) {
            programNameText.setText(channel.getEpgTitle());
            FragmentChannels.getInstance().showProgramInfo(channel, null, null);
        }
        else {
            toolbar.setTitle(channel.getEpgTitle());
        }

        // Only starred channels can be scrubbed; seeking there requests a new URL with a time key
        // in onStopTrackingTouch.
        if (channel.isStarred()) {
            seekBar.setEnabled(true);
        }
        else {
            seekBar.setEnabled(false);
        }

        if (!channel.getIconUrl().isEmpty())
            com.squareup.picasso.Picasso.with(activity).load(channel.getIconUrl()).into(channelLogo);
        // Both branches build a new player for the stream URL.
        if (!channel.isStarred())
            initPlayer(channel.getStreamUrl());
        else
            initPlayer(channel.getStreamUrl());

        updateEpgLogos(channel);
        Bundle b = new Bundle();
        b.putString("channel_name", channel.getTitle());
        // getCid must be numeric here, or parseInt throws NumberFormatException.
        b.putInt("channel_id", Integer.parseInt(channel.getCid()));
    }

    public void showNetworkError() {
        showNetworkErrorDialog();
    }

    /**
     * Updates the program shown for the current channel without restarting playback. It restarts
     * the progress timer, and for live TV resizes the seek bar to the new program's duration in
     * milliseconds.
     */
    @Override
    public void removeChannel(Channel channel) {
        currentChannel = channel;
        progressTimer.cancel();
        progressTimer.start();
        if (presenter.isTablet)
            programNameText.setText(channel.getEpgTitle());
        else
            toolbar.setTitle(channel.getEpgTitle());
        if (!isVod)
            seekBar.setMax(channel.getDuration());
        if (presenter.isTablet)
            FragmentChannels.getInstance().showProgramInfo(channel, null, null);
        updateEpgLogos(channel);
    }

    /**
     * Shows the neighbours of the given channel with wrap-around. In a list of 5, index 0 gets
     * prev 4 and next 1, and index 4 gets prev 3 and next 0. An empty list or a channel not in the
     * list changes nothing.
     */
    private void updateEpgLogos(Channel channel) {
        for (int i = 0; i < channelList.size(); i++) {
            if (channelList.get(i).getCid().equals(channel.getCid())) {
                int prev = i - 1;
                if (prev == -1) prev = channelList.size() - 1;
                com.squareup.picasso.Picasso.with(activity).load(channelList.get(prev).getIconUrl()).into(prevLogo);
                int next = i + 1;
                if (next == channelList.size()) next = 0;
                com.squareup.picasso.Picasso.with(activity).load(channelList.get(next).getIconUrl()).into(nextLogo);
            }
        }
    }

    @Override
    public Channel getCurrent() {
        return currentChannel;
    }

    /**
     * A channel that needs the parental password goes to the password prompt instead of playing.
     */
    @Override
    public void addChannel(Channel channel) {
        showProtectDialog(channel);
    }

    /**
     * Any previous error dialog is dismissed first, so only one is ever on screen. Confirming
     * finishes the player activity on phones; tablets keep the main screen.
     */
    private void showNetworkErrorDialog() {
        if (errorDialog != null)
            errorDialog.dismiss();
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity);
        errorBuilder.setTitle(presenter.getLocalizedArrayItem(activity, "text_error"));
        errorBuilder.setMessage(presenter.getLocalizedArrayItem(activity, "message_network_error"));
        errorBuilder.setPositiveButton(presenter.getLocalizedArrayItem(activity, "btn_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!presenter.isTablet)
                    activity.finish();
                dialog.dismiss();
            }
        });
        errorDialog = errorBuilder.create();
        errorDialog.show();
    }

    /**
     * Dialog when trying to start a channel with parental password set. Requests the password.
     * @param channel The locked channel
     */
    private void showProtectDialog(final Channel channel) {

        // Only one password prompt is kept; a new request replaces the old one.
        if (protectDialog != null) {
            protectDialog.dismiss();
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.dialog_protected, null);
        final EditText codeEdit = (EditText) view.findViewById(R.id.tv_protect_code);
        final CheckBox storeCheck = (CheckBox) view.findViewById(R.id.chbox_store_pass);

        storeCheck.setText(presenter.getLocalizedArrayItem(getContext(), "check_store_password"));
        AlertDialog.Builder codeInputDialog = new AlertDialog.Builder(activity);
        codeInputDialog.setView(view);
        codeInputDialog.setTitle(presenter.getLocalizedArrayItem(activity, "dialog_protected_header"));
        // Null listeners here, replaced in onShow, keep AlertDialog from closing the prompt on a
        // press; it stays open until setCurrent dismisses it after the URL request succeeds.
        codeInputDialog.setPositiveButton(presenter.getLocalizedArrayItem(activity, "btn_ok"), null);
        codeInputDialog.setNegativeButton(presenter.getLocalizedArrayItem(activity, "btn_cancel"), null);

        protectDialog = codeInputDialog.create();
        // On phones the player has nothing to show without this channel, so cancelling closes the
        // activity; tablets keep their list visible.
        protectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!presenter.isTablet) {
                    activity.finish();
                }
            }
        });

        protectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                final AlertDialog alertDialog = (AlertDialog) dialog;
                final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface = dialog;
                        String password = codeEdit.getText().toString();
                        // An empty field counts as no password, and the press then does nothing.
                        if (password.isEmpty()) password = null;
                        if (password != null && channel != null) {
                            // The store-password choice travels on the channel as its selected
                            // flag; the password itself goes in its password field for the
                            // presenter's request.
                            if (storeCheck.isChecked())
                                channel.setSelected(true);
                            channel.setPassword(password);
                            presenter.requestChannelUrl(channel);
                        }
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (!presenter.isTablet) {
                            activity.finish();
                        }
                    }
                });
            }
        });

        protectDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Every button needs a player, so presses before the first initPlayer are ignored.
        if (mediaPlayer == null) return;
        switch (v.getId()) {
            case R.id.ffwd:
                // The seek bar holds milliseconds, so these presses jump 30 s forward or back from
                // the bar's position, not from the player's clock.
                mediaPlayer.setTime(seekBar.getProgress() + 30000);
                break;
            case R.id.rew:
                mediaPlayer.setTime(seekBar.getProgress() - 30000);
                break;
            case R.id.btn_pause:
                // Play is pressed: the player is stopped, paused or not yet playing.
                if (userPaused || !mediaPlayer.isPlaying()) {
                    // Live streams are stopped, not paused, so resuming asks the presenter for a
                    // new URL. A starred channel resumes at the scrubbed point: with start time
                    // 1000 and progress 90000 ms the start text becomes "1090".
                    if (!isVod) {
                        if (currentChannel.getStreamUrl().isEmpty()) return;
                        if (currentChannel.isStarred())
                            currentChannel.setStartTimeText(String.valueOf(currentChannel.getStartTime() + seekBar.getProgress() / 1000));
                        presenter.requestChannelUrl(currentChannel);
                        seekPending = true;
                        loadingBar.setVisibility(View.VISIBLE);
                        return;
                    } else if (isVod && resumeVod) {
                        // After onPause(), the VOD player is rebuilt from the saved URL and jumps to the
                        // position still shown on the seek bar.
                        if (vodInfo == null || vodInfo.url.isEmpty()) return;
                        playUrl(vodInfo.url);
                        startPlayback();
                        mediaPlayer.setTime(seekBar.getProgress());
                        resumeVod = false;
                        return;
                    }
                    startPlayback();
                } else {
                    // Pause is pressed: live TV stops the stream and the starred counter, while
                    // VOD pauses so it can resume in place.
                    loadingBar.setVisibility(View.GONE);
                    if (!isVod) {
                        if (currentChannel.isStarred())
                            progressTimer.cancel();
                        stopPlayback();
                    } else {
                        pausePlayback();
                    }
                }
                // A VOD that reached its end is rebuilt from its URL, so the next play starts from
                // the beginning.
                if (this.vodEnded && isVod) {
                    initPlayer(this.vodInfo.url);
                }
                break;
            case R.id.fullscreen_button:
                // On tablets the host fragment resizes its player container; both layouts then
                // flip the icon and the immersive flags.
                if (presenter.isTablet) {
                    if (isVod)
                        FragmentVod.getInstance().toggleFullscreen();
                    else
                        FragmentChannels.getInstance().toggleFullscreen();
                }
                if (fullscreen) {
                    fullscreen = false;
                    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } else {
                    fullscreen = true;
                    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
                    decorView.setSystemUiVisibility(uiVisibilityFlags);
                }
        }
    }

    private void pausePlayback() {
        if (mediaPlayer == null) return;
        this.userPaused = true;
        mediaPlayer.pause();
    }

    private void stopPlayback() {
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
    }

    private void startPlayback() {
        if (mediaPlayer == null) return;
        this.userPaused = false;
        mediaPlayer.play();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Gestures take priority; the manual swipe check below runs only when the detector did not
        // consume the event.
        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event))
                return true;
        }
        // Swiping only applies to live, non-starred TV. onScroll has already moved the container
        // horizontally, and on finger-up the net scroll decides the outcome. With a 1080 px
        // container the threshold is 270 px: a scroll of 300 goes to the next channel, -300 to the
        // previous one, and anything between springs back.
        if (!currentChannel.isStarred() && !isVod) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int swipeThreshold = videoContainer.getWidth() / 4;
                float offset = videoContainer.getScrollX();
                if (offset > swipeThreshold) {
                    switchChannel(true);
                } else if (offset < -swipeThreshold) {
                    switchChannel(false);
                } else {
                    videoContainer.setScrollX(0);
                }
                videoContainer.setScrollX(0);
            }
            return true;
        }
        // The container consumes every touch so that the gesture detector keeps receiving the
        // whole sequence.
        return true;
    }

    private void switchChannel(boolean forward) {
        loadingBar.setVisibility(View.VISIBLE);
        // The spinner is shown before the null check, so it stays up if the channel has no
        // children.
        if (currentChannel.getChildren() == null) return;

        // Finds the current channel by cid and requests its neighbour, wrapping at both ends as
        // updateEpgLogos does. The new channel arrives later through setCurrent.
        for (int i = 0; i < channelList.size(); i++) {
            String currentCid = currentChannel.getCid();
            if (channelList.get(i).getCid().equals(currentCid)) {
                if (forward) {
                    int next = i + 1;
                    if (next == channelList.size()) next = 0;
                    presenter.requestChannelUrl(prepareChannel(channelList.get(next)));
                    return;
                } else {
                    int prev = i - 1;
                    if (prev == -1) prev = channelList.size() - 1;
                    presenter.requestChannelUrl(prepareChannel(channelList.get(prev)));
                    return;
                }
            }
        }
    }

    /**
     * Stops the current stream before the neighbour's URL is requested, so the old channel stops
     * while the new one is resolved.
     */
    private Channel prepareChannel(Channel channel) {
        stopPlayback();
        return channel;
    }

    public void releasePlayer() {
        // A live counter restarts with each stream; a starred channel keeps its position for the
        // next player.
        if (!currentChannel.isStarred()) {
            elapsedSeconds = 1;
        }
        if (libVlc == null) return;
        if (mediaPlayer == null) return;
        stopPlayback();
        // Views are detached before LibVLC is released so that the video output no longer draws
        // into the surface.
        mediaPlayer.getVLCVout().detachViews();
        surfaceHolder = null;
        mediaPlayer.release();
        mediaPlayer = null;
        libVlc.release();
        libVlc = null;
    }

    /**
     * Registers again the presenter listener that onPause() cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (playerType.equals("tv"))
            presenter.setChannelChangeListener(this);
        if (playerType.equals("vod"))
            presenter.setVodUrlListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Acts only when isVisibleToUser is true: the listeners come back as after onPause(). For VOD, the
        // video output is re-bound to surfaceView. The controls reappear with no auto-hide.
        if (isVisibleToUser) {
            onResume();
            surfaceView.invalidate();
            if (libVlc == null || mediaPlayer == null)
                return;
            if (playerType.equals("vod")) {
                final IVLCVout vlcVout = mediaPlayer.getVLCVout();
                if (vlcVout.areViewsAttached()) {
                    vlcVout.detachViews();
                }
                vlcVout.setVideoView(surfaceView);
                vlcVout.attachViews(this);
            }
            showControls(0);
        }
    }

    private void initPlayer(String url) {

        // Always tears down the previous player first, so each call leaves exactly one live
        // LibVLC.
        releasePlayer();
        try {
            // These options select OpenSL ES for audio output and enable time stretching for
            // audio.
            ArrayList<String> libVlcOptions = new ArrayList<String>();
            libVlcOptions.add("--aout=opensles");
            libVlcOptions.add("--audio-time-stretch");
            libVlc = new LibVLC(activity, libVlcOptions);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(this);
            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(surfaceView);
            vlcVout.attachViews(this);

            // One listener is created and reused for the fragment's lifetime. It re-applies the
            // current sizing after any change to the container's bounds.
            if (layoutChangeListener == null) {
                layoutChangeListener = new View.OnLayoutChangeListener() {
                    private final Runnable layoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (presenter.isTablet)
                                setVideoLayout(videoWidth, videoHeight);
                            else
                                updateVideoSize();
                        }
                    };
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removing before posting means several layout passes in one frame trigger
                        // only one resize.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            handler.removeCallbacks(layoutRunnable);
                            handler.post(layoutRunnable);
                        }
                    }
                };
            }
            videoContainer.addOnLayoutChangeListener(layoutChangeListener);

        } catch (Exception e) {
            // If creating the player fails, the user sees a toast and the activity finishes.
            e.printStackTrace();
            Toast.makeText(activity, "ObjectError creating player!", Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        playUrl(url);
    }

    private void playUrl(String url) {
        // A null URL means build only; the caller then waits for a real URL.
        if (url == null) {
            return;
        }
        surfaceView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        if (mediaPlayer.isPlaying()) {
            stopPlayback();
        }
        Uri uri = Uri.parse(url.split(" ")[0]);
        Media m = new Media(libVlc, uri);

        mediaPlayer.setMedia(m);
        // The presenter's buffer size becomes libVLC's network-caching option for this media.
        m.addOption(":network-caching=" + (presenter.getBufferSize()));
        // The player holds its own reference to the media.
        m.release();
        // A user pause survives a stream change: the new media loads but stays stopped until play
        // is pressed.
        if (!userPaused)
            startPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        // libVLC reports the decoded and visible size once it is known. Tablets keep their
        // container size; phones store the video size and recompute the surface.
        if (presenter.isTablet)
            setVideoLayout(videoWidth, videoHeight);
        else {
            videoWidth = width;
            videoHeight = height;
            updateVideoSize();
        }
    }

    private void updateVideoSize() {
        if (activity == null) return;
        // Phones size the video to the whole window. With zero width or height there is nothing to
        // fit yet, so the method waits for a later layout.
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        if (screenWidth * screenHeight == 0) {
            System.out.println("Invalid surface size");
            return;
        }
        // libVLC must know the window size so that its own aspect handling, used when the video
        // size is unknown, fits this window.
        mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Video size still unknown: the surface fills the screen and libVLC does the scaling.
        // fullscreenLayout is twice the screen width, shifted left by half a screen, while the
        // controls and toolbar shift right by the same amount. At 1080 px that is 2160 px wide at
        // -540, with +540 for the controls.
        if (videoWidth * videoHeight == 0) {

            lp.width = lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams lpp = videoContainer.getLayoutParams();
            lpp.width = lpp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(lpp);
            applyAspectRatio(screenWidth, screenHeight);
            ViewGroup.LayoutParams lpl = surfaceView.getLayoutParams();
            lpl.width = screenWidth;
            lpl.height = screenHeight;
            surfaceView.setLayoutParams(lpl);
            ViewGroup.LayoutParams lpay = fullscreenLayout.getLayoutParams();
            lpay.width = screenWidth * 2;
            fullscreenLayout.setLayoutParams(lpay);
            ViewGroup.LayoutParams lpcl = controlsLayout.getLayoutParams();
            lpcl.width = screenWidth;
            controlsLayout.setLayoutParams(lpcl);
            if (!presenter.isTablet) {
                ViewGroup.LayoutParams lpt = toolbar.getLayoutParams();
                lpt.width = screenWidth;
                toolbar.setLayoutParams(lpt);
                toolbar.setTranslationX(screenWidth / 2);
            }
            controlsLayout.setTranslationX(screenWidth / 2);
            fullscreenLayout.setTranslationX(-screenWidth / 2);
            return;
        } else {
            // Once the view layout sizes the video, libVLC's own scaling is switched off so the
            // two do not both apply.
            if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                /* We handle the placement of the video using Android View LayoutParams */
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
            }
        }

        // The window's sides are swapped when they disagree with the configured orientation, so dw
        // and dh always match portrait or landscape.
        double dw = screenWidth, dh = screenHeight;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            dw = screenHeight;
            dh = screenWidth;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal numerator and denominator means square pixels. Otherwise the width is stretched by
        // the ratio: 720x576 with 16:15 gives vw 768 and ar 1.333.
        if (sarDen == sarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = visibleWidth;
            ar = visibleWidth / (double) visibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = visibleWidth * (double) sarNum / sarDen;
            ar = vw / visibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // Mode 0 fits inside the window and mode 1 fills it by cropping. Modes 3 and 4 force 16:9
        // and 4:3, and mode 5 uses the video's own visible size. In a 1080x1920 portrait window
        // with ar 1.778 under mode 0, dar 0.5625 is below ar, so dh becomes 607.5.
        switch (aspectMode) {
            case 1:
                if (dar >= ar) dh = dw / ar; /* horizontal */
                else dw = dh * ar; /* vertical */
                break;
            case 0:
                if (dar < ar) dh = dw / ar; /* horizontal */
                else dw = dh * ar; /* vertical */
                break;
            case 3:
                if (dar < 16 / 9.) dh = dw / (16 / 9.); /* horizontal */
                else dw = dh * (16 / 9.); /* vertical */
                break;
            case 4:
                if (dar < 4 / 3.) dh = dw / (4 / 3.); /* horizontal */
                else dw = dh * (4 / 3.); /* vertical */
                break;
            case 5:
                dh = visibleHeight;
                dw = vw;
                break;
            default:
                break;
        }

        // set video size
        lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
        // Scaling by the full-to-visible ratio leaves room for coded padding. With a 1920x1088
        // frame and 1080 visible rows, 607.5 grows to ceil(612.0), so 612.
        lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();

        // The fullscreen layout takes the floored display size of the visible picture, not the
        // padded surface size.
        ViewGroup.LayoutParams lafs = fullscreenLayout.getLayoutParams();
        lafs.width = (int) Math.floor(dw);
        lafs.height = (int) Math.floor(dh);
        fullscreenLayout.setLayoutParams(lafs);
    }

    public void setVideoLayout(int screenWidth, int screenHeight) {
        // The size is stored so that the layout-change runnable and onNewVideoLayout can re-apply
        // it on tablets.
        videoWidth = screenWidth;
        videoHeight = screenHeight;

        IpTvPresenter.logDebug(playerType + ": newlayout: " + screenWidth + ": " + screenHeight);

        // Before the first initPlayer there is no player to tell, so only the views are resized.
        if (mediaPlayer != null) {
            mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
            applyAspectRatio(screenWidth, screenHeight);
        }

        ViewGroup.LayoutParams containerParams = videoContainer.getLayoutParams();
        containerParams.width = screenWidth;
        containerParams.height = screenHeight;

        // We handle the placement of the video using Android View LayoutParams
        containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The container fills its parent while the surface below gets the exact size requested.
        containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoContainer.setLayoutParams(containerParams);

        ViewGroup.LayoutParams lpl = surfaceView.getLayoutParams();
        lpl.width = screenWidth;
        lpl.height = screenHeight;
        surfaceView.setLayoutParams(lpl);

        // The same double-width layout and equal, opposite translations as in updateVideoSize,
        // with the tablet info bar shifted along with the controls.
        ViewGroup.LayoutParams lpafs = fullscreenLayout.getLayoutParams();
        lpafs.width = screenWidth * 2;
        fullscreenLayout.setLayoutParams(lpafs);

        ViewGroup.LayoutParams lpcl = controlsLayout.getLayoutParams();
        lpcl.width = screenWidth;

        controlsLayout.setLayoutParams(lpcl);

        ViewGroup.LayoutParams infoBarParams = infoBar.getLayoutParams();
        infoBarParams.width = screenWidth;
        infoBar.setLayoutParams(infoBarParams);

        controlsLayout.setTranslationX(screenWidth / 2);
        infoBar.setTranslationX(screenWidth / 2);
        fullscreenLayout.setTranslationX(-screenWidth / 2);
    }

    private void applyAspectRatio(int screenWidth, int screenHeight) {
        // Tells libVLC how to scale inside the surface when the views themselves do not set the
        // video size.
        switch (aspectMode) {
            case 0:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
            case 2:
                final Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();

                // Without a current video track there are no dimensions yet, and the settings are
                // left unchanged.
                if (vtrack == null)
                    return;

                // Tracks rotated by 90 degrees swap width and height before any ratio is computed.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;

                if (aspectMode == 1) {
                    int videoWidth = vtrack.width;
                    int videoHeight = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = swap;
                    }
                    // Non-square pixels widen the frame first: 720 wide at 16:15 becomes 768.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;

                    // Mode 1 scales the video to cover the window. For a 1920x1080 window (1.778)
                    // and a 1440x1080 video (1.333), sw/sh >= v, so the scale is 1920/1440, about
                    // 1.333, and the top and bottom are cropped.
                    float v = (float) videoWidth / videoHeight;
                    float sw = screenWidth;
                    float sh = screenHeight;

                    if (sw / sh >= v)
                        mediaPlayer.setScale(sw / videoWidth);
                    else
                        mediaPlayer.setScale(sh / videoHeight);
                    mediaPlayer.setAspectRatio(null);

                } else {
                    // Mode 2 stretches the picture to the window's ratio, written as "W:H", or
                    // "H:W" for rotated tracks.
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + screenWidth + ":" + screenHeight
                            : "" + screenHeight + ":" + screenWidth);
                }
                break;
            case 3:
                //16:9
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                //4:3
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            // Mode 5 draws at the video's native scale of 1.
            case 5:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For live TV a user drag past the program's end snaps back to the current counter
        // position instead.
        if (!isVod) {
            if (fromUser) {
                if (seekBar.getProgress() >= currentChannel.getDuration()) {
                    this.seekBar.setProgress(elapsedSeconds * 1000);
                    return;
                }
            }
            // A starred program that runs to its end stops the counter, asks the presenter for the
            // next program's info, and resets the bar, label and counter to the start.
            if (seekBar.getProgress() >= currentChannel.getDuration() && currentChannel.isStarred()) {
                progressTimer.cancel();
                presenter.requestPlayerInfo(currentChannel);
                this.seekBar.setProgress(0);
                this.timeStartText.setText(formatTime(0));
                elapsedSeconds = 1;
            }
        }
        // Only user drags update the label live; the timer and player events handle all other
        // changes.
        if (!fromUser) return;
        this.timeStartText.setText(formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A one-hour timeout keeps the controls up for as long as the drag can last, and the
        // seeking flag stops player events from moving the bar underneath the finger.
        showControls(3600000);
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        showControls(5000);
        seeking = false;
        // VOD seeks the player directly in milliseconds. A starred channel instead requests a new
        // URL keyed to the chosen second: progress 600000 sets the counter to 600 and the time key
        // to start time plus 600.
        if (isVod) {
            mediaPlayer.setTime(seekBar.getProgress());
        } else {
            if (currentChannel.isStarred()) {
                if (seekBar.getProgress() < currentChannel.getDuration())
                    elapsedSeconds = seekBar.getProgress() / 1000;
                currentChannel.setTimeKey(currentChannel.getStartTime() + seekBar.getProgress() / 1000);
                presenter.requestChannelUrl(currentChannel);
                seekPending = true;
            }
        }
    }

    /**
     * Both injection hooks must run before onViewCreated, which uses activity and presenter
     * straight away.
     */
    @Override
    protected void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The ratio and fullscreen items are consumed without any action. Home releases the player
     * before going back so that no audio outlives the screen. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Aspect ratio setting:
            case R.id.player_vod_ratio:
                return true;
            // Fullscreen
            case R.id.player_vod_fullcreen:
                return true;
            case android.R.id.home:
                releasePlayer();
                activity.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fullscreen item is shown only on tablets.
        inflater.inflate(R.menu.menu_player, menu);
        if (presenter.isTablet)
            menu.findItem(R.id.player_vod_fullcreen).setVisible(true);
    }


    public void handlePlayerEvent(MediaPlayer.Event event) {
        // Every branch updates views, so events must be handled on the UI thread.
        switch (event.type) {
            // Paused falls through into Stopped, so a pause sets the play icon and clears
            // keep-screen-on twice. The NullPointerException is caught for when the activity's
            // window is already gone.
            case MediaPlayer.Event.Paused:
                pauseButton.setImageResource(android.R.drawable.ic_media_play);
                try {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // fall through
            case MediaPlayer.Event.Stopped:
                pauseButton.setImageResource(android.R.drawable.ic_media_play);
                try {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            // While buffering, the starred counter stops so the displayed position does not run
            // ahead of frozen video. At 100 percent the timer restarts and the spinner hides;
            // elapsedSeconds is not reset, so counting carries on.
            case MediaPlayer.Event.Buffering:
                if (!isVod) {
                    if (currentChannel.isStarred()) {
                        progressTimer.cancel();
                    }
                }
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.setProgress((int) event.getBuffering());
                if (event.getBuffering() == 100f) {
                    if (currentChannel.isStarred()) {
                        progressTimer.start();
                    }
                    loadingBar.setVisibility(View.GONE);
                }
                break;
            // Playing keeps the screen on and clears the end flag. It also sizes the bar: the
            // media length for VOD, or the program duration for live TV.
            case MediaPlayer.Event.Playing:
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                vodEnded = false;
                logoScreen.setVisibility(View.GONE);
                pauseButton.setImageResource(android.R.drawable.ic_media_pause);
                if (isVod) {
                    seekBar.setMax((int) mediaPlayer.getLength());
                } else {
                    seekBar.setMax(currentChannel.getDuration());
                    channelLogo.setVisibility(View.GONE);
                }
                break;
            // The seek bar follows the player clock for VOD, the one-second counter for starred
            // channels, and the channel's own elapsed time for live TV.
            case MediaPlayer.Event.PositionChanged:
                if (seeking)
                    break;
                if (isVod) {
                    seekBar.setProgress((int) mediaPlayer.getTime());
                } else {
                    if (currentChannel.isStarred()) {
                        seekBar.setProgress(elapsedSeconds * 1000);
                    } else {
                        seekBar.setProgress(currentChannel.getElapsedTime());
                    }
                }
                break;
            case MediaPlayer.Event.TimeChanged:
                if (seeking)
                    break;
                if (isVod) {
                    timeStartText.setText(formatTime((int) mediaPlayer.getTime()));
                    timeEndText.setText(formatTime((int) mediaPlayer.getLength()));
                } else {
                    // For starred channels the progress timer owns both labels, so player time
                    // events are ignored.
                    if (currentChannel.isStarred())
                        break;
                    timeStartText.setText(formatTime(currentChannel.getElapsedTime()));
                    timeEndText.setText(formatTime(currentChannel.getDuration()));
                }
                break;
            // A finished VOD keeps its controls up with no timeout so that play can restart it.
            case MediaPlayer.Event.EndReached:
                if (isVod) {
                    vodEnded = true;
                    surfaceView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    showControls(0);
                }
                break;
            default:
                break;
        }
    }

    private String formatTime(int millis) {
        // Integer division splits milliseconds: 3725000 gives 1 h 2 min 5 s, shown as "1:02:05";
        // 75000 gives "01:15". Hours appear only when non-zero.
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        // The shared Formatter appends to timeBuilder, so the builder is cleared before each call.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public void hideControls() {
        if (controlsVisible) {
            controlsVisible = false;
        }
        // Tablets hide the info bar and phones the toolbar, matching which of the two
        // onViewCreated made visible.
        if (presenter.isTablet) {
            if (infoBar != null)
                infoBar.setVisibility(View.GONE);
        }
        else {
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
        }
        if (controlsLayout != null)
            controlsLayout.setVisibility(View.GONE);
        for (View v : hiddenViews)
            v.setVisibility(View.GONE);
        hiddenViews.clear();
        // In fullscreen, hiding the controls also hides the system bars again.
        if (fullscreen)
            decorView.setSystemUiVisibility(uiVisibilityFlags);
    }

    public void showControls(int timeout) {
        if (!controlsVisible) {
            controlsVisible = true;
        }
        if (presenter.isTablet) {
            if (infoBar != null)
                infoBar.setVisibility(View.VISIBLE);
        }
        else {
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);
        }
        if (controlsLayout != null)
            controlsLayout.setVisibility(View.VISIBLE);
        // A timeout of 0 keeps the controls up until the next hide. Otherwise any pending hide is
        // cancelled and rescheduled, so 5000 hides them 5 s after the latest call.
        if (timeout != 0) {
            controlsLayout.removeCallbacks(hideControlsTask);
            controlsLayout.postDelayed(hideControlsTask, timeout);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap toggles the controls; when they come back they hide again
            // after 5 s.
            if (controlsVisible)
                hideControls();
            else
                showControls(5000);

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (currentChannel == null) {
                return false;
            }
            if (mediaPlayer == null) {
                return false;
            }
            // Starred channels and VOD consume scrolls without moving the container, so only live
            // TV can be swiped.
            if (currentChannel.isStarred() || isVod) {
                return true;
            }
            // The top bar is the info bar on tablets and the toolbar on phones; one of them must
            // exist here.
            View statusView = null;
            if (presenter.isTablet) {
                if (infoBar != null)
                    statusView = infoBar;
            }
            else {
                if (toolbar != null)
                    statusView = toolbar;
            }
            int topBound = statusView.getHeight();
            int bottomBound = videoContainer.getHeight() - statusView.getHeight();
            // While the bars are showing, only drags that start below the top bar and above the
            // matching bottom band move the video. With a 150 px bar in a 1080 px container that
            // band is 150 to 930 px. Hidden bars allow drags anywhere.
            if (statusView.getVisibility() == View.VISIBLE) {
                if (e1.getY() > topBound && e1.getY() < bottomBound) {
                    videoContainer.scrollBy((int) distanceX, 0);
                }
            } else {
                videoContainer.scrollBy((int) distanceX, 0);
            }
            return true;
        }
    }
}
