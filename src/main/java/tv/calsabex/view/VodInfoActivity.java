/*
 * Shows the details of one video-on-demand title and offers one play button per available stream.
 * onCreate sends a getVodInfo request for the intent's "fid" extra. The presenter answers through
 * onVodDetailsLoaded or onVodDetailsFailed, but only while this activity is its listener, between
 * onResume and onPause. The loaded Film is bound into the text views, rating bar and poster, and
 * kept in vodInfo so button clicks can pass its name to PhonePlayerActivity.
 */
package tv.calsabex.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import calsabex.tv.R;

import tv.calsabex.DataStore;
import tv.calsabex.model.ApiMethod;
import tv.calsabex.model.BaseActivity;
import tv.calsabex.model.Film;
import tv.calsabex.model.FilmSource;
import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.activity.PhonePlayerActivity;

public class VodInfoActivity extends BaseActivity implements IpTvPresenter.VodListener {

  TextView filmName,  filmNameOrig, genreView, imdbRatioLabel, filmwebRatioLabel, actorsView, yearView,
           directorView, countryView, descriptionView;
  ImageView posterView;
  LinearLayout buttonContainer;
  RatingBar ratingBar;
  static DataStore dataHelper;
  /**
   * Replaced by the loaded Film; play-button clicks read its name for the player.
   */
  public Film vodInfo = new Film();
  private IpTvPresenter presenter;
  private RelativeLayout dummyLayout;
  Toolbar toolbar;

  @Override
  protected void setPresenter(IpTvPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vod_info);
    toolbar = (Toolbar) findViewById(R.id.vod_toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    // Stored in a static field, so each new instance replaces the DataStore shared by all
    // instances.
    dataHelper = new DataStore(getApplicationContext());

    filmName = findViewById(R.id.film_name);
    filmNameOrig = findViewById(R.id.film_name_orig);
    genreView = findViewById(R.id.film_genre);
    imdbRatioLabel = findViewById(R.id.vod_imdb_ratio_label);
    filmwebRatioLabel = findViewById(R.id.vod_filmweb_ratio_label);
    actorsView = findViewById(R.id.film_actors);
    yearView = findViewById(R.id.film_year);
    directorView = findViewById(R.id.film_director);
    countryView = findViewById(R.id.film_country);
    descriptionView = findViewById(R.id.film_description);
    posterView = findViewById(R.id.vod_item_poster);
    buttonContainer = (LinearLayout) findViewById(R.id.button_container);
    ratingBar = findViewById(R.id.vod_star_rating);
    dummyLayout = findViewById(R.id.vod_info_dummy);

    // The intent's fid is sent under the key mid; the presenter must already be set when onCreate
    // reaches this point.
    Bundle b = new Bundle();
    String fid = getIntent().getStringExtra("fid");
    b.putString("mid", fid);

    presenter.onComplete(ApiMethod.getVodInfo, b);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The listener is held only while the activity is resumed; a response that arrives while it is
    // paused is not delivered here.
    presenter.setVodListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    presenter.setVodListener(null);
  }

  @Override
  public void onVodDetailsLoaded(Film item) {
    // The views are filled before vodInfo is replaced, and the placeholder layout is hidden once
    // data is present.
    bindVodInfo(item);
    vodInfo = item;
    toolbar.setTitle(item.name);
    toolbar.setSubtitle(item.originalName);
    dummyLayout.setVisibility(View.GONE);
  }

  @Override
  public void onVodDetailsFailed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(VodInfoActivity.this);
    builder.setTitle(getResources().getString(R.string.text_error));
    builder.setMessage(getResources().getString(R.string.message_network_error));
    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        VodInfoActivity.this.finish();
      }
    });
    AlertDialog dialog = builder.create();
    // Skips showing the dialog when the activity is already finishing; its OK button finishes the
    // activity.
    if (!VodInfoActivity.this.isFinishing()) dialog.show();
  }

  private Button createButton(final PlayButtonItem button_item) {
    final Button button = new Button(VodInfoActivity.this);
    // Fixed 46 dp height with 3 dp top and bottom margins, converted through dpToPx; for example,
    // at density 2.0 these become 92 px and 6 px.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(46));
    params.setMargins(0, dpToPx(3), 0, dpToPx(3));
    button.setLayoutParams(params);
    button.setPadding(0, 0, 0, 0);
    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    button.setTextColor(getResources().getColor(R.color.font_color_white));
    button.setText(button_item.getTitle() + " - " + button_item.getLabel());
    button.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC);
    Drawable img = getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp);
    button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

    final Runnable enableButton = new Runnable() {
      public void run() {
        button.setEnabled(true);
      }
    };

    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), PhonePlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("player_type", "vod");
        i.putExtra("fid", button_item.getFid());
        i.putExtra("desc", vodInfo.name);
        startActivity(i);
        // Disables the button right after starting the player and re-enables it 1000 ms later, so
        // a quick double tap starts only one player.
        button.setEnabled(false);
        button.postDelayed(enableButton, 1000);
      }
    });
    return button;
  }

  private void bindVodInfo(Film item) {
    // The IMDb rate is truncated to an int for a 0 to 10 bar; for example, 7.8 gives progress 7.
    int rating = (int) item.getImdbRate().floatValue();

    filmName.setText(item.name);
    filmNameOrig.setText(item.originalName);
    filmwebRatioLabel.setText(item.kinopoiskRate);
    imdbRatioLabel.setText(item.imdbRate);
    ratingBar.setMax(10);
    ratingBar.setProgress(rating);
    genreView.setText(item.genreString);
    actorsView.setText(item.actors);
    yearView.setText(item.year);
    directorView.setText(item.director);
    countryView.setText(item.country);
    descriptionView.setText(item.description);

    // Adds one play button per FilmSource to the container, labelled with title and label joined
    // by " - ".
    for (FilmSource video_stream : item.videos) {
      PlayButtonItem button_item = new PlayButtonItem(video_stream.fid, video_stream.title, video_stream.label);
      Button button = createButton(button_item);
      buttonContainer.addView(button);
    }
    Picasso.with(getApplicationContext()).load(item.posterUrl).into(posterView);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Clears the listener before finishing, so a late response does not reach this closing
        // activity.
        presenter.setVodListener(null);
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Scales dp by screen density and truncates the result; for example, 3 dp at density 1.33 gives
   * 3.99, returned as 3.
   */
  private int dpToPx(int dp) {
    Resources r = getResources();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  dp,  r.getDisplayMetrics());
    return (int)px;
  }
}
