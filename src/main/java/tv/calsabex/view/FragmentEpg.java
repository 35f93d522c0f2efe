/*
 * Shows one channel's programme guide for a single day in a list, and lets the user move between
 * days by swipe, arrow buttons or a date picker. Every navigation path follows the same steps:
 * change dayOfMonth, call refreshDay to rebuild the date string, then call loadEpg to send a
 * getEpgList request to the presenter, which later hands the programmes back through showEpgList.
 * The fields date, scrollPosition and scrollToLast carry state between those steps, so they must
 * be set before loadEpg runs. In phone mode the channel comes from the fragment arguments and
 * EpgActivity shows the date; in tablet mode the fragment uses the presenter's last channel and
 * its own date views.
 */
package tv.calsabex.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import calsabex.tv.R;

import tv.calsabex.Channel;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.BaseFragment;
import tv.calsabex.model.EpgAdapter;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.activity.PhonePlayerActivity;

public class FragmentEpg extends BaseFragment
        implements me.everything.android.ui.overscroll.IOverScrollStateListener, DatePickerDialog.OnDateSetListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SwipyRefreshLayout.OnRefreshListener,
        ItemClickSupport.OnItemClickListener
{
    /**
     * Request date in ddMMyy form; setDate writes it, loadEpg sends it, and onItemClick passes it
     * to catch-up playback.
     */
    private String date;
    public EpgAdapter adapter;
    public RecyclerView epgList;
    public LinearLayoutManager layoutManager;
    private int scrollPosition;
    public String channelName;
    public String channelId;
    public int position;
    private TextView nameView, dateView;
    public ProgressBar loadingBar;
    private SwipyRefreshLayout swipeRefresh;
    private ImageButton prevDayButton, nextDayButton;
    private RelativeLayout rootLayout, calendarLayout;
    /**
     * Read from the presenter singleton when the fragment is constructed; true selects the tablet
     * layout with the in-fragment date slider.
     */
    private boolean tvMode = IpTvPresenter.getInstance().isTablet;
    /**
     * Assigned in onViewCreated, so getInstance returns null until a view has been created.
     */
    private static FragmentEpg instance;

    /**
     * Set by a downward swipe to the previous day, so that showEpgList jumps to that day's last
     * programme.
     */
    private boolean scrollToLast = false;
    /**
     * Day number passed to Calendar.set with the shown month; values below 1 or above the month
     * length roll into the neighbouring months, because Calendar is lenient by default.
     */
    public int dayOfMonth = 0;
    private Calendar month = Calendar.getInstance();
    public boolean archive;
    boolean forceReload = false;
    public IpTvPresenter presenter;
    private BaseActivity activity;

    public static FragmentEpg getInstance() {
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        instance = this;
        rootLayout = view.findViewById(R.id.root_epg_fragment_layout);
        calendarLayout = view.findViewById(R.id.epg_calendar_layout);
        nameView = view.findViewById(R.id.name);
        epgList = view.findViewById(R.id.list_epg_per_channel);
        prevDayButton = view.findViewById(R.id.btn_date_slider_left);
        nextDayButton = view.findViewById(R.id.btn_date_slider_right);
        dateView = view.findViewById(R.id.tv_date_slider);
        loadingBar = view.findViewById(R.id.progress_epg_loading);

        layoutManager = new LinearLayoutManager(getContext());
        ListDividerDecoration itemDecorator = new ListDividerDecoration(getContext(), R.drawable.divider);

        epgList.addItemDecoration(itemDecorator);
        epgList.setLayoutManager(layoutManager);
        swipeRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipeEpgRefresh);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        ItemClickSupport.of(epgList).setOnItemClickListener(this);

        dateView.setOnClickListener(this);

        // Today's day of month, for example "07" parsed to 7, seeds dayOfMonth and formats the
        // date before any request is made.
        final String curDay = new SimpleDateFormat("dd").format(new Date());
        dayOfMonth = Integer.parseInt(curDay);
        refreshDay(dayOfMonth);

        // Phone mode removes the calendar bar, requires the arguments position, name, cid and arc,
        // and loads at once; tablet mode takes the presenter's last channel and waits for a
        // navigation event before loading.
        if(!tvMode) {
            rootLayout.removeView(calendarLayout);
            position = getArguments().getInt("position");
            channelName = getArguments().getString("name");
            channelId = getArguments().getString("cid");
            archive = getArguments().getBoolean("arc");
            loadEpg(channelId, position, forceReload);

        } else {
            // The presenter must already be set through setPresenter before the view is created,
            // or this dereference throws.
            channelId = presenter.getLastChannel();
            prevDayButton.setOnClickListener(this);
            nextDayButton.setOnClickListener(this);
        }
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(epgList, me.everything.android.ui.overscroll.OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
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
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Re-reads the presenter's last channel, so a swipe loads whichever channel was chosen
        // most recently.
        channelId = presenter.getLastChannel();
        switch (direction) {
            // TOP goes back one day and asks showEpgList to scroll to the end while keeping
            // scrollPosition; BOTTOM goes forward one day and resets scrollPosition to 0.
            case TOP:
                scrollToLast = true;
                dayOfMonth--;
                refreshDay(dayOfMonth);
                loadEpg(channelId, position, forceReload);
                break;
            case BOTTOM:
                dayOfMonth++;
                refreshDay(dayOfMonth);
                scrollPosition = 0;
                loadEpg(channelId, position, forceReload);
                break;
        }

        IpTvPresenter.logDebug("swipe up/down: " + channelId);
        // Clears the swipe indicator right after the request is sent, not when the data arrives.
        swipeRefresh.setRefreshing(false);
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public void onOverScrollStateChange(me.everything.android.ui.overscroll.IOverScrollDecor source, int oldState, int newState) {
        // New state 1 moves back a day and new state 2 moves forward; any other state is ignored.
        // Unlike the other paths, this keeps the current channelId instead of re-reading it from
        // the presenter.
        switch (newState) {
            case 1:
                dayOfMonth--;
                refreshDay(dayOfMonth);
                loadEpg(channelId, position, forceReload);
                break;

            case 2:
                dayOfMonth++;
                refreshDay(dayOfMonth);
                scrollPosition = 0;
                loadEpg(channelId, position, forceReload);
                break;
        }
    }

    @Override
    public void onRefresh() {}

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // Stamps the tapped programme with this fragment's channel position and name before it
        // goes to the player.
        Channel epgItem = adapter.getProgram(position);
        epgItem.setIndex(this.position);
        epgItem.setTitle(channelName);
        Bundle bundle = new Bundle();

        presenter.setLastChannel(epgItem.getCid());

        // An archived programme counts as catch-up only within 14 days (14 * 86400 = 1,209,600
        // seconds) of its start time, compared in seconds. For example, a show that started 10
        // days ago (864,000 s) qualifies; one from 15 days ago falls through to the playable
        // check.
        boolean isArchived = epgItem.isArchive() && (System.currentTimeMillis() / 1000L - epgItem.getStartTime() <= 14 * 86400);
        // Catch-up items get the request date attached and playable items are marked not starred;
        // anything else returns, and the click does nothing.
        if (isArchived) {
            epgItem.setStarred(true);
            epgItem.setArchive(true);
            epgItem.setCatchup(date);
        } else if (epgItem.isPlayable()) {
            epgItem.setStarred(false);
        } else {
            return;
        }
        // Without a reminder flag the stored parent password is cleared, so the password set
        // below carries null.
        if (!epgItem.isReminder()) {
            presenter.setParentPassword(null);
        }

        epgItem.setPassword(presenter.getParentPassword());
        epgItem.setLocked(true);
        bundle.putString("gmt", epgItem.getStartTimeText());

        // Tablet mode asks the presenter for the stream URL. Phone mode passes the whole item to
        // PhonePlayerActivity and reorders an existing instance to the front instead of stacking a
        // new one.
        if (tvMode) {
            presenter.requestChannelUrl(epgItem);
        } else {
            Intent intent = new Intent(getActivity(), PhonePlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("player_type", "tv");
            intent.putExtra("bundle", epgItem);

            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Refreshes channelId first, so all three branches use the presenter's last channel.
        channelId = presenter.getLastChannel();

        switch (v.getId()) {
            case R.id.btn_date_slider_left:
                dayOfMonth--;
                refreshDay(dayOfMonth);
                scrollPosition = 0;
                loadEpg(channelId, position, forceReload);
                break;

            case R.id.btn_date_slider_right:
                dayOfMonth++;
                refreshDay(dayOfMonth);
                scrollPosition = 0;
                loadEpg(channelId, position, forceReload);
                break;

            // Tapping the date label opens a DatePopup, whose selection comes back through
            // onDateSet.
            case R.id.tv_date_slider:
                DatePopup popup = new DatePopup();
                popup.setDateSetListener(this);
                popup.show(getFragmentManager(), "datePicker");
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        channelId = presenter.getLastChannel();
        // setDate runs before loadEpg because loadEpg sends the date field. dayOfMonth and month
        // are updated afterwards, so later day steps continue from the chosen day.
        setDate(y, m, d);
        loadEpg(channelId, position, forceReload);
        dayOfMonth = d;
        month.set(y, m, 1);
    }

    /**
     * Keeps the shown year and month and replaces only the day; for example, day 0 becomes the
     * last day of the previous month. In phone mode EpgActivity is told the day as well.
     */
    public void refreshDay(int day) {
        Calendar cal = month;
        if(!tvMode) EpgActivity.getInstance().setDay(day);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        setDate(y, m, day);
    }

    public void setDate(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.set(y, m, d);
        // The field date keeps the compact ddMMyy request form, while shownDate holds the
        // "d MMM yy" text shown to the user.
        date = new SimpleDateFormat("ddMMyy").format(c.getTime());
        String shownDate = new SimpleDateFormat("d MMM yy").format(c.getTime());
        // Tablet mode shows the date in this fragment; phone mode writes it into EpgActivity's
        // date view.
        if(tvMode) dateView.setText(shownDate);
        else EpgActivity.getInstance().dateView.setText(shownDate);
    }

    /**
     * Packs the given channel with the current scroll position and date into a getEpgList
     * request, the presenter adds the channel's archive flag; the channel is kept as the last one
     * for the day steps. The results come back through showEpgList.
     */
    public void loadEpg(String cid, int pos, boolean force) {
        Bundle b = new Bundle();
        b.putInt("position_to_scroll", scrollPosition);
        b.putInt("pos", pos);
        b.putBoolean("force", force);
        b.putString("cid", cid);
        b.putString("date", date);
        presenter.setLastChannel(cid);

        presenter.onComplete(ApiMethod.getEpgList, b);
    }

    /**
     * Builds a new adapter on every load. After a backward swipe it scrolls to the last item only
     * when no item is both playable and not archived. Otherwise it returns early, and scrollToLast
     * stays set for the next load.
     */
    public void showEpgList(ArrayList<Channel> epgItems) {
        adapter = new EpgAdapter(getContext(), epgItems);
        epgList.setAdapter(adapter);
        if (scrollToLast) {
            for (int i = 0; i < epgItems.size(); i++) if (epgItems.get(i).isPlayable() & !epgItems.get(i).isArchive()) return;
            epgList.scrollToPosition(epgItems.size() - 1);
            scrollToLast = false;
        }
    }
}
