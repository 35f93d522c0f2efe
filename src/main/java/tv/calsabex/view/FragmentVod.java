/*
 * Shows a catalogue of films grouped by genre in one of two layouts, picked by the presenter's
 * isTablet flag. Phones get a single expandable list of genre groups; tablets get a genre list, a
 * film list, a detail pane and an embedded player fragment. Every request goes out through
 * presenter.sendRequest with an ApiMethod and a Bundle, and setGroups and showFilmDetails take the
 * loaded genres and film details and refill the adapters or detail views. The fields genreId,
 * sortMode, query and page hold the current listing, so each genre pick, search, sort switch or
 * refresh sets them before calling loadVodList. Scrolling to the end raises page while canLoadMore
 * allows it. On tablets the layout is rebuilt for each orientation and for fullscreen by resizing
 * containers from screen metrics, which updateScreenMetrics must refresh before they are read.
 */
package tv.calsabex.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import calsabex.tv.R;
import tv.calsabex.Genre;
import tv.calsabex.FilmItem;
import tv.calsabex.GroupAdapter;
import tv.calsabex.MainActivity;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.BaseFragment;
import tv.calsabex.model.Film;
import tv.calsabex.model.FilmAdapter;
import tv.calsabex.model.FilmSource;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.GenreAdapter;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.fragment.FragmentPlayer;

/**
 * Implements the list, scroll, search and RecyclerView click callbacks itself, so this one object
 * receives events from every list in both layouts.
 */
public class FragmentVod extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, SearchView.OnQueryTextListener,
        ItemClickSupport.OnItemClickListener {

    /**
     * Set to the fragment in onViewCreated and read through getInstance; it is null before that,
     * which the sort radio handlers check.
     */
    private static FragmentVod instance;
    /**
     * This class creates the player only in initViews, which runs on the large layout, so the
     * methods here that resize it check it for null where they can run before that.
     */
    public FragmentPlayer player;
    /**
     * Inflated once and then reused, so a recreated view hands back the same hierarchy and keeps
     * the views wired by initViews.
     */
    private View rootView;
    private BaseActivity activity;
    public IpTvPresenter presenter;
    private ProgressBar listProgress;

    public SwipeRefreshLayout refreshLayout;
    public ExpandableListView listView;
    public GroupAdapter groupAdapter;
    public GenreAdapter genreAdapter;
    public FilmAdapter filmAdapter;
    ArrayList<ArrayList<FilmItem>> childGroups;
    /**
     * Last genre list passed to setGroups; the phone branch reads the entry at groupPosition to
     * decide whether paging can go on.
     */
    ArrayList<Genre> groups;
    /**
     * Index of the group last expanded in the phone list; it is 0 until a group opens.
     */
    private int groupPosition;
    public LinearLayout rootLayout;
    public LinearLayout filmsListLayout;
    public LinearLayout videoInfoLayout;
    public LinearLayout infoLayout;
    public LinearLayout genresListLayout;
    public LinearLayout listsLayout;
    private LinearLayout playerLayout;

    private RecyclerView genresList;
    private RecyclerView videoList;
    private ProgressBar genresProgress;
    private ProgressBar videoProgress;
    private LinearLayoutManager videoLayoutManager;
    /**
     * True from a group expand until the next collapse; onGroupExpand uses it so only one group
     * stays open at a time.
     */
    private boolean groupExpanded;
    /**
     * One of "last", "best" or "text"; loadVodList sends it under the key "type".
     */
    public String sortMode = "last";
    /**
     * Search text of the current listing, or null when none; loadVodList adds it to the request
     * only when it is not null.
     */
    public String query = "";
    private int pendingCount = 0;
    public String searchText = "";
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedGroup = -1;
    private int scrollState = 0;
    private int expandCount = 0;
    /**
     * 1-based page of the current listing; every new listing resets it to 1 and the scroll
     * listeners raise it by one per page request.
     */
    public int page = 1;
    /**
     * Gate for paging: a page request clears it and setGroups sets it again from how many films a
     * genre holds against its total.
     */
    private boolean canLoadMore = true;
    private boolean pendingLoad = false;
    /**
     * Set when a search starts and cleared by setGroups; while it is true onScroll asks for no
     * more pages.
     */
    public boolean searching = false;

    TextView nameView;
    TextView origNameView;
    TextView genreView;
    TextView imdbLabel;
    TextView filmwebLabel;
    TextView actorsView;
    TextView yearView;
    TextView directorView;
    TextView countryView;
    TextView descriptionView;
    ImageView posterView;
    LinearLayout buttonContainer;
    RatingBar ratingBar;
    public RelativeLayout posterContainer;
    public FrameLayout playerContainer;

    /**
     * "0" also matches the starting value of genreId.
     */
    private String defaultGenreId = "0";

    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Twice the theme's action bar size, as worked out in updateScreenMetrics, so each subtraction
     * of it removes two bar heights.
     */
    int actionBarHeight;
    int halfHeight;
    int thirdHeight;
    int quarterHeight;
    int halfWidth;
    int thirdWidth;
    int quarterWidth;

    /**
     * The next three fields hold the last values read by the RecyclerView scroll listener.
     */
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;
    /**
     * Flipped only by toggleFullscreen; the layout methods and onConfigurationChanged read it to
     * pick the player container's size.
     */
    public boolean fullscreen = false;
    /**
     * Holds a genre name, not a number, once a genre is picked; setGroups matches it against
     * Genre.getName().
     */
    String genreId = "0";
    View decorView;
    /**
     * Immersive flags built in initViews; applyUiFlags sets them on the decor view only in
     * fullscreen.
     */
    int systemUiFlags;

    public static FragmentVod getInstance(){
        return instance;
    }

    /**
     * The layout choice follows the presenter singleton's isTablet flag, not the measured screen,
     * and every layout branch in this class goes through here.
     */
    private boolean isLargeLayout()
    {
        return IpTvPresenter.getInstance().isTablet;
    }

    /**
     * onCreateView on the large layout calls initViews, which reads the activity's window, so this
     * must run before the view is created.
     */
    @Override
    protected void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * initViews and onViewCreated both send or query through the presenter, so it must be set
     * before the view is created.
     */
    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Looks the platform dimension up by name; when the platform defines none the identifier is 0
     * and the result stays 0 pixels.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup as getNavigationBarHeight, returning 0 when the status bar dimension is missing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Inflates only on the first call; the large layout is wired and measured here, while the
     * phone list is wired later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            if (isLargeLayout()){
                rootView = inflater.inflate(R.layout.fragment_vod_large, container, false);
                initViews();
                updateScreenMetrics();

            } else {
                rootView = inflater.inflate(R.layout.fragment_vod, container, false);
            }
        }

        return rootView;
    }

    /**
     * On tablets rebuilds the layout for the new orientation and then sizes the video to match the
     * player container: the full display in fullscreen, otherwise the same fractions the layout
     * methods use.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateScreenMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        if(isLargeLayout()) {
            if (isPortrait()) {
                applyPortraitLayout();
            }
            else {
                applyLandscapeLayout();
            }
            // If player class instance not created yet, don't try to set size
            if(player == null){
                return;
            }
            if (fullscreen){
                player.setVideoLayout(size.x, size.y);
            } else {
                if (isPortrait()) {
                    // Example: 1200x1920 in portrait with an actionBarHeight of 224 gives 800 wide
                    // and 960 - 224 = 736 high.
                    player.setVideoLayout((screenWidth/3) * 2, (screenHeight / 2) - actionBarHeight);
                } else {
                    // Example: 1920x1200 in landscape gives a 960x600 video, the top half of the
                    // right column.
                    player.setVideoLayout((screenWidth/2), (screenHeight / 2));
                }
            }
        }
    }

    /**
     * The film id goes into the request under the key "mid"; showFilmDetails fills the pane with
     * the result.
     */
    public void loadVodInfo(String mid){
        Bundle args = new Bundle();
        args.putString("mid", mid);
        presenter.sendRequest(ApiMethod.getVodInfo, args);
    }

    /**
     * force is passed through as given; onRefresh sends true, onViewCreated sends false.
     */
    public void loadGenres(boolean force){
        Bundle args = new Bundle();
        args.putBoolean("force", force);
        presenter.sendRequest(ApiMethod.getVodGenres, args);
    }

    /**
     * Packs the listing state into a getVodList request and shows a busy sign, the film list's
     * progress bar on tablets and the swipe spinner on phones. It needs the fragment's view, since
     * the timeout is posted on getView(), and on tablets videoProgress from initViews.
     */
    public void loadVodList(String genreId, String sortMode, String query, boolean force, int page){
        Bundle args = new Bundle();
        args.putString("genre_id", genreId);
        args.putString("type", sortMode);
        args.putBoolean("force", force);
        if(query != null){
            args.putString("query", query);
        }
        args.putInt("page", page);
        presenter.sendRequest(ApiMethod.getVodList, args);
        if(isLargeLayout()){
            videoProgress.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setRefreshing(true);
        }
        // Each call posts its own 3-second stopRefreshTask and none are removed, so quick repeated
        // calls hide the busy sign 3 seconds after the first of them.
        getView().postDelayed(stopRefreshTask, 3000);
    }

    /**
     * The source id goes under the key "fid"; createPlayButton calls this for each play button
     * tap.
     */
    public void loadVodUrl(String fid){
        Bundle args = new Bundle();
        args.putString("fid", fid);
        presenter.sendRequest(ApiMethod.getVodUrl, args);
    }

    /**
     * Does nothing outside fullscreen, so the immersive flags are only set on the decor view while
     * the player fills the screen.
     */
    public void applyUiFlags(){
        if (fullscreen) {
            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }

    /**
     * Flips between a player that fills the window and the embedded one. Entering hides the main
     * toolbar and tabs and stretches the container; leaving shows them again and returns the
     * container to the portrait or landscape size. It needs player and playerContainer, which
     * exist only on the large layout.
     */
    public void toggleFullscreen(){
        Window window = activity.getWindow();
        if (!fullscreen) {
            fullscreen = true;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            MainActivity.getInstance().toolbar.setVisibility(View.GONE);
            MainActivity.getInstance().tabLayout.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)playerContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0,0,0,0);
            playerContainer.setLayoutParams(layoutParams);
            // With a hardware menu key the window is given the display's exact size; otherwise it
            // simply matches its parent.
            if (hasPermanentMenuKey()){
                window.setLayout(size.x, size.y);
            } else {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // The video takes the sizes from the last updateScreenMetrics call, not the size read
            // just above.
            player.setVideoLayout(screenWidth, screenHeight);
        } else {
            fullscreen = false;
            ((MainActivity)activity).toolbar.setVisibility(View.VISIBLE);
            ((MainActivity)activity).tabLayout.setVisibility(View.VISIBLE);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)playerContainer.getLayoutParams();
            if (isPortrait()) {
                int barHeight = actionBarHeight;
                if (hasPermanentMenuKey()){
                    // A hardware menu key leaves the status bar to set aside as well.
                    barHeight += getStatusBarHeight();
                }
                // Portrait keeps the player at two thirds of the width over the lower half.
                // Example: 1200x1920 gives 800 wide and 960 - barHeight high.
                layoutParams.width = (screenWidth / 3) * 2;
                layoutParams.height = (screenHeight / 2) - barHeight;
                layoutParams.gravity = Gravity.BOTTOM;
                player.setVideoLayout((screenWidth / 3) * 2, (screenHeight / 2) - barHeight);
            } else {
                layoutParams.width = screenWidth / 2;
                layoutParams.height = (screenHeight / 2);
                layoutParams.gravity = Gravity.TOP;
                player.setVideoLayout((screenWidth / 2), (screenHeight / 2));
            }
            playerContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up every tablet view, points both RecyclerViews at onItemClick, hooks the film list to
     * the paging listener and adds the player fragment into playerContainer. It needs rootView
     * inflated and the activity and presenter already set.
     */
    private void initViews(){

        decorView = activity.getWindow().getDecorView();
        // Sticky immersive mode with the navigation and status bars hidden; kept here and applied
        // later by applyUiFlags.
        systemUiFlags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        rootLayout = (LinearLayout)rootView.findViewById(R.id.root_layout_large_port);
        filmsListLayout = (LinearLayout)rootView.findViewById(R.id.vod_films_list_layout);
        genresListLayout = (LinearLayout) rootView.findViewById(R.id.vod_genres_list_layout);
        videoInfoLayout = (LinearLayout)rootView.findViewById(R.id.vod_video_info_layout);
        genresProgress = (ProgressBar)rootView.findViewById(R.id.progress_vod_genres_list);
        videoProgress = (ProgressBar)rootView.findViewById(R.id.progress_vod_video_list);
        listsLayout = (LinearLayout)rootView.findViewById(R.id.vod_lists_layout);
        genresList = (RecyclerView)rootView.findViewById(R.id.vod_genres_list);
        videoList = (RecyclerView)rootView.findViewById(R.id.vod_video_list);
        playerLayout = (LinearLayout)rootView.findViewById(R.id.vod_player_layout);
        infoLayout = (LinearLayout)rootView.findViewById(R.id.vod_info_layout);
        posterContainer = (RelativeLayout)rootView.findViewById(R.id.vod_item_poster_container);
        playerContainer = (FrameLayout)rootView.findViewById(R.id.vod_player_container);
        // Both lists share one handler, which tells them apart by the parent's id.
        ItemClickSupport.of(genresList).setOnItemClickListener(this);
        ItemClickSupport.of(videoList).setOnItemClickListener(this);
        videoList.addOnScrollListener(scrollListener);

        videoList.setHasFixedSize(true);
        // The layout manager is kept in a field because the scroll listener reads its child count,
        // item count and first visible position.
        videoLayoutManager = new LinearLayoutManager(getContext());
        videoList.setLayoutManager(videoLayoutManager);

        nameView = (TextView)rootView.findViewById(R.id.film_name);
        origNameView = (TextView)rootView.findViewById(R.id.film_name_orig);
        genreView = (TextView)rootView.findViewById(R.id.film_genre);
        imdbLabel = (TextView)rootView.findViewById(R.id.vod_imdb_ratio_label);
        filmwebLabel = (TextView)rootView.findViewById(R.id.vod_filmweb_ratio_label);
        actorsView = (TextView)rootView.findViewById(R.id.film_actors);
        yearView = (TextView)rootView.findViewById(R.id.film_year);
        directorView = (TextView)rootView.findViewById(R.id.film_director);
        countryView = (TextView)rootView.findViewById(R.id.film_country);
        descriptionView = (TextView)rootView.findViewById(R.id.film_description);
        posterView = (ImageView)rootView.findViewById(R.id.vod_item_poster);
        buttonContainer = (LinearLayout)rootView.findViewById(R.id.button_container);
        ratingBar = (RatingBar)rootView.findViewById(R.id.vod_star_rating);
        // Invisible rather than gone, so the pane keeps its space until showFilmDetails reveals
        // it.
        infoLayout.setVisibility(View.INVISIBLE);

        // The type is set again in onResume.
        player = new FragmentPlayer();
        player.playerType = "vod";
        // commit() schedules the add, so the player object exists right away but its own views are
        // created later.
        getFragmentManager().beginTransaction().add(playerContainer.getId(), player).commit();
        // The film list is shown or removed from the start according to the presenter's
        // isHideChannelsEpg setting.
        if (presenter.isHideChannelsEpg())
        {
            filmsListLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            filmsListLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Stacks the lists over a row holding the info pane and the player. Example: 1200x1920 gives
     * lists 960 high, an info pane 400 wide and a player column 800 wide.
     */
    public void applyPortraitLayout(){

        updateScreenMetrics();
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)actorsView.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF);
        relativeLayoutParams = (RelativeLayout.LayoutParams)directorView.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)listsLayout.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = screenHeight / 2;
        listsLayout.setLayoutParams(layoutParams);

        videoInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

        layoutParams = (LinearLayout.LayoutParams)videoInfoLayout.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The info row gets the lower half minus the doubled action bar height and the status bar.
        layoutParams.height = (screenHeight / 2) - (actionBarHeight + getStatusBarHeight());
        videoInfoLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)genresListLayout.getLayoutParams();
        // The genre and film lists split their shared space 0.6 to 0.4 by weight.
        layoutParams.weight = 0.6f;
        genresListLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)filmsListLayout.getLayoutParams();
        layoutParams.weight = 0.4f;
        filmsListLayout.setLayoutParams(layoutParams);

        // Children are removed first so they can be added back in this orientation's order, info
        // on the left and player on the right; addView throws for a view that still has a parent.
        videoInfoLayout.removeAllViews();
        layoutParams = (LinearLayout.LayoutParams)infoLayout.getLayoutParams();
        layoutParams.width = screenWidth / 3;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        infoLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)playerLayout.getLayoutParams();
        layoutParams.width = (screenWidth / 3) * 2;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        playerLayout.setLayoutParams(layoutParams);

        videoInfoLayout.addView(infoLayout);
        videoInfoLayout.addView(playerLayout);

        // Outside fullscreen the container is pinned to the bottom and sized like the player
        // column, less only the action bar height.
        if(!fullscreen) {
            CoordinatorLayout.LayoutParams containerParams = (CoordinatorLayout.LayoutParams)playerContainer.getLayoutParams();
            containerParams.width = (screenWidth / 3) * 2;
            containerParams.height = (screenHeight / 2) - actionBarHeight;
            containerParams.gravity = Gravity.BOTTOM;
            playerContainer.setLayoutParams(containerParams);
        }
        else {
            Window window = activity.getWindow();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            CoordinatorLayout.LayoutParams containerParams = (CoordinatorLayout.LayoutParams)playerContainer.getLayoutParams();
            containerParams.height = CoordinatorLayout.LayoutParams.MATCH_PARENT;
            // With a hardware menu key the container is set taller than the display by the
            // navigation and status bars, so it covers the area those bars would take.
            if (hasPermanentMenuKey()){
                containerParams.height = size.y + getNavigationBarHeight() + getStatusBarHeight();
            }
            containerParams.width = size.x;
            playerContainer.setLayoutParams(containerParams);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // In portrait the original name sits under the poster; applyLandscapeLayout moves it under
        // the film name.
        relativeLayoutParams = (RelativeLayout.LayoutParams)origNameView.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.BELOW, posterContainer.getId());
        origNameView.setLayoutParams(relativeLayoutParams);

    }

    /**
     * Puts the lists and the video column side by side, each half the width, with the player over
     * the top half of the column and the info pane below it. Example: 1920x1200 gives two 960-wide
     * columns and a 600-high player.
     */
    public void applyLandscapeLayout(){

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)actorsView.getLayoutParams();
        // In landscape the actor and director text keeps to the left of the poster.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.vod_item_poster_container);
        layoutParams = (RelativeLayout.LayoutParams)directorView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.vod_item_poster_container);

        updateScreenMetrics();
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listsLayout.getLayoutParams();
        params.width = halfWidth;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        listsLayout.setLayoutParams(params);
        videoInfoLayout.setOrientation(LinearLayout.VERTICAL);

        params = (LinearLayout.LayoutParams)videoInfoLayout.getLayoutParams();
        params.width = halfWidth;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        videoInfoLayout.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)genresListLayout.getLayoutParams();
        params.weight = 0.6f;
        genresListLayout.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)filmsListLayout.getLayoutParams();
        params.weight = 0.4f;
        filmsListLayout.setLayoutParams(params);

        videoInfoLayout.removeAllViews();
        params = (LinearLayout.LayoutParams)infoLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // screenHeight - screenHeight / 2 keeps the odd pixel: 1201 leaves 601 rather than 600
        // before the bars are taken off.
        params.height = screenHeight - (screenHeight / 2) - actionBarHeight - getStatusBarHeight();
        infoLayout.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)playerLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = screenHeight / 2;
        playerLayout.setLayoutParams(params);
        // Adding the player first puts it above the info pane in this vertical column.
        videoInfoLayout.addView(playerLayout);
        videoInfoLayout.addView(infoLayout);

        if(!fullscreen) {
            CoordinatorLayout.LayoutParams containerParams = (CoordinatorLayout.LayoutParams)playerContainer.getLayoutParams();
            containerParams.width = screenWidth / 2;
            containerParams.height = (screenHeight / 2);
            containerParams.gravity = Gravity.TOP;
            playerContainer.setLayoutParams(containerParams);
        }
        else {
            Window window = activity.getWindow();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Generic params change only width and height, so the container keeps the gravity it
            // was last given.
            ViewGroup.LayoutParams matchParams = playerContainer.getLayoutParams();
            matchParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (hasPermanentMenuKey()){
                matchParams.height = size.y + getNavigationBarHeight() + getStatusBarHeight();
            }
            matchParams.width = size.x;
            playerContainer.setLayoutParams(matchParams);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        RelativeLayout.LayoutParams origNameParams = (RelativeLayout.LayoutParams)origNameView.getLayoutParams();
        origNameParams.addRule(RelativeLayout.BELOW, nameView.getId());
        origNameView.setLayoutParams(origNameParams);
    }

    /**
     * Devices with a hardware menu key get explicit pixel sizes in the fullscreen code instead of
     * MATCH_PARENT.
     */
    private boolean hasPermanentMenuKey(){
        return ViewConfiguration.get(getContext()).hasPermanentMenuKey();
    }

    /**
     * Refreshes the action bar height and the display size and derives halves, thirds and quarters
     * from them. The layout methods and onConfigurationChanged call it first so their sizes follow
     * the current orientation.
     */
    public void updateScreenMetrics(){

        actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            // When the theme has no actionBarSize the height stays 0 and the doubling below keeps
            // it 0.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Example: a 56dp bar at density 2 is 112 px and becomes 224 here.
        actionBarHeight *= 2;
        // Get the screen dimensions
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Integer division drops any remainder: a height of 1201 gives halfHeight 600 and
        // thirdHeight 400.
        halfHeight = screenHeight / 2;
        thirdHeight = screenHeight / 3;
        quarterHeight = screenHeight / 4;
        halfWidth = screenWidth / 2;
        thirdWidth = screenWidth / 3;
        quarterWidth = screenWidth / 4;
    }

    private final Runnable applyUiFlagsTask = new Runnable() {
        @Override
        public void run() {
            applyUiFlags();
        }
    };

    /**
     * Hides both busy signs after the delay posted by loadVodList or onRefresh; refreshLayout is
     * looked up in onViewCreated on both layouts.
     */
    private final Runnable stopRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(false);
            if (isLargeLayout()) {
                videoProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * A genre tap starts a fresh listing of that genre; a film tap asks for that film's details.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        switch (parent.getId()){
            case R.id.vod_genres_list:
                // The name, not a numeric id, becomes genreId, which setGroups later matches.
                genreId = genreAdapter.getGenre(position).getName();
                // searchEdit and bestRadio are created in onCreateOptionsMenu, so the menu must
                // exist before a genre is tapped.
                String query = searchEdit.getText().toString();
                if(query.isEmpty()){
                    if(bestRadio.isChecked()){
                        sortMode = "best";
                    }
                    else
                    {
                        sortMode = "last";
                    }
                    // With no search text the query becomes null so loadVodList leaves it out of
                    // the request.
                    query = null;
                }
                else
                {
                    sortMode = "text";
                }
                // A new genre always starts again from the first page, with the films of the last
                // one cleared.
                page = 1;
                this.query = query;
                clearVodList();
                loadVodList(genreId, sortMode, query, false, page);
                // The swipe spinner is shown here as well, on top of the progress bar loadVodList
                // shows on tablets.
                refreshLayout.setRefreshing(true);
                videoList.scrollToPosition(0);
                break;
            case R.id.vod_video_list:
                loadVodInfo(filmAdapter.getItem(position).getFid());
                break;
        }
    }

    private boolean isPortrait(){
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Registers the shared instance, wires the phone list's listeners, asks for the genres without
     * forcing and applies the tablet layout for the current orientation. refreshLayout is looked
     * up on both layouts because stopRefreshTask uses it on both.
     */
    @Override
    public void onViewCreated(View frView, Bundle savedInstanceState) {
        super.onViewCreated(frView, savedInstanceState);
        instance = this;
        setHasOptionsMenu(true);
        listProgress = (ProgressBar)frView.findViewById(R.id.progress_vod_list);
        refreshLayout = (SwipeRefreshLayout) frView.findViewById(R.id.swipe_refresh_vod);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);
        if (!isLargeLayout()) {
            listView = (ExpandableListView) frView.findViewById(R.id.vodListView);
            listView.setOnChildClickListener(this);
            listView.setOnGroupExpandListener(this);
            listView.setOnGroupCollapseListener(this);
            listView.setOnGroupClickListener(this);
            listView.setOnScrollListener(this);
        }
        loadGenres(false);
        // Nested scrolling is turned on only where the API exists and only for the phone list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(listView != null) {
                listView.setNestedScrollingEnabled(true);
            }
        }

        if(isLargeLayout()){
            if (isPortrait())
            {
                applyPortraitLayout();
            }
            else
            {
                applyLandscapeLayout();
            }
        }
    }

    /**
     * On tablets passes visibility to the embedded player: shown forwards the hint and hidden
     * calls the player's onPause directly. On phones it only logs.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        IpTvPresenter.logDebug("visible from vod: " + visible);
        if(visible) {
            if(isLargeLayout() && player != null) {
                player.setUserVisibleHint(visible);
            }
        }
        else {
            if(isLargeLayout() && player != null) {
                player.onPause();
            }
        }
    }

    /**
     * Takes a loaded genre list. On tablets the first call builds the adapters and later calls
     * just swap the data; the genre named by genreId then fills the film list and sets
     * canLoadMore, e.g. 20 films of a total of 57 leaves paging on, 57 of 57 stops it. On phones
     * the first call builds the group adapter and later ones recompute canLoadMore from the group
     * at groupPosition.
     */
    public void setGroups(ArrayList<Genre> gl){
        groups = gl;
        searching = false;
        childGroups = childGroups;
        refreshLayout.setRefreshing(false);
        if (isLargeLayout()) {
            videoProgress.setVisibility(View.GONE);
            // The decoration is built each call but added only when an adapter is first created,
            // so it is not stacked on later refreshes.
            ListDividerDecoration decoration = new ListDividerDecoration(getContext(), R.drawable.divider);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            if (genreAdapter == null) {
                genreAdapter = new GenreAdapter(groups);
                genresList.addItemDecoration(decoration);
                genresList.setLayoutManager(llm);
                genresList.setAdapter(genreAdapter);
                genresProgress.setVisibility(View.GONE);
            } else {
                genreAdapter.setGenres(groups);
                // Paging is allowed again here and then narrowed below when genreId matches a
                // genre in the list.
                canLoadMore = true;
            }
            // The genre matching genreId fills the film list, also when it has no films; paging
            // goes on while it holds fewer films than the server's total.
            for (int i = 0; i < gl.size(); i++) {
                if (genreId.equals(gl.get(i).getName())) {
                    if (filmAdapter == null) {
                        filmAdapter = new FilmAdapter(gl.get(i).getItems());
                        videoList.addItemDecoration(decoration);
                        videoList.setAdapter(filmAdapter);
                        filmsListLayout.setVisibility(View.VISIBLE);
                        genresProgress.setVisibility(View.GONE);
                        canLoadMore = gl.get(i).getItems().size() < gl.get(i).total;
                        // Returning on the first match means later genres with the same name are
                        // ignored.
                        return;
                    } else {
                        filmAdapter.setItems(gl.get(i).getItems());
                        canLoadMore = gl.get(i).getItems().size() < gl.get(i).total;
                        return;
                    }
                }
            }
        }
        else {
            if(listProgress != null) {
                listProgress.setVisibility(View.GONE);
            }
            if (groupAdapter == null) {
                groupAdapter = new GroupAdapter(activity, groups);
                listView.setAdapter(groupAdapter);
            } else {
                groupAdapter.setGroups(groups);
                // Reads the group at groupPosition, so an empty list makes get throw;
                // groupPosition is 0 until a group has been expanded.
                canLoadMore = groups.get(groupPosition).getItems().size() < groups.get(groupPosition).total;
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Clears the list and reloads. On phones it reloads the films of an open group, or the genre
     * list when every group is closed; on tablets it reloads page 1 of the shown genre. Both are
     * forced, and the spinner is hidden after 3 seconds.
     */
    @Override
    public void onRefresh(){
        refreshLayout.postDelayed(stopRefreshTask, 3000);
        clearVodList();
        // On the large layout groupAdapter is never created; pull to refresh there reloads the
        // first page of the shown genre.
        if (groupAdapter == null){
            page = 1;
            loadVodList(genreId, sortMode, query, true, page);
            return;
        }
        boolean getGenresList = true;
        int groupCount = groupAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++){
            if(listView.isGroupExpanded(i)){
                getGenresList = false;
                break;
            }
        }
        page = 1;
        if (getGenresList) {
            loadGenres(true);
        }
        else {
            loadVodList(genreId, sortMode, query, true, page);
        }
    }

    @Override
    public void onResume(){
        // Sets the player's type again when the fragment comes back.
        super.onResume();
        if(player != null) {
            player.playerType = "vod";
        }
    }

    /**
     * An empty query lists the latest films and anything else runs a text search, both forced from
     * page 1. The query goes in even when empty, so the request carries an empty string rather
     * than none.
     */
    public void searchVod(String query){
        page = 1;
        this.query = query;
        sortMode = query.isEmpty() ? "last" : "text";
        if (query.isEmpty()){
            loadVodList(genreId, "last", query, true, page);
        }
        else
        {
            loadVodList(genreId, "text", query, true, page);
        }
    }

    /**
     * Opens VodInfoActivity for the tapped film's fid when there is one; returning false leaves
     * the list's own click handling in place.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){

        FilmItem film = (FilmItem)groupAdapter.getChild(groupPosition,childPosition);
        String fid = film.getFid();
        if (film != null && fid != null) {
            Intent intent = new Intent(getContext(), VodInfoActivity.class);
            intent.putExtra("fid", fid);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Returning false lets the list expand or collapse the group itself, which leads to
     * onGroupExpand or onGroupCollapse.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    /**
     * Closing a group clears the film list and resets paging so the next group starts from page 1.
     */
    public void onGroupCollapse (int groupPosition) {
        clearVodList();
        groupExpanded = false;
        page = 1;
    }

    /**
     * Sends the clear request with no arguments; the listing fields here are not changed.
     */
    public void clearVodList(){
        presenter.sendRequest(ApiMethod.clearVodList, null);
    }

    public void restoreState(Bundle savedInstanceState){
    }

    /**
     * Opens a phone genre group and loads its first page with the current sort or search text. A
     * different open group is collapsed first, and its onGroupCollapse sends clearVodList ahead of
     * the new request.
     */
    public void onGroupExpand(int i) {
        groupPosition = i;
        genreId = ((Genre)groupAdapter.getGroup(i)).getName();
        if (i != lastExpandedGroup){
            // lastExpandedGroup is -1 only before any expand, and groupExpanded is false then, so
            // collapseGroup is never called with -1.
            if (groupExpanded){
                listView.collapseGroup(lastExpandedGroup);
            }
        }
        groupExpanded = true;
        expandCount++;
        lastExpandedGroup = i;
        String query = searchEdit.getText().toString();
        if(query.isEmpty()){
            if(bestRadio.isChecked()){
                sortMode = "best";
            }
            else
            {
                sortMode = "last";
            }
            query = null;
        }
        else
        {
            sortMode = "text";
        }
        page = 1;
        this.query = query;
        loadVodList(genreId, sortMode, query, false, page);
    }

    @Override
    public boolean onQueryTextSubmit(String query){
        searching = true;
        presenter.sendRequest(ApiMethod.clearVodList, null);
        page = 1;
        searchVod(query);
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText){
        // Returning false leaves text changes to the SearchView's own handling; no search runs per
        // keystroke.
        return false;
    }

    /**
     * Phone only, since it uses groupAdapter and listView. Non-empty text opens the first group,
     * whose onGroupExpand loads that genre with the search text from searchEdit.
     */
    public void filterGroups(String text){
        query = text;
        groupAdapter.setFilter(text);
        if (!text.isEmpty()){
            listView.expandGroup(0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only stored; the paging check in onScroll does not read it.
        this.scrollState = scrollState;
    }

    /**
     * Pages the tablet film list on downward scrolls once the last item is on screen. Example:
     * first visible 15 with 5 visible of 20 total gives 20 >= 20, so page goes from 1 to 2.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int scrollX, int scrollY){
            if (scrollY > 0) {
                visibleItemCount = videoLayoutManager.getChildCount();
                totalItemCount = videoLayoutManager.getItemCount();
                firstVisibleItem = videoLayoutManager.findFirstVisibleItemPosition();
                if (canLoadMore){
                    System.out.println("load true: " + ((visibleItemCount + firstVisibleItem) >= totalItemCount));
                    if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                        page++;
                        Bundle args = new Bundle();
                        args.putString("vod_type", sortMode);
                        args.putString("count", "5");
                        args.putString("genre_id", genreId);
                        args.putInt("paging", page);
                        loadVodList(genreId, sortMode, query, true, page);
                        // Blocks further page requests until setGroups allows paging again; without
                        // it every scroll tick past the end would request another page.
                        canLoadMore = false;
                        System.out.println("vod load more");
                    }
                }
            }
        }
    };


    /**
     * Pages the phone list when the expanded group's last child comes into view. Example: group 2
     * open with 10 films puts its children after three headers, so the check fires once the first
     * visible plus visible count reaches 13.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While a search is loading, scrolling the phone list requests no more pages.
        if (searching) {
            return;
        }
        if (groupAdapter == null){
            return;
        }
        if (!canLoadMore) {
            return;
        }
        if(groupExpanded)
        {
            // Groups holding one film or none never ask for more pages from here.
            if (groupAdapter.getChildrenCount(groupPosition) > 1) {
                // The expanded group's last row follows the headers of its own and earlier groups.
                if (firstVisibleItem + visibleItemCount >= groupAdapter.getChildrenCount(groupPosition) + groupPosition + 1) {
                    page++;
                    Bundle args = new Bundle();
                    args.putString("vod_type", sortMode);
                    args.putString("count", "5");
                    args.putString("genre_id", genreId);
                    args.putInt("paging", page);
                    loadVodList(genreId, sortMode, query, true, page );
                    canLoadMore = false;
                }
            }
        }
    }

    /**
     * Drops the search text and reloads page 1 of the same genre with the current sortMode,
     * forced.
     */
    public void reloadFirstPage(){
        page = 1;
        query = null;
        loadVodList(genreId, sortMode, null, true, page);
    }

    /**
     * Fills the tablet detail pane with one film and shows it, builds a play button for each video
     * source and loads the poster with Picasso. The star bar shows the IMDb rate truncated to a
     * whole number out of 10, so 7.8 shows 7 stars; getImdbRate() must not be null.
     */
    public void showFilmDetails(Film film){
        infoLayout.setVisibility(View.VISIBLE);
        int rating = (int)film.getImdbRate().floatValue();
        nameView.setText(film.name);
        origNameView.setText(film.originalName);
        filmwebLabel.setText(film.kinopoiskRate);
        imdbLabel.setText(film.imdbRate);
        ratingBar.setMax(10);
        ratingBar.setProgress(rating);
        genreView.setText(film.genreString);
        actorsView.setText(film.actors);
        yearView.setText(film.year);
        directorView.setText(film.director);
        countryView.setText(film.country);
        descriptionView.setText(film.description);
        // The previous film's buttons are removed so buttons do not pile up across films.
        buttonContainer.removeAllViews();
        for(FilmSource source: film.videos){
            Button button = createPlayButton(new PlayButtonItem(source.fid, source.title, source.quality));
            buttonContainer.addView(button);
        }
        com.squareup.picasso.Picasso.with(getContext()).load(film.posterUrl).into(posterView);
    }

    /**
     * Builds a full-width 46dp button labelled title and quality that requests the source's stream
     * URL on tap. The button is disabled for 1 second after a tap, so quick double taps send one
     * request.
     */
    private Button createPlayButton(final PlayButtonItem item){
        final Button button = new Button(activity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(46));
        buttonParams.setMargins(0, dpToPx(3), 0, dpToPx(3));
        button.setLayoutParams(buttonParams);
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTextColor(getResources().getColor(R.color.font_color_white));
        button.setText(item.getTitle() + " - " + item.getQuality());
        // SRC mode paints the primary colour over the whole background drawable.
        button.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC);

        button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp), null, null, null);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVodUrl(item.getFid());
                button.setEnabled(false);
                button.postDelayed(task, 1000);
                activity.getWindow().getDecorView();
            }
        });

        return button;
    }

    /**
     * Example: 46 dp at density 2.0 gives 92 px; the cast drops any fraction.
     */
    private int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * These three views are set in onCreateOptionsMenu and stay null until the menu has been
     * created.
     */
    public EditText searchEdit;
    public RadioButton bestRadio;
    public RadioButton lastRadio;

    /**
     * Wires the search field and the best/last sort switch found in the menu's action views.
     * Collapsing the search with an empty field resets the listing, and each sort radio clears the
     * list and reloads page 1 in its mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_vod, menu);

        final MenuItem switchItem = menu.findItem(R.id.switch_menu);
        switchItem.setVisible(true);

        final MenuItem searchItem = menu.findItem(R.id.global_search);
        searchItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        searchEdit = (EditText)searchItem.getActionView().findViewById(R.id.et_global_search);
        searchEdit.setHint(IpTvPresenter.getLocalizedArrayItem(getContext(), "action_search"));
        ImageButton collapseButton = (ImageButton)searchItem.getActionView().findViewById(R.id.btn_clear_search_view);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.getText().clear();
                searchItem.collapseActionView();
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 // Only the keyboard's search action runs a search; other editor actions are left
                 // to the default handling.
                 if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                     performSearch(v.getText().toString());
                     return true;
                 }
                 return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item){
                searchEdit.requestFocus();
                switchItem.setVisible(false);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item){
                // Closing the search with an empty field resets the listing to the latest films;
                // text left in the field keeps its results.
                if (searchEdit.getText().toString().isEmpty()){
                    performSearch("");
                }
                switchItem.setVisible(true);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                return true;
            }
        });

        RelativeLayout rl = (RelativeLayout)menu.findItem(R.id.switch_menu).getActionView();

        bestRadio = (RadioButton)rl.findViewById(R.id.radio_best);
        lastRadio = (RadioButton)rl.findViewById(R.id.radio_last);

        bestRadio.setText(IpTvPresenter.getLocalizedArrayItem(getContext(), "switch_best"));
        lastRadio.setText(IpTvPresenter.getLocalizedArrayItem(getContext(), "switch_last"));

        // Each radio unchecks the other itself, then clears the list and reloads page 1 in its
        // mode; reloadFirstPage also drops any search text.
        bestRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastRadio.setChecked(false);
                if (FragmentVod.getInstance() != null) {
                    presenter.sendRequest(ApiMethod.clearVodList, null);
                    FragmentVod.getInstance().sortMode = "best";
                    FragmentVod.getInstance().page = 1;
                    FragmentVod.getInstance().reloadFirstPage();
                }
            }
        });

        lastRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bestRadio.setChecked(false);
                if (FragmentVod.getInstance() != null) {
                    presenter.sendRequest(ApiMethod.clearVodList, null);
                    FragmentVod.getInstance().sortMode = "last";
                    FragmentVod.getInstance().page = 1;
                    FragmentVod.getInstance().reloadFirstPage();
                }
            }
        });

    }

    /**
     * Starts a search from page 1 after clearing the list. Tablets run searchVod for every query.
     * Phones run it only for an empty query, and for any text they call filterGroups, which opens
     * the first group so onGroupExpand loads it with the search text.
     */
    private void performSearch(String query){
        FragmentVod.getInstance().searching = true;
        presenter.sendRequest(ApiMethod.clearVodList, null);
        FragmentVod.getInstance().page = 1;
        // An empty query loads the latest films, anything else runs a text search; on phones
        // filterGroups runs it by opening the first group.
        if(query.isEmpty()){
            query = "";
            searchVod(query);
        }
        else if (presenter.isTablet)
        {
            searchVod(query);
        }
        if (!presenter.isTablet) {
            FragmentVod.getInstance().filterGroups(query);
        }
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
