/*
 * Base activity that, right after super.onCreate, fetches the IpTvPresenter through IpTvPlayer and
 * hands it to the subclass, so it is available from onCreate on.
 */
package tv.calsabex.model;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tv.calsabex.presenter.IpTvPlayer;
import tv.calsabex.presenter.IpTvPresenter;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IpTvPresenter presenter = IpTvPlayer.from(this).getPresenter();
        setPresenter(presenter);
    }

    protected abstract void setPresenter(IpTvPresenter appComponent);
}
