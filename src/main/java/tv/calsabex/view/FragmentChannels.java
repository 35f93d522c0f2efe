/*
 * Shows the channel list as an expandable list of channel groups, and on tablets also hosts an
 * embedded video player, an EPG pane and a program-details panel. Channel data arrives through
 * onChannelsLoaded, which builds the adapter or refreshes it. On tablets it then opens the EPG for
 * the remembered channel or for the first channel. A repeating CountDownTimer re-requests the list
 * through the presenter; it is created on resume or when the page becomes visible, and cancelled
 * on pause or when hidden. Tablet pane and player sizes come from updateScreenSize's cached
 * display metrics, applied by the portrait and landscape layout methods and by toggleFullscreen.
 */
package tv.calsabex.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

import calsabex.tv.R;
import tv.calsabex.Channel;
import tv.calsabex.ChannelAdapter;
import tv.calsabex.ChannelGroup;
import tv.calsabex.MainActivity;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.BaseFragment;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.activity.PhonePlayerActivity;
import tv.calsabex.view.fragment.FragmentPlayer;

@SuppressWarnings("FieldCanBeLocal")
public class FragmentChannels extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		View.OnTouchListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
		SearchView.OnQueryTextListener, ChannelsCallback {

	/**
	 * Assigned in onViewCreated, so getInstance returns null until a view has been created; the
	 * EPG radio-button handlers in the menu reach epgLayout through it.
	 */
	private static FragmentChannels instance = null;
	public IpTvPresenter presenter;
	public ExpandableListView epgListView;
	public ChannelAdapter adapter;
	public Timer timer;
	/**
	 * Changed only by toggleFullscreen; both layout methods and onConfigurationChanged read it to
	 * choose between pane-sized and screen-sized player dimensions.
	 */
	public boolean isFullscreen = false;
	public int selectedIndex = 0;
	/**
	 * These size fields are filled by updateScreenSize with integer division, so a 1280 px wide
	 * display gives half 640, third 426 and quarter 320.
	 */
	int halfScreenWidth;
	int thirdScreenWidth;
	int quarterScreenWidth;
	int screenWidth;
	int screenHeight;
	int halfScreenHeight;
	int thirdScreenHeight;
	int quarterScreenHeight;
	/**
	 * Twice the theme's actionBarSize in pixels, or 0 when the attribute does not resolve; for
	 * example 56 dp at density 2.0 gives 112, stored as 224.
	 */
	int actionBarHeight;
	public GestureDetector gestureDetector;
	public RadioButton onAirButton;
	public RadioButton onArcButton;
	public FragmentPlayer playerFragment;
	//tablet layout
	public LinearLayout rootLayout;
	public LinearLayout listGroupLayout;
	public SwipeRefreshLayout swipeRefresh;
	public LinearLayout epgLayout;
	public LinearLayout infoLayout;
	public LinearLayout programsInfoLayout;
	public FrameLayout playerContainer;
	public LinearLayout playerLayout;
	public FragmentEpg epgFragment;
	public FragmentTransaction fragmentTransaction;
	FragmentManager fragmentManager;
	public ProgressBar progressBar;
	public CountDownTimer channelUpdateTimer;
	/**
	 * Set true by ScrollListener whenever a vertical drag scrolls the list.
	 */
	boolean hasScrolled = false;
	public int pendingX = 0;
	public int pendingY = 0;
	private BaseActivity activity;
	private View rootView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView channelNameView;
	private TextView timeView;
	private ImageView iconView;
	private boolean isDataLoaded = false;
	private boolean isPanelShown = false;
	private CoordinatorLayout coordinatorLayout;
	public static FragmentChannels.ChannelCallback callback;
	/**
	 * Must be assigned before the first onChannelsLoaded call, which invokes it without a null
	 * check when it creates the adapter.
	 */
	public static FragmentChannels.AdapterReadyListener adapterReadyListener;

	/**
	 * Reads the flag from the presenter singleton rather than from the presenter field.
	 */
	private boolean isLargeLayout() {
		return IpTvPresenter.getInstance().isTablet;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Clearing the parental password on each expand means onChildClick attaches a null
		// password unless one is stored again before the child is tapped.
		IpTvPresenter.getInstance().setParentPassword(null);
		// Without an API token no reload is requested and the list keeps its current data.
		if (presenter.getApiToken() != null)
			presenter.sendRequest(ApiMethod.getChannelList, null);
	}

	@Override
	protected void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void setPresenter(IpTvPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On tablets the layout methods below call updateScreenSize again, so the cached sizes
		// match the new orientation before the player is resized.
		updateScreenSize();
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		if (isLargeLayout()) {
			if (isPortrait())
				applyPortraitLayout();
			else
				applyLandscapeLayout();
			// Phones stop after the screen size update; tablets without a player stop once the
			// panes are rearranged.
			if (playerFragment == null) return;
			// Fullscreen fills the display; otherwise portrait gives two-thirds width by half
			// height minus actionBarHeight (800x1280 with 224 gives 532x416) and landscape gives
			// half of each side (1280x800 gives 640x400).
			if (isFullscreen) {
				playerFragment.setVideoLayout(size.x, size.y);
			}
			else {
				if (isPortrait())
					playerFragment.setVideoLayout((screenWidth / 3) * 2, (screenHeight / 2) - actionBarHeight);
				else {

					playerFragment.setVideoLayout((screenWidth / 2), (screenHeight / 2));
				}
			}
		}
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
	}

	public static FragmentChannels getInstance() {
		return instance;
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is stopped right away and does not wait for the response to this
		// request.
		if (presenter.getApiToken() != null)
			presenter.sendRequest(ApiMethod.getChannelList, null);
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Used as the page-visibility signal: becoming visible restarts the refresh timer only if the
	 * fragment is already resumed, and becoming hidden pauses the embedded player and stops the
	 * timer.
	 */
	@Override
	public void setUserVisibleHint(final boolean visible) {
		if (visible) {
			if (isLargeLayout() && playerFragment != null)
				playerFragment.setUserVisibleHint(visible);
			if (createUpdateTimer() && isResumed())
				channelUpdateTimer.start();
		} else {
			if (isLargeLayout() && playerFragment != null)
				playerFragment.onPause();
			if (channelUpdateTimer != null) {
				channelUpdateTimer.cancel();
				presenter.logDebug("channelUpdateTimer.cancel");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving fullscreen here restores the toolbar, the tab bar and pager swiping before the
		// page goes to the background.
		if (isLargeLayout() && playerFragment != null && isFullscreen)
			toggleFullscreen();
		if (channelUpdateTimer != null) {
			channelUpdateTimer.cancel();
			presenter.logDebug("channelUpdateTimer.cancel");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each call builds a fresh timer and starts it; createUpdateTimer cancels the earlier one.
		if (createUpdateTimer()) {
			channelUpdateTimer.start();
			presenter.logDebug("channelUpdateTimer.start");
		}
		// Resets the embedded player's type on every resume to the same value initLargeViews gives
		// it.
		if (playerFragment != null)
			playerFragment.playerType = "tv";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Needs activity to be set through setActivity first, because updateScreenSize reads its
		// theme and window manager.
		updateScreenSize();
		// The inflated hierarchy is cached, so a recreated view reuses it and initLargeViews runs
		// only once per fragment instance.
		if (rootView == null) {
			// Inflate the layout for this fragment
			if (isLargeLayout()) {
				rootView = inflater.inflate(
						R.layout.fragment_programs_large,
						container, false);
				initLargeViews();
			} else
				rootView = inflater.inflate(R.layout.fragment_programs, container, false);

		}
		return rootView;
	}

	/**
	 * Binds the tablet panes and commits two fragment transactions, one adding a new player and
	 * one replacing the EPG pane. Both commits run asynchronously, so onChannelsLoaded flushes
	 * them before it uses the EPG fragment. swipeRefresh is not bound here; the layout methods get
	 * it from onViewCreated.
	 */
	private void initLargeViews() {
		coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.main_coordinator_layout);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout_large_port);
		listGroupLayout = (LinearLayout) rootView.findViewById(R.id.list_group_layout_large_port);
		epgLayout = (LinearLayout) rootView.findViewById(R.id.epg_list_layout_large_port);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.info_video_layout_large_port);
		playerLayout = (LinearLayout) rootView.findViewById(R.id.player_layout_large_port);
		programsInfoLayout = (LinearLayout) rootView.findViewById(R.id.programs_info_layout);
		descriptionView = (TextView) rootView.findViewById(R.id.programs_info_layout_ch_desc);
		channelNameView = (TextView) rootView.findViewById(R.id.programs_info_layout_ch_name);
		timeView = (TextView) rootView.findViewById(R.id.programs_info_layout_ch_time);
		titleView = (TextView) rootView.findViewById(R.id.programs_info_layout_ch_title);
		iconView = (ImageView) rootView.findViewById(R.id.programs_info_layout_ch_icon);
		playerContainer = (FrameLayout) rootView.findViewById(R.id.vlc_player_container);
		playerFragment = new FragmentPlayer();
		playerFragment.playerType = "tv";
		getFragmentManager().beginTransaction()
				.add(R.id.vlc_player_container, playerFragment)
				.commit();
		epgFragment = new FragmentEpg();
		getFragmentManager().beginTransaction()
				.replace(R.id.epg_container, epgFragment)
				.commit();
		// The EPG pane is visible when isHideChannelsEpg returns true, the same state the archive
		// radio button sets in the options menu.
		if (IpTvPresenter.getInstance().isHideChannelsEpg())
			epgLayout.setVisibility(View.VISIBLE);
		else
			epgLayout.setVisibility(View.GONE);
	}

	/**
	 * Switches the embedded player between fullscreen and its pane size, and hides or restores the
	 * toolbar, the tab bar and pager swiping. Entering fullscreen sizes the window to the display
	 * when a permanent menu key exists, and to MATCH_PARENT otherwise.
	 */
	public void toggleFullscreen() {
		Window window = activity.getWindow();
		if (!isFullscreen) {
			isFullscreen = true;
			MainActivity.getInstance().viewPager.setSwipeEnabled(false);
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			MainActivity.getInstance().toolbar.setVisibility(View.GONE);
			MainActivity.getInstance().tabLayout.setVisibility(View.GONE);
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playerContainer.getLayoutParams();
			params.height = CoordinatorLayout.LayoutParams.MATCH_PARENT;
			params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
			params.setMargins(0, 0, 0, 0);
			playerContainer.setLayoutParams(params);

			if (hasMenuKey())
				window.setLayout(size.x, size.y);
			else
				window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Uses the sizes cached by the last updateScreenSize call, not the size just read from
			// the display.
			playerFragment.setVideoLayout(screenWidth, screenHeight);
		} else {
			isFullscreen = false;
			MainActivity.getInstance().viewPager.setSwipeEnabled(true);
			MainActivity.getInstance().toolbar.setVisibility(View.VISIBLE);
			MainActivity.getInstance().tabLayout.setVisibility(View.VISIBLE);
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playerContainer.getLayoutParams();
			// Portrait subtracts actionBarHeight plus the status bar height: with 800x1280, bar
			// 224 and status bar 48, the player gets 532x368. Landscape uses half of each side and
			// pins the player to the top.
			if (isPortrait()) {
				int barHeight = actionBarHeight;
				if (hasMenuKey())
					barHeight += getStatusBarHeight();
				params.width = (screenWidth / 3) * 2;
				params.height = (screenHeight / 2) - barHeight;
				params.gravity = Gravity.BOTTOM;
				playerFragment.setVideoLayout((screenWidth / 3) * 2, (screenHeight / 2) - barHeight);
			} else {
				params.width = screenWidth / 2;
				params.height = screenHeight / 2;
				params.gravity = Gravity.TOP;
				playerFragment.setVideoLayout((screenWidth / 2), (screenHeight / 2));
			}
			playerContainer.setLayoutParams(params);
		}
	}

	/**
	 * Recomputes the cached sizes from the activity's default display; all pane and player sizes
	 * in this class derive from these fields.
	 */
	public void updateScreenSize() {
		actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		actionBarHeight = actionBarHeight * 2;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		halfScreenHeight = screenHeight / 2;
		thirdScreenHeight = screenHeight / 3;
		quarterScreenHeight = screenHeight / 4;
		halfScreenWidth = screenWidth / 2;
		thirdScreenWidth = screenWidth / 3;
		quarterScreenWidth = screenWidth / 4;
	}

	/**
	 * Returns 0 unless the device reports a permanent menu key. With one, it returns the
	 * platform's status_bar_height dimension if that resource exists.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		if (hasMenuKey()) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	/**
	 * Places the list and the info column side by side, each half the width; inside the list
	 * column the groups and the EPG share height 0.5/0.5. At 1280x800 with bar 224 and status bar
	 * 0, the list gets 640x576, the player 400 tall and the program info 176 tall.
	 */
	private void applyLandscapeLayout() {
		updateScreenSize();
		// Any failure, such as a view missing from the phone layout or swipeRefresh not yet bound,
		// is printed and the remaining steps are skipped.
		try {
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listGroupLayout.getLayoutParams();
			params.width = (halfScreenWidth);
			params.height = screenHeight - (actionBarHeight + getStatusBarHeight());
			listGroupLayout.setLayoutParams(params);

			LinearLayout.LayoutParams groupLayoutParams = (LinearLayout.LayoutParams) swipeRefresh.getLayoutParams();
			groupLayoutParams.weight = .5f;
			swipeRefresh.setLayoutParams(groupLayoutParams);

			LinearLayout.LayoutParams epgParams = (LinearLayout.LayoutParams) epgLayout.getLayoutParams();
			epgParams.weight = .5f;
			epgLayout.setLayoutParams(epgParams);

			infoLayout.setOrientation(LinearLayout.VERTICAL);
			params = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();
			params.width = (halfScreenWidth);
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			infoLayout.setLayoutParams(params);
			// Both children are detached and re-added because a view can have only one parent; the
			// order of the addView calls puts the player above the program info.
			infoLayout.removeAllViews();

			params = (LinearLayout.LayoutParams) programsInfoLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = (screenHeight - (screenHeight / 2)) - actionBarHeight - getStatusBarHeight();
			programsInfoLayout.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = (screenHeight / 2);

			playerLayout.setLayoutParams(params);

			infoLayout.addView(playerLayout);
			infoLayout.addView(programsInfoLayout);

			if (!isFullscreen) {
				CoordinatorLayout.LayoutParams cParams = (CoordinatorLayout.LayoutParams) playerContainer.getLayoutParams();
				// Changes the height and width to the specified *pixels*
				cParams.width = screenWidth / 2;
				cParams.height = screenHeight / 2;
				cParams.gravity = Gravity.TOP;
				playerContainer.setLayoutParams(cParams);
			}
			else {
				Window window = activity.getWindow();
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
				containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				// With a permanent menu key the container is made taller by the navigation and
				// status bar heights, so it covers the area those bars take.
				if (hasMenuKey()) {
					containerParams.height = size.y + getNavigationBarHeight() + getStatusBarHeight();
				}
				containerParams.width = size.x;
				playerContainer.setLayoutParams(containerParams);
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stacks the list above the info row: the list gets half the height, with groups and EPG
	 * weighted 0.6/0.4, and the row puts program info at one third and the player at two thirds of
	 * the width. At 800x1280 with bar 224 and status bar 0, the info row is 416 tall, with info
	 * 266 and player 532 wide.
	 */
	private void applyPortraitLayout() {
		updateScreenSize();
		try {
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listGroupLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = screenHeight / 2;
			listGroupLayout.setLayoutParams(params);

			LinearLayout.LayoutParams groupLayoutParams = (LinearLayout.LayoutParams) swipeRefresh.getLayoutParams();
			groupLayoutParams.weight = .6f;
			swipeRefresh.setLayoutParams(groupLayoutParams);

			LinearLayout.LayoutParams epgParams = (LinearLayout.LayoutParams) epgLayout.getLayoutParams();
			epgParams.weight = .4f;
			epgLayout.setLayoutParams(epgParams);

			infoLayout.setOrientation(LinearLayout.HORIZONTAL);
			params = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = (screenHeight / 2) - (actionBarHeight + getStatusBarHeight());
			infoLayout.setLayoutParams(params);
			infoLayout.removeAllViews();

			params = (LinearLayout.LayoutParams) programsInfoLayout.getLayoutParams();
			params.width = screenWidth / 3;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			programsInfoLayout.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();
			params.width = (screenWidth / 3) * 2;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			playerLayout.setLayoutParams(params);

			// Program info is added first, so it sits left of the player in the horizontal row.
			infoLayout.addView(programsInfoLayout);
			infoLayout.addView(playerLayout);
			if (!isFullscreen) {
				CoordinatorLayout.LayoutParams cParams = (CoordinatorLayout.LayoutParams) playerContainer.getLayoutParams();
				// Changes the height and width to the specified *pixels*
				cParams.width = (screenWidth / 3) * 2;
				cParams.height = (screenHeight / 2) - (actionBarHeight + getStatusBarHeight());
				cParams.gravity = Gravity.BOTTOM;
				playerContainer.setLayoutParams(cParams);
			}
			else {
				Window window = activity.getWindow();
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
				containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				if (hasMenuKey()) {
					containerParams.height = size.y + getNavigationBarHeight() + getStatusBarHeight();
				}
				containerParams.width = size.x;
				playerContainer.setLayoutParams(containerParams);
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike getStatusBarHeight, this does not depend on a menu key; it returns 0 only when the
	 * platform dimension is missing.
	 */
	public int getNavigationBarHeight() {
		Resources resources = getResources();
		int resourceId = resources.getIdentifier(
				"navigation_bar_height", "dimen", "android");
		return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	private boolean hasMenuKey() {
		// Both fullscreen sizing and the status bar height depend on whether the device has a
		// hardware menu key.
		return ViewConfiguration.get(getContext()).hasPermanentMenuKey();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// From here on getInstance returns this fragment.
		instance = this;
		epgListView = (ExpandableListView) view.findViewById(R.id.epgList);
		epgListView.setOnChildClickListener(this);
		epgListView.setOnGroupExpandListener(this);
		setHasOptionsMenu(true);

		epgListView.setOnGroupClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			epgListView.setNestedScrollingEnabled(true);
		// ScrollListener turns vertical drags seen by onTouch into list scrolling.
		gestureDetector = new GestureDetector(getContext(), new ScrollListener());

		progressBar = (ProgressBar) view.findViewById(R.id.progress_channels_list);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_channels);
		swipeRefresh.setColorSchemeResources(R.color.colorAccent);
		swipeRefresh.setOnRefreshListener(this);
		// Fails with ClassCastException if the hosting activity is not MainActivity.
		MainActivity mainActivity = (MainActivity) activity;
		MainActivity.channelsView = this;
		fragmentManager = getFragmentManager();
		fragmentTransaction = getFragmentManager().beginTransaction();
		// The tablet layout is applied here rather than in initLargeViews because it needs
		// swipeRefresh, which is bound a few lines above.
		if (isLargeLayout())
			if (isPortrait())
				applyPortraitLayout();
			else
				applyLandscapeLayout();
	}

	// Refreshes the channel list every 3 seconds while running
	public boolean createUpdateTimer() {
		presenter.logDebug("channelUpdateTimer created");
		if (channelUpdateTimer != null)
			channelUpdateTimer.cancel();
		// Long.MAX_VALUE as the duration means the timer in practice never finishes, so onFinish
		// has nothing to do; onTick fires every 3000 ms.
		channelUpdateTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Cancelling stops only later ticks: the rest of this tick still runs, and
				// refreshing resumes only when createUpdateTimer and start run again.
				if (!IpTvPresenter.isNetworkAvailable()) {
					this.cancel();
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				if (presenter.getApiToken() != null)
					presenter.sendRequest(ApiMethod.getChannelList, null);
			}

			@Override
			public void onFinish() {
			}
		};
		// Always returns true, so onResume() always starts the newly built timer.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes the event only when the detector handles it, for example a scroll; other
		// touches reach the list's default handling.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}

	private void refreshAdapter(ArrayList<ChannelGroup> groups, ArrayList<ArrayList<Channel>> channels) {
		// The existing adapter takes the new groups and channels, so the list keeps its adapter
		// instance across refreshes.
		adapter.setData(groups, channels);
		ArrayList<Object> programs = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			for (int j = 0; j < channels.get(i).size(); j++) {
				Channel channel = channels.get(i).get(j);
			}
			programs = new ArrayList<>();
		}
	}

	@Override
	public void onChannelsLoaded(final ArrayList<ChannelGroup> groups, final ArrayList<ArrayList<Channel>> channels) {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		// The first load creates the adapter and notifies adapterReadyListener with true; later
		// loads only replace the adapter's data.
		if (adapter != null) {
			refreshAdapter(groups, channels);
		} else {
			adapter = new ChannelAdapter(activity, groups, channels);
			epgListView.setAdapter(adapter);
			adapterReadyListener.onAdapterReady(true);
			ArrayList<Object> programs = new ArrayList<>();
			for (int i = 0; i < groups.size(); i++) {
				for (int j = 0; j < channels.get(i).size(); j++) {
					Channel channel = channels.get(i).get(j);
				}
				programs = new ArrayList<>();
			}
		}
		if (isLargeLayout()) {
			// The first list can come before the EPG pane's transaction has run.
			getFragmentManager().executePendingTransactions();
			final String lastChannelId = presenter.getLastChannel();
			// An empty remembered id becomes 0. A non-numeric id makes parseInt throw, and that
			// exception is not caught here.
			int cid = lastChannelId.isEmpty() ? 0 : Integer.parseInt(lastChannelId);
			if (cid == 0) {
				// With no remembered channel the EPG loads for the first channel of the first
				// group; with no channel there nothing loads.
				if (channels.isEmpty() || channels.get(0).isEmpty()) return;
				String firstChannelId = channels.get(0).get(0).getCid();
				FragmentEpg.getInstance().loadEpg(firstChannelId, 0, false);
				return;
			}
			try {
				// Searches every group for the remembered id and passes the child index inside its
				// group, not the group index; a channel "42" at index 3 of group 1 gives
				// loadEpg("42", 3, false). If no channel matches, no EPG is loaded.
				for (int i = 0; i < channels.size(); i++)
					for (int j = 0; j < channels.get(i).size(); j++)
						if (channels.get(i).get(j).getCid().equals(lastChannelId)) {
							FragmentEpg.getInstance().loadEpg(lastChannelId, j, false);
							return;
						}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scrolls the list by the drag's vertical distance; a positive distanceY, from the finger
	 * moving up, scrolls the content down.
	 */
	private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			epgListView.scrollBy(0, (int) distanceY);
			hasScrolled = true;
			return true;
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Dirty state is cleared only when a collapsed group is about to expand; returning false
		// lets the list expand or collapse as usual, and expanding then triggers onGroupExpand.
		if (!parent.isGroupExpanded(groupPosition))
			adapter.clearDirty();
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Channel ch = (Channel) adapter.getChild(groupPosition, childPosition);
		Bundle bundle = new Bundle();
		// An unlocked channel clears the stored password, so it always gets null; a locked channel
		// gets whatever password the presenter holds.
		if (!ch.isLocked())
			presenter.setParentPassword(null);
		ch.setPassword(presenter.getParentPassword());
		ch.setSelected(true);
		bundle.putSerializable("bundle", ch);
		if (isLargeLayout()) {
			// On tablets the tap opens the EPG and hands the channel to the presenter for the
			// embedded player; phones open a separate player activity instead.
			FragmentEpg.getInstance().loadEpg(ch.getCid(), childPosition, false);

			// find the flat position
			long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			int flatPos = parent.getFlatListPosition(packedPosition);
			presenter.selectChannel(ch);
		} else {
			Intent intent = new Intent(activity, PhonePlayerActivity.class);
			// REORDER_TO_FRONT brings an existing player activity forward instead of adding a
			// second one to the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("player_type", "tv");
			intent.putExtra("bundle", ch);
			startActivity(intent);
		}
		return true;
	}

	public void collapseAllGroups() {
		// Requires a loaded adapter; both loops run over the adapter's current group count.
		for (int i = 0; i < adapter.getGroupCount(); i++)
			epgListView.collapseGroup(i);
	}

	public void expandAllGroups() {
		for (int i = 0; i < adapter.getGroupCount(); i++)
			epgListView.expandGroup(i);
	}

	/**
	 * Fills the tablet details panel. Times and description are used only when their text is
	 * present, and the program title only when index is non-null. With no times the time line
	 * reads " - ", and a null channel changes nothing.
	 */
	public void showProgramInfo(Channel channel, String id, String index) {
		String title = "";
		String desc = "";
		String from = "";
		String to = "";

		if (channel == null)
			return;
		if (!channel.getStartTimeText().isEmpty())
			from = presenter.formatTime(channel.getStartTime());
		if (!channel.getEndTimeText().isEmpty())
			to = presenter.formatTime(channel.getEndTime());
		if (!channel.getEpgDescription().isEmpty())
			desc = channel.getEpgDescription();

		try {
			// An empty icon URL falls back to the channel's bitmap; otherwise the image is fetched
			// into a 75x43 dp box, and errors from either path are printed and skipped.
			if (channel.getIconUrl().isEmpty())
				iconView.setImageBitmap(channel.getBitmap());
			else
				Picasso.with(activity).load(channel.getIconUrl()).resize(dpToPx(75), dpToPx(43))
						.into(iconView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (index != null) {
			if (!channel.getStartTimeText().isEmpty()) from = presenter.formatTime(channel.getStartTime());
			if (!channel.getEndTimeText().isEmpty()) to = presenter.formatTime(channel.getEndTime());
			if (!channel.getTitle().isEmpty()) title = channel.getTitle();
		}

		titleView.setText(title);
		timeView.setText(from + " - " + to);
		// The channel name line always shows getTitle, even when the program title line above
		// stays blank because index is null.
		channelNameView.setText(channel.getTitle());
		descriptionView.setText(desc);
	}

	private int dpToPx(int dp) {
		// Converts using the activity's display density; 75 dp at density 2.0 gives 150 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp,
				activity.getResources().getDisplayMetrics());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_main, menu);
		final MenuItem item = menu.findItem(R.id.switch_program);
		// The EPG switch is shown only on tablets, and it is hidden again while the search field
		// is open.
		if (presenter.isTablet)
			item.setVisible(true);
		final MenuItem globalSearchItem = menu.findItem(R.id.global_search);
		Drawable drawable = globalSearchItem.getIcon();
		drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		final EditText searchEdit = (EditText) globalSearchItem.getActionView()
				.findViewById(R.id.et_global_search);
		searchEdit.setHint(presenter.getLocalizedArrayItem(getContext(),
				"action_search"));
		ImageButton clearButton = (ImageButton)globalSearchItem.getActionView()
				.findViewById(R.id.btn_clear_search_view);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEdit.getText().clear();
				globalSearchItem.collapseActionView();
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					applySearchFilter(v.getText().toString());
					return true;
				}
				return false;
			}
		});
		android.support.v4.view.MenuItemCompat.setOnActionExpandListener(globalSearchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				searchEdit.requestFocus();
				if (presenter.isTablet)
					item.setVisible(false);
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Collapsing with text still in the field keeps the filter applied; the clear
				// button empties the text first, so collapsing through it resets the filter.
				if (searchEdit.getText().toString().isEmpty())
					applySearchFilter("");
				if (presenter.isTablet)
					item.setVisible(true);
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
				return true;
			}
		});

		RelativeLayout topLayout = (RelativeLayout) menu.findItem(R.id.switch_program).getActionView();
		onAirButton = (RadioButton) topLayout.findViewById(R.id.radio_onair);
		onArcButton = (RadioButton) topLayout.findViewById(R.id.radio_onarc);
		// The radio states mirror isHideChannelsEpg; each click handler unchecks the other button
		// itself and saves the new state through the presenter.
		if (presenter.isHideChannelsEpg()) {
			onArcButton.setChecked(true);
			onAirButton.setChecked(false);
		} else {
			onArcButton.setChecked(false);
			onAirButton.setChecked(true);
		}

		onAirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArcButton.setChecked(false);
				// Goes through getInstance, so it acts on the fragment that last created its view.
				FragmentChannels.getInstance().epgLayout.setVisibility(View.GONE);
				presenter.setHideChannelsEpg(false);
			}
		});
		onArcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAirButton.setChecked(false);
				FragmentChannels.getInstance().epgLayout.setVisibility(View.VISIBLE);
				presenter.setHideChannelsEpg(true);
			}
		});
	}

	/**
	 * An empty filter collapses the groups before clearing the filter; a non-empty filter is
	 * applied before expanding every group, so all matches are visible. The keyboard is hidden in
	 * both cases.
	 */
	private void applySearchFilter(String filter) {
		if (filter.isEmpty()) {
			collapseAllGroups();
			adapter.setFilter("");
		} else {
			adapter.setFilter(filter);
			expandAllGroups();
		}
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		// Same as the non-empty branch of applySearchFilter, but without the empty-query check.
		adapter.setFilter(query);
		expandAllGroups();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling; filtering
		// happens only on submit.
		return false;
	}

	public interface AdapterReadyListener {
		/**
		 * Called with true when onChannelsLoaded creates the adapter for the first time.
		 */
		void onAdapterReady(boolean load);
	}

	public interface ChannelCallback {

	}
}
