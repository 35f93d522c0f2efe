package tv.calsabex.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tv.calsabex.presenter.IpTvPresenter;

/**
 * Pager adapter for the tabs channels, EPG grid and, with VOD in the package, VOD.
 */
public class MainPagerAdapter  extends FragmentPagerAdapter {
    private Context context;
    private static MainPagerAdapter instance;
    private String gridNote = "";
    /** False for a package without VOD: only the channels and EPG grid pages are shown. */
    public boolean hasVod = true;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // The latest constructed adapter is kept in a static field so other code can update the
        // grid tab title through getInstance().
        instance = this;
    }

    public static MainPagerAdapter getInstance() {
        return instance;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            // A new fragment is built for each requested position; any position outside 0..2
            // yields null.
            case 0: return new FragmentChannels();
            case 1: return new FragmentEpgGrid();
            case 2: return new FragmentVod();
            default: return null;
        }
    }

    public void setGridNote(String gridNote) {
        // The note is put on a second line under the grid tab title; notifyDataSetChanged() tells the pager to
        // refresh its titles.
        this.gridNote = "\n" + gridNote;
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: return IpTvPresenter.getLocalizedArrayItem(context, "tab_tv");
            case 1: return IpTvPresenter.getLocalizedArrayItem(context, "tab_grid") + gridNote;
            case 2: return IpTvPresenter.getLocalizedArrayItem(context, "tab_vod");
            default: return null;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases handled in getItem(int) and getPageTitle(int).
        return hasVod ? 3 : 2;
    }
}
