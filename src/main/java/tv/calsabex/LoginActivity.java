/*
 * Drives the sign-in screen: it fills the login and password fields from default shared
 * preferences, sends a login request through the presenter when both are non-empty, and then
 * either finishes with RESULT_OK when the presenter calls onSuccess or shows a toast and clears
 * the password when it calls onFailure. The presenter arrives through setPresenter and must be
 * non-null by the time onCreate uses it, right after super.onCreate. Callbacks are registered with
 * the presenter in onResume and removed in onPause, so results that arrive while paused do not
 * reach this screen. Field widths, the drawn background and localized texts are refreshed on
 * creation, layout changes and configuration changes.
 */
package tv.calsabex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calsabex.tv.R;

import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.RegistrationCallback;
import tv.calsabex.view.ScreenMetrics;
import tv.calsabex.view.activity.TrialRegistrationActivity;

public class LoginActivity extends BaseActivity implements
        android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        RegistrationCallback,
        View.OnClickListener,
        View.OnLayoutChangeListener,
        IpTvPresenter.SettingsListener {

  /**
   * Set to the newest screen in onCreate, and cleared in onDestroy only if it still points at this
   * object, so destroying an older screen does not wipe a newer screen's reference.
   */
  public static LoginActivity instance;

  private static String[] requiredPermissions = {
          Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.SYSTEM_ALERT_WINDOW
  };
  /**
   * Preference key whose presence means a language was chosen earlier; when it is absent, onCreate
   * shows the language chooser instead.
   */
  private final String localeKey = "locale";
  private RelativeLayout scrollContainer;
  private ImageView logoView;
  private RelativeLayout signInContainer;
  private RelativeLayout formsContainer;
  private Button buyAccountButton;
  private EditText passwordField;
  private TextInputLayout loginLayout;
  private EditText loginField;
  private TextView signInText;
  private ImageView signInIcon;
  private Button testAccountButton;
  private CoordinatorLayout mainContent;
  public ProgressDialog progressDialog;
  private IpTvPresenter presenter;
  private SharedPreferences preferences;
  /**
   * Copied from presenter.isTablet in onCreate; when true, updateLayoutWidths halves the width
   * given to the fields and the sign-in button.
   */
  private boolean halfWidth;
  private String pendingMessage = "";

  @Override
  protected void setPresenter(IpTvPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // A saved locale is applied straight away; otherwise the chooser is opened through
    // MainActivity. A NullPointerException from that call is caught and logged so the rest of
    // onCreate still runs.
    if (preferences.contains(localeKey)) {
      presenter.setLocale(preferences.getString(localeKey, "pl"), false);
    } else {
      try {
        MainActivity.getInstance().showDialog(this, presenter.getLocalizedArrayItem(this, "lang_chooser_header"), 109, null);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
    instance = this;
    scrollContainer = (RelativeLayout) findViewById(R.id.login_scroll_container);
    formsContainer = (RelativeLayout) findViewById(R.id.input_forms_container);
    logoView = (ImageView) findViewById(R.id.login_logo);
    signInIcon = (ImageView) findViewById(R.id.btnSignIn_icon);
    loginField = (EditText) findViewById(R.id.tfLogin);
    passwordField = (EditText) findViewById(R.id.tfPassword);
    loginLayout = (TextInputLayout) findViewById(R.id.tfLogin_layout);
    signInText = (TextView) findViewById(R.id.btnSignIn_text);
    signInContainer = (RelativeLayout) findViewById(R.id.btnSignIn_container);
    testAccountButton = (Button) findViewById(R.id.link_get_test_account);
    buyAccountButton = (Button) findViewById(R.id.link_buy_new_account);
    mainContent = (CoordinatorLayout) findViewById(R.id.login_main_content);
    testAccountButton.setOnClickListener(this);
    buyAccountButton.setOnClickListener(this);
    signInContainer.setOnClickListener(this);
    scrollContainer.addOnLayoutChangeListener(this);
    // Asks the presenter about ApiMethod.trialIsGranted with no arguments; no answer is read here.
    presenter.request(ApiMethod.trialIsGranted, null);

    halfWidth = presenter.isTablet;
    // Swaps the icon, text colour and background between the pressed look on ACTION_DOWN and the
    // released look on ACTION_UP. Returning false leaves the event unconsumed, so the click
    // listener set above still fires.
    signInContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (android.support.v4.view.MotionEventCompat.getActionMasked(event)) {
          case (MotionEvent.ACTION_UP):
            signInIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_tv_black_24dp));
            signInText.setTextColor(getResources().getColor(R.color.colorDarkGray));
            signInContainer.setBackground(getResources().getDrawable(R.drawable.button_white_up));
            break;
          case (MotionEvent.ACTION_DOWN):
            signInIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_tv_white_24dp));
            signInText.setTextColor(getResources().getColor(R.color.font_color_white));
            signInContainer.setBackground(getResources().getDrawable(R.drawable.button_white_down));
            break;
        }
        return false;
      }
    });
    // Prefills the saved credentials, or empty strings when none are stored.
    loginField.setText(preferences.getString("login", ""));
    passwordField.setText(preferences.getString("password", ""));
  }

  /**
   * Because super is never called, Back does nothing, so the screen closes only through finish()
   * in onSuccess or after a successful trial registration.
   */
  @Override
  public void onBackPressed() {
    //prevent going back
  }

  @Override
  public void onLanguageChanged() {
    updateTexts();
  }

  /**
   * Reloads every visible string from the presenter's localized arrays; it runs on resume, on
   * configuration change and when the language changes.
   */
  private void updateTexts() {
    loginField.setHint(presenter.getLocalizedArrayItem(this, "login_placeholder"));
    passwordField.setHint(presenter.getLocalizedArrayItem(this, "loginPassword"));
    signInText.setText(presenter.getLocalizedArrayItem(this, "loginSignIn"));
    buyAccountButton.setText(presenter.getLocalizedArrayItem(this, "text_buy_new_account"));
    testAccountButton.setText(presenter.getLocalizedArrayItem(this, "text_get_test_account"));
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right,
                             int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Runs on every layout pass of the scroll container and rebuilds a bitmap matching its new
    // bounds; left 0, right 1080, top 0, bottom 1920 gives a 1080x1920 background.
    scrollContainer.setBackground(createBackground(right - left, bottom - top));
  }

  /**
   * Draws the portrait or landscape image across the top of a new width x height ARGB bitmap;
   * Bitmap.createBitmap throws if either size is 0.
   */
  private Drawable createBackground(int width, int height) {
    Bitmap holder = BitmapFactory.decodeResource(getResources(), R.drawable.login_bg_port);
    Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bg);
    c.drawARGB(0, 0, 0, 0);
    Paint p = new Paint();
    p.setColor(Color.BLACK);
    c.drawRect(0, 0, 100, 100, p);
    Bitmap img = null;
    if (isPortrait()) {
      img = BitmapFactory.decodeResource(getResources(), R.drawable.login_bg_port);
    } else {
      img = BitmapFactory.decodeResource(getResources(), R.drawable.bg_png);
    }
    // scale the image to the full width, keeping its aspect ratio
    Rect src = new Rect(0, 0, img.getWidth(), img.getHeight());
    // Multiplying before dividing keeps precision: a 720x1280 image at width 1080 gets height
    // 1080*1280/720 = 1920. Anything below dst stays transparent, and anything past the bitmap's
    // height is cut off.
    Rect dst = new Rect(0, 0, width, (width * img.getHeight()) / img.getWidth());
    c.drawBitmap(img, src, dst, null);
    return new BitmapDrawable(getResources(), bg);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sizes the fields once the content view exists.
    updateLayoutWidths();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateTexts();
    updateLayoutWidths();
  }

  /**
   * Gives both fields and the sign-in button the same width, the screen's smaller dimension,
   * halved when halfWidth is set: 1080x1920 gives 1080, or 540 when halved. The forms container is
   * then padded down by the logo's layout height plus 100 pixels.
   */
  private void updateLayoutWidths() {
    int minDimen = new ScreenMetrics(getWindowManager()).getMinDimension();
    if (halfWidth) {
      minDimen /= 2;
    }
    // A missing view or layout params object is only logged, and any widths already set stay
    // applied.
    try {
      ViewGroup.LayoutParams params = loginField.getLayoutParams();
      params.width = minDimen;
      loginField.setLayoutParams(params);
      params = passwordField.getLayoutParams();
      params.width = minDimen;
      passwordField.setLayoutParams(params);
      params = signInContainer.getLayoutParams();
      params.width = minDimen;
      signInContainer.setLayoutParams(params);
      params = logoView.getLayoutParams();
      formsContainer.setPadding(0, params.height + 100, 0, 0);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSignIn_container:
        // Both fields must be non-empty. Then the credentials go to the presenter in a Bundle
        // under the keys login and password, and a progress dialog appears; otherwise onFailure
        // shows the prompt, which also clears the password.
        if (!loginField.getText().toString().equals("") &
                !passwordField.getText().toString().equals("")) {
          Bundle bundle = new Bundle();
          bundle.putString("login", loginField.getText().toString());
          bundle.putString("password", passwordField.getText().toString());
          presenter.request(ApiMethod.login, bundle);
          showProgress(null, null);
        } else {
          onFailure(getString(R.string.text_enter_valid_login_and_pass));
        }
        break;
      case R.id.link_buy_new_account:
        // Opens the shop page in whichever app handles ACTION_VIEW for that address.
        Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("http://tvshop.example/pl/shop"));
        startActivity(webIntent);
        break;
      case R.id.link_get_test_account:
        // Request code 1568 is matched again in onActivityResult.
        startActivityForResult(new Intent(this, TrialRegistrationActivity.class),
                1568);
        break;
    }
  }

  @Override
  public void onSuccess() {
    // Dismisses any progress dialog, re-enables sign-in, and returns RESULT_OK with an empty
    // intent to the caller before finishing.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    Intent returnIntent = new Intent();
    signInContainer.setEnabled(true);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  @Override
  public void onFailure(String message) {
    // The long toast is placed just below the sign-in button, at the button's on-screen y plus its
    // height: y 800 and height 120 put it 920 from the top. The initial array values are
    // overwritten by getLocationOnScreen.
    Toast toast = Toast.makeText(getApplicationContext(),
            message, Toast.LENGTH_LONG);
    int loc[] = new int[]{0, 1};
    signInContainer.getLocationOnScreen(loc);
    toast.setGravity(Gravity.TOP, 0, loc[1] + signInContainer.getHeight());
    toast.show();
    signInContainer.setEnabled(true);
    // Cleared so a retry needs the password typed again.
    passwordField.setText("");
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onPause() {
    // Unhooks both listeners so the presenter stops calling back while the screen is paused, and
    // onResume hooks them again. The dialog is dismissed but kept for reuse by showProgress.
    super.onPause();
    presenter.setRegistrationCallback(null);
    presenter.setSettingsListener(null);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    presenter.setRegistrationCallback(this);
    presenter.setSettingsListener(this);
    updateTexts();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (instance == this) instance = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result without data is ignored.
    if(data == null){
      return;
    }
    // When trial registration reports result true, this screen also finishes, without setting a
    // result code of its own.
    if (requestCode == 1568) {
      if (data.getBooleanExtra("result", false)) {
        System.out.println("");
        finish();
      }
    }
  }

  /**
   * GONE also removes the link from the layout, so the views below it move up.
   */
  public void hideTestAccountButton() {
    testAccountButton.setVisibility(View.GONE);
  }

  private boolean isPortrait() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Reuses one dialog and fills a null title or message with localized defaults. Each call cancels
   * any pending auto-hide and schedules a new one, so the dialog closes at most 3000 ms after the
   * latest call even if no result arrives.
   */
  public void showProgress(String title, String message) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogTheme);
    }
    if (title != null) {
      progressDialog.setTitle(title);
    } else {
      progressDialog.setTitle(presenter.getLocalizedArrayItem(this, "message_please_wait"));
    }
    if (message != null) {
      progressDialog.setMessage(message);
    } else {
      progressDialog.setMessage(presenter.getLocalizedArrayItem(this, "message_entering"));
    }
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
    getWindow().getDecorView().removeCallbacks(hideProgressTask);
    getWindow().getDecorView().postDelayed(hideProgressTask, 3000);
  }

  /**
   * Posted on the decor view by showProgress; it only dismisses the dialog, so the same object is
   * reused on the next call.
   */
  private final Runnable hideProgressTask = new Runnable() {
    @Override
    public void run() {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
  };
}
