/*
 * Shows the video list for one VOD genre: onCreate wires a toolbar, a swipe-refresh container and
 * a RecyclerView with an initially empty VideoListAdapter, then asks the presenter for the first
 * page of getVodList using the genre, type and optional query from the launching intent. The
 * presenter arrives through setPresenter and must be set before onCreate registers this activity
 * as its playback listener. Pull-to-refresh only times out the spinner, and the toolbar's home
 * button closes the screen.
 */
package tv.calsabex.view.activity.vod;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.vodlist.VideoListAdapter;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;

public class VodSubGroupsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, IpTvPresenter.PlaybackListener{

    private Toolbar toolbar;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;
    private VideoListAdapter adapter;

    private IpTvPresenter presenter;


    /**
     * Starts as "0", but onCreate replaces it with the "gid" extra, which is null if the intent
     * lacks that extra.
     */
    private String genreId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_subgroups);

        toolbar = findViewById(R.id.vod_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        swipeRefresh = findViewById(R.id.swipe_refresh_vod_list);
        progressBar = findViewById(R.id.progress_vod_genres_list);

        recyclerView = findViewById(R.id.vod_video_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new VideoListAdapter(new ArrayList<>());

        recyclerView.setAdapter(adapter);
        // presenter must already have been assigned via setPresenter, otherwise this call throws a
        // NullPointerException.
        presenter.setPlaybackListener(this);

        swipeRefresh.setOnRefreshListener(this);

        toolbar.setTitle( getIntent().getStringExtra("gname") );

        Bundle bundle = new Bundle();
        genreId = getIntent().getStringExtra("gid");
        bundle.putString("genre_id", genreId);
        // The query key is added only when the intent carries one, so a plain genre listing sends
        // no query.
        if(getIntent().getStringExtra("query") != null){
            bundle.putString("query", getIntent().getStringExtra("query"));
        }
        bundle.putString("type", getIntent().getStringExtra("type"));
        // The initial request always asks for page 1 with force set to false.
        bundle.putBoolean("force", false);
        bundle.putInt("page", 1);

        presenter.request(ApiMethod.getVodList, bundle);

    }



    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }


    private final Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(false);
        }
    };
    // Stops the refresh indicator after a fixed delay
    @Override
    public void onRefresh() {
        // Waits 3 × 1000 = 3000 ms; no new list request is sent on refresh.
        swipeRefresh.postDelayed(hideRefreshRunnable, 3*1000/*milliseconds*/);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The toolbar's up arrow finishes the activity; any other item is handed to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
