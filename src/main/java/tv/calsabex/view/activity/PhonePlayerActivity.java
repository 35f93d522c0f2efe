package tv.calsabex.view.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import calsabex.tv.R;

import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.fragment.FragmentPlayer;

/**
 * Hosts the player fragment full screen on phones.
 */
public class PhonePlayerActivity extends BaseActivity {
    private IpTvPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_player);

        FrameLayout playerFrame = (FrameLayout) findViewById(R.id.player_activity_frame);
        // The player fragment is added into the frame and committed right away; after a
        // configuration change the restored one stays alone.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(playerFrame.getId(), new FragmentPlayer())
                    .commit();
    }

    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        // The presenter is only stored here; this activity makes no calls on it itself.
        this.presenter = presenter;
    }
}
