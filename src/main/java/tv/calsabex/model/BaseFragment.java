/*
 * Base fragment that gives subclasses their host activity and the presenter. Android calls
 * onAttach before onCreate, so setActivity runs first, and only when the host is a BaseActivity;
 * setPresenter then receives the presenter that IpTvPlayer returns for the fragment's context.
 */
package tv.calsabex.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.calsabex.presenter.IpTvPlayer;
import tv.calsabex.presenter.IpTvPresenter;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IpTvPresenter presenter = IpTvPlayer.from(getContext()).getPresenter();
        setPresenter(presenter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            setActivity((BaseActivity)context);
        }
    }

    protected abstract void setActivity(BaseActivity activity);

    protected abstract void setPresenter(IpTvPresenter appComponent);
}
