/*
 * Hosts the EpgGridView programme grid, a floating button that brings the grid back to the current
 * time, and a category menu. The grid asks for data through onLoadRequested, which reaches the
 * presenter only while setLoading(true) is in effect; the presenter answers through
 * onProgramsLoaded. Setup needs the presenter injected first and a MainActivity host, because
 * onViewCreated registers this fragment as the presenter's EPG listener and as the activity's
 * category listener.
 */
package tv.calsabex.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.Channel;
import tv.calsabex.MainActivity;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.BaseFragment;
import tv.calsabex.presenter.IpTvPresenter;

public class FragmentEpgGrid extends BaseFragment implements View.OnClickListener, MainActivity.CategoryListener, IpTvPresenter.EpgListener, EpgGridView.GridListener
{
    public FloatingActionButton fab;
    public EpgGridView gridView;
    private ProgressBar progressBar;

    private static FragmentEpgGrid instance;
    /**
     * Gate for onLoadRequested, switched by setLoading.
     */
    private boolean loadingActive = false;
    /**
     * Posted 3 seconds after loading starts, so the progress bar disappears even if no data
     * arrives.
     */
    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
        }
    };
    public IpTvPresenter presenter;
    private BaseActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        return inflater.inflate(R.layout.fragment_epg_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        gridView = (EpgGridView)view.findViewById(R.id.epg_grid);
        fab = (FloatingActionButton)view.findViewById(R.id.fab_scroll_cur);
        progressBar = view.findViewById(R.id.progress_grid);

        // Needs the presenter from setPresenter, and the cast below needs the injected activity to
        // be a MainActivity.
        presenter.setEpgListener(this);
        fab.setOnClickListener(this);
        gridView.setEpgGridViewListener(this);

        ((MainActivity)activity).setCategoryListener(this);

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
    public void onScrollingChanged(boolean fingerDown) {
        if (fingerDown) {
            fab.hide();
        } else {
            fab.show();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_scroll_cur) {
            gridView.setStripeToCurTime();
        }
    }

    @Override
    public void onLoadRequested(long startTime, int period) {
        // Requests are dropped unless loading is active; the start time in epoch seconds and the
        // period are sent as decimal strings.
        if (loadingActive) {
            Bundle bundle = new Bundle();
            bundle.putString("date", String.valueOf(startTime));
            bundle.putString("period", String.valueOf(period));
            presenter.loadEpgGridData(bundle);
        }

    }

    @Override
    public void onProgramsLoaded(ArrayList<tv.calsabex.model.Channel> data) {
        // Hiding the bar both here and in hideProgressTask covers both the data path and the
        // timeout path.
        progressBar.setVisibility(View.GONE);
        gridView.setGridViewData(data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_grid, menu);

        MenuItem menuCat = menu.findItem(R.id.grid_cat);
        // Tints the category icon white; SRC_IN keeps the icon's shape and replaces its colours.
        menuCat.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        menuCat.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((MainActivity)getActivity()).showDialog(getActivity(), "", 106, null);
                // Returning false leaves the click unconsumed, so normal menu handling continues.
                return false;
            }
        });
    }


    @Override
    public void onDateChanged(String date) {
        MainPagerAdapter.getInstance().setGridNote(date);
    }

    @Override
    public void onCategoryChosen(String category) {
        // Category choices can arrive before the view exists; without a grid they are simply
        // ignored.
        if(gridView == null) {
            return;
        }
        gridView.setFilter(category);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if(gridView == null) {
            return;
        }
        // Starting a load enables refresh on the grid, redraws it and schedules the progress bar
        // to hide 3000 ms later; stopping disables refresh and blocks further load requests.
        if (isLoading) {
            loadingActive = true;
            gridView.setRefreshEnabled(true);
            gridView.postInvalidate();
            getView().postDelayed(hideProgressTask, 3000L);
        } else {
            loadingActive = false;
            gridView.setRefreshEnabled(false);
        }
    }

    @Override
    public void onProgrammeClick(final Channel epgItem) {
        Bundle bundle = new Bundle();
        // Opens the programme dialog with the item, then loads that channel's guide for the
        // programme's catch-up date at the channel's index in the grid.
        bundle.putSerializable("epg_item", epgItem);
        ((MainActivity)getActivity()).showDialog(getActivity(), null, 107, bundle);
        loadEpg(epgItem.getCid(), gridView.indexOfChannel(epgItem.getCid()), false, epgItem.getCatchup());
    }

    /**
     * Builds the same getEpgList request as FragmentEpg, but always with scroll position 0 and
     * force false; the channel is kept as the last one for the guide's day steps.
     */
    public void loadEpg(String cid, int pos, boolean force, String date) {
        Bundle b = new Bundle();
        b.putInt("position_to_scroll", 0);
        b.putInt("pos", pos);
        b.putBoolean("force", false);
        b.putString("cid", cid);
        b.putString("date", date);
        presenter.setLastChannel(cid);

        presenter.onComplete(ApiMethod.getEpgList, b);
    }
}
