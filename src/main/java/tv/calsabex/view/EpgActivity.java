/*
 * Screen that shows one channel's programme guide in a FragmentEpg and lets the user step across
 * channels and days. onCreate forwards the intent extras to the fragment, builds a horizontal
 * snapping strip from the channel list cached in the presenter, and wires the buttons. A snapped
 * scroll or a day change updates the fragment's channel or day and calls its loadEpg. The selected
 * day lives in FragmentEpg, which both this activity and the date popup reach through
 * FragmentEpg.getInstance(). The static instance field holds the latest activity for other
 * classes.
 */
package tv.calsabex.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import calsabex.tv.R;

import tv.calsabex.Channel;
import tv.calsabex.ChannelRecyclerAdapter;
import tv.calsabex.MainActivity;
import tv.calsabex.SnappyLinearLayoutManager;
import tv.calsabex.SnappyRecyclerView;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;

public class EpgActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Injected through setPresenter and must be non-null by the time onCreate reads the channel
     * cache.
     */
    IpTvPresenter presenter;
    private ArrayList<Channel> channels = new ArrayList<>();
    String channelId;
    /**
     * Index into channels of the channel shown. It starts from the intent, is corrected by a title
     * match, and then follows the buttons and the snapped scroll.
     */
    int position;
    ChannelRecyclerAdapter adapter;
    /**
     * cid of the channel at position, passed to every loadEpg call.
     */
    private String currentCid;
    String channelName;
    boolean archive;
    private SnappyLinearLayoutManager layoutManager;
    private ImageButton dateLeftButton;
    private ImageButton dateRightButton;
    private ImageButton channelLeftButton;
    private ImageButton channelRightButton;
    private SwipeRefreshLayout refreshLayout;
    private SnappyRecyclerView recyclerView;
    public TextView dateView;
    /**
     * Only ever reset to 0, by the next-day button.
     */
    private int pageOffset;
    /**
     * Selected day
     */
    private int dayOfMonth = 0;
    /**
     * Six-digit ddMMyy code of the date last shown in the label.
     */
    private String dateCode;
    FragmentEpg epgFragment;
    /**
     * Most recently created instance. It is overwritten by every onCreate and cleared when that
     * instance is destroyed.
     */
    private static EpgActivity instance;
    /**
     * Passed unchanged as the third argument of every loadEpg call here.
     */
    boolean reloading = false;

    public static EpgActivity getInstance() {
        return instance;
    }

    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built so that getInstance returns this activity from here on.
        instance = this;
        setContentView(R.layout.activity_epg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.epg_toolbar);
        setSupportActionBar(toolbar);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        channelName = getIntent().getStringExtra("name");
        channelId = getIntent().getStringExtra("cid");
        archive = getIntent().getBooleanExtra("arc", false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        final Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("name", channelName);
        args.putString("cid", channelId);
        args.putBoolean("arc", archive);

        epgFragment = new FragmentEpg();
        ft.replace(R.id.frame_epg_fragment_layout, epgFragment);

        // Arguments are attached before commit, so the fragment has them when it is created.
        epgFragment.setArguments(args);
        ft.commit();

        channelRightButton = (ImageButton) findViewById(R.id.btn_channel_slider_right);
        channelLeftButton = (ImageButton) findViewById(R.id.btn_channel_slider_left);
        dateLeftButton = (ImageButton) findViewById(R.id.btn_date_slider_left);
        dateRightButton = (ImageButton) findViewById(R.id.btn_date_slider_right);
        dateView = (TextView) findViewById(R.id.tv_date_slider_act);
        recyclerView = (SnappyRecyclerView) findViewById(R.id.rvContacts);
        // "dd" gives today's day as two digits; for example "07" parses to 7. Only this seeds the
        // label, since getDay reads the fragment's own value.
        dayOfMonth = Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
        setDayOfMonth(dayOfMonth);

        // The cache key is the API URL followed by "channelListToEpg". On a miss no adapter or
        // layout manager is made, and the channel buttons do nothing.
        channels = presenter.channelEpgCache.get(presenter.getApiUrl()+"channelListToEpg");

        if (channels != null) {

            adapter = new ChannelRecyclerAdapter(channels);
            recyclerView.setAdapter(adapter);

            // The first channel whose title equals the intent's name sets position; if none
            // matches, the intent's position is kept and used at the getItem below.
            for (int i = 0; i < channels.size(); i++) {
                Channel c = (Channel) adapter.getItem(i);
                if (c.getTitle().equals(channelName)) {
                    position = i;
                    break;
                }
            }

            layoutManager = new SnappyLinearLayoutManager(this);
            layoutManager.setOrientation(SnappyLinearLayoutManager.HORIZONTAL);
            layoutManager.scrollToPosition(position);
            recyclerView.setLayoutManager(layoutManager);

            Channel channel = (Channel) adapter.getItem(position);
            currentCid = channel.getCid();
        }


        channelLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutManager == null) {
                    return;
                }

                // Stops at the first channel; position only moves while it is 1 or more.
                if (position >= 1) {
                    position = position - 1;
                    layoutManager.smoothScrollToPosition(recyclerView, null, position);
                }
            }
        });
        channelRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutManager == null) {
                    return;
                }

                // Stops at the last channel.
                if (position < channels.size() - 1) {
                    position = position + 1;
                    layoutManager.smoothScrollToPosition(recyclerView, null, position);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs on every scroll state change, not just when scrolling settles, so one swipe
                // can start several loads. It updates the fragment's channelId before loadEpg.
                position = layoutManager.getSnappedPosition();
                Channel channel = (Channel) adapter.getItem(position);
                currentCid = channel.getCid();
                epgFragment.channelId = currentCid;
                epgFragment.loadEpg(currentCid, position, reloading);
            }
        });

        dateView.setOnClickListener(this);
        dateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves the fragment's day back by one and refreshes it before loading, so the
                // fragment holds the new day before it reloads the current channel.
                setDay(getDay() - 1);
                FragmentEpg.getInstance().refreshDay(getDay());
                FragmentEpg.getInstance().loadEpg(currentCid, position, reloading);
            }
        });
        dateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setDay(getDay() + 1);
                FragmentEpg.getInstance().refreshDay(getDay());
                // The next-day path also resets pageOffset before reloading.
                pageOffset = 0;
                FragmentEpg.getInstance().loadEpg(currentCid, position, reloading);
            }
        });
    }


    /**
     * Read from the fragment singleton, so the fragment must already exist when a day button is
     * pressed.
     */
    public int getDay() {
        return FragmentEpg.getInstance().getDayOfMonth();
    }

    public void setDay(int day) {
        FragmentEpg.getInstance().setDayOfMonth(day);
    }

    /**
     * Only the date label is handled. The popup is shown with the fragment's FragmentManager, and
     * the picked date comes back to onDateSet here.
     */
    @Override
    public void onClick(View v) {

        // Date
        if (v.getId() == R.id.tv_date_slider_act) {
            DatePopup newFragment = new DatePopup();
            newFragment.setDateSetListener(this);

            newFragment.show(FragmentEpg.getInstance().getFragmentManager(), "datePicker");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points at this activity, so destroying an older activity
        // does not wipe a newer one's reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's back arrow closes the screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Does not change the date itself; the fragment receives the picked year, month and day.
        FragmentEpg.getInstance().onDateSet(view, year, month, day);
    }

    /**
     * month is 0-based, as in Calendar. Since set keeps lenient rollover, a day of 0 becomes the
     * last day of the previous month, and that date is the one formatted.
     */
    public void updateDateLabel(int year, int month, int day) {
        Calendar cl = Calendar.getInstance();
        cl.set(year, month, day);
        dateCode = new SimpleDateFormat("ddMMyy").format(cl.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        // Twelve short names in Calendar month order, index 0 for the first month; "MMM" in the
        // pattern picks from these.
        String[] months = { "STY", "LUT", "MAR", "KWI", "MAJ", "CZE", "LIP", "SIE", "WRZ", "PAŹ", "LIS", "GRU" };
        DateFormatSymbols symbols = new DateFormatSymbols();
        // "MMM" reads the short month names
        symbols.setShortMonths(months);
        dateFormat.setDateFormatSymbols(symbols);
        String dateString = dateFormat.format(cl.getTime());
        dateView.setText(dateString);
    }

    /**
     * Always uses the current year and month, so only the day can differ from today.
     */
    public void setDayOfMonth(int day) {
        Calendar cl = Calendar.getInstance();
        int year = cl.get(Calendar.YEAR);
        int month = cl.get(Calendar.MONTH);

        updateDateLabel(year, month, day);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Channel channel = (Channel) parent.getItemAtPosition(position);

        // Opens only archived channels whose start time is at most 14*24*3600 = 1,209,600 seconds
        // before now. Milliseconds are divided by 1000 to compare in seconds.
        if (channel.isArchive() == true && ((System.currentTimeMillis() / 1000) - channel.getStartTime()) <= 14*24*3600) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle", channel);
            presenter.requestChannelUrl(channel);

            // A progress indicator is shown on MainActivity while the presenter requests the
            // stream URL.
            MainActivity.getInstance().showProgress(null, null);
        }

    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
    }
}
