/*
 * Shows the first-launch screen with two buttons. Only the "have not" button has an action: it
 * opens trial registration for a result under request code 1. A click on the other button falls
 * through to the default case and does nothing.
 */
package tv.calsabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import calsabex.tv.R;

import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;

public class FirstStartActivity extends BaseActivity implements android.view.View.OnClickListener {
    private Button haveButton, haveNotButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);

        haveButton = (Button) findViewById(R.id.btn_have);
        haveNotButton = (Button) findViewById(R.id.btn_have_not);
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        haveButton.setOnClickListener(this);
        haveNotButton.setOnClickListener(this);
    }

    @Override
    protected void setPresenter(IpTvPresenter presenter) {

    }

    @Override
    public void onClick(View v) {
        switch (v. getId()) {
            case R.id.btn_have_not:
                startActivityForResult(new Intent(this, TrialRegistrationActivity.class), 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early when the finished activity sent back no result Intent.
        if (data == null) return;
    }

}
