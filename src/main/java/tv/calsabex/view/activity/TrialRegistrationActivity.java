/*
 * Collects a first name, last name, phone number and Google account email, then sends them to the
 * presenter as a trial-account request while a progress dialog is shown. The presenter reports
 * back through RegistrationCallback. The activity registers itself as that callback in onResume
 * and clears it in onPause, so results only arrive while it is in the foreground. On success it
 * returns RESULT_OK with a "result" extra of true and finishes. The presenter must already be set
 * when super.onCreate returns, because onCreate reads it on the next lines.
 */
package tv.calsabex.view.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;

import calsabex.tv.R;

import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.RegistrationCallback;
import tv.calsabex.view.ScreenMetrics;

public class TrialRegistrationActivity extends BaseActivity implements RegistrationCallback {
    public IpTvPresenter presenter;
    public ProgressDialog progressDialog;
    private Button trialButton, backButton;
    private TextInputEditText nameInput, familyInput, phoneInput;
    private TextInputLayout nameLayout, familyLayout, phoneLayout;
    private SignInButton signInButton;
    private TextView legalNotice;
    /**
     * Stays empty until the account picker returns a name, and the trial button refuses to submit
     * while it is empty.
     */
    private String accountEmail = "";
    private boolean tablet;

    /**
     * Posted in showProgress to close the dialog after three seconds, whether or not the presenter
     * has answered.
     */
    private final Runnable dismissProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_registration);

        // Needs presenter to be non-null here; it is expected to be set through setPresenter
        // during the base class's onCreate.
        tablet = presenter.isTablet;

        legalNotice = (TextView) findViewById(R.id.legal_notice);
        nameLayout = (TextInputLayout) findViewById(R.id.name_layout);
        familyLayout = (TextInputLayout) findViewById(R.id.family_layout);
        phoneLayout = (TextInputLayout) findViewById(R.id.phone_layout);
        nameInput = (TextInputEditText) findViewById(R.id.et_name);
        familyInput = (TextInputEditText) findViewById(R.id.et_family);
        phoneInput = (TextInputEditText) findViewById(R.id.et_phone);
        signInButton = (SignInButton) findViewById(R.id.btn_sign_in);
        trialButton = (Button) findViewById(R.id.btn_get_trial);
        backButton = (Button) findViewById(R.id.btn_get_back);
        // The watcher inserts formatting characters while the user types, which is why the phone
        // value is stripped to digits before it is sent.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        signInButton.setOnClickListener(createSignInClickListener());
        trialButton.setOnClickListener(createTrialClickListener());
        backButton.setOnClickListener(createBackClickListener());
        // Must run after all views are found, since it writes their hints, widths and button text.
        localizeViews();
    }

    private void localizeViews() {
        setSignInButtonText(signInButton, IpTvPresenter.getLocalizedArrayItem(this, "btn_sign_in_title"));
        nameLayout.setHint(IpTvPresenter.getLocalizedArrayItem(this, "et_name_hint"));
        familyLayout.setHint(IpTvPresenter.getLocalizedArrayItem(this, "et_family_hint"));
        phoneLayout.setHint(IpTvPresenter.getLocalizedArrayItem(this, "et_phone_num_hint"));
        trialButton.setHint(IpTvPresenter.getLocalizedArrayItem(this, "btn_get_trial_title"));
        backButton.setHint(IpTvPresenter.getLocalizedArrayItem(this, "btn_cancel"));
        legalNotice.setHint(IpTvPresenter.getLocalizedArrayItem(this, "legacy_text"));

        // For example, a 1080 by 1920 screen gives 1080 for each field; on a tablet with a smaller
        // side of 1200 each field gets 600.
        int minScreenDimension = new ScreenMetrics(getWindowManager()).getMinDimension();

        // On tablets the input fields only take half of the smaller screen side
        if (tablet) {
            minScreenDimension /= 2;
        }

        // The same width is applied to each of the three input fields, reusing one params
        // variable.
        ViewGroup.LayoutParams params = nameInput.getLayoutParams();
        params.width = minScreenDimension;
        nameInput.setLayoutParams(params);

        params = familyInput.getLayoutParams();
        params.width = minScreenDimension;
        familyInput.setLayoutParams(params);

        params = phoneInput.getLayoutParams();
        params.width = minScreenDimension;
        phoneInput.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.setViewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.setViewCallback((RegistrationCallback) null);
    }

    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAndFinish();
            }
        };
    }

    private View.OnClickListener createTrialClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle accountBundle = new Bundle();
                // Fields are checked in order: name, family name, phone, then account. The first
                // empty one gets focus and an error or toast, and no request is sent.
                if (nameInput.getText().toString().isEmpty()) {
                    nameInput.requestFocus();
                    nameInput.setError(IpTvPresenter.getLocalizedArrayItem(TrialRegistrationActivity.this, "empty_field_title"));
                } else if (familyInput.getText().toString().isEmpty()) {
                    familyInput.requestFocus();
                    familyInput.setError(IpTvPresenter.getLocalizedArrayItem(TrialRegistrationActivity.this, "empty_field_title"));
                } else if (phoneInput.getText().toString().isEmpty()) {
                    phoneInput.requestFocus();
                    phoneInput.setError(IpTvPresenter.getLocalizedArrayItem(TrialRegistrationActivity.this, "empty_field_title"));
                } else if (accountEmail.isEmpty()) {
                    signInButton.requestFocus();
                    Toast.makeText(TrialRegistrationActivity.this, IpTvPresenter.getLocalizedArrayItem(TrialRegistrationActivity.this, "btn_sign_in_title"), Toast.LENGTH_SHORT).show();
                } else {
                    accountBundle.putString("email", accountEmail);
                    accountBundle.putString("firstname", nameInput.getText().toString());
                    accountBundle.putString("lastname", familyInput.getText().toString());
                    // Only digits are kept, so "(555) 123-4567" is sent as "5551234567".
                    accountBundle.putString("phone", phoneInput.getText().toString().replaceAll("[^\\d]", ""));
                    presenter.request(ApiMethod.getTestAccount, accountBundle);
                    // The dialog is shown after the request is queued; onSuccess, onFailure or the
                    // three-second task closes it.
                    showProgress();
                }
            }
        };
    }

    public void showProgress() {
        // One dialog is created lazily and reused on later submits.
        if (progressDialog == null) {
            progressDialog =  new ProgressDialog(this, R.style.CustomAlertDialogTheme);
        }
        progressDialog.setTitle(IpTvPresenter.getLocalizedArrayItem(this, "message_please_wait"));
        progressDialog.setMessage(IpTvPresenter.getLocalizedArrayItem(this, "message_entering"));
        // Stops a touch outside the dialog from closing it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Removing the pending task before posting it again restarts the three-second timer, so an
        // earlier call cannot close a dialog shown later.
        getWindow().getDecorView().removeCallbacks(dismissProgressTask);
        getWindow().getDecorView().postDelayed(dismissProgressTask, 3000L);
    }

    private View.OnClickListener createSignInClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlayServicesAvailable(TrialRegistrationActivity.this)) {
                    // Limits the picker to Google accounts.
                    String[] setType = {"com.google"};
                    Intent googleAccountChoose = AccountPicker.newChooseAccountIntent(null, null,
                            setType, false, null, null, null, null);
                    // Request code 11 is matched in onActivityResult to read the chosen account.
                    startActivityForResult(googleAccountChoose, 11);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data, the stored email and the button text stay as they were.
        if (data == null) return;
        switch (requestCode) {
            case 11:
                // KEY_ACCOUNT_NAME carries the chosen account's name, which is also shown on the
                // sign-in button.
                accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                setSignInButtonText(signInButton, accountEmail);
                break;
        }
    }

    @Override
    protected void setPresenter(IpTvPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess() {
        Intent result = new Intent();
        result.putExtra("result", true);
        // The caller receives RESULT_OK together with the "result" extra.
        setResult(Activity.RESULT_OK, result);
        dismissAndFinish();
    }

    @Override
    public void onFailure(String message) {
        // Only the dialog is closed; the activity stays open so the form can be submitted again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void dismissAndFinish() {
        // Closing the dialog before finish keeps it from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    protected void setSignInButtonText(SignInButton signInButton, String buttonText) {
        // Writes the text into the first TextView child found inside the SignInButton and stops
        // there; if it has no TextView child, nothing changes.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it shows
     * the library's error dialog with request code 2404 and still returns false, so the sign-in
     * click must be repeated after the problem is resolved.
     */
    public boolean isPlayServicesAvailable(Activity resultActivity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int sResultCode = apiAvailability.isGooglePlayServicesAvailable(resultActivity);
        if (sResultCode != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(sResultCode)) {
                return false;
            } else {
                apiAvailability.getErrorDialog(resultActivity, sResultCode, 2404).show();
                return false;
            }
        }
        return true;
    }
}
