/*
 * Hosts a PreferencesFragment under a toolbar whose title is the "title" string of the nested
 * "bundle" extra. The whole extras bundle becomes the fragment's arguments, and the presenter
 * received through setPresenter is handed to the fragment, so it must be set before onCreate
 * builds that fragment. The toolbar's up arrow simply finishes the activity.
 */
package tv.calsabex;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import calsabex.tv.R;

import tv.calsabex.model.BaseActivity;
import tv.calsabex.presenter.IpTvPresenter;

public class PreferencesActivity extends BaseActivity {

  private IpTvPresenter presenter;

  @Override
  protected void setPresenter(IpTvPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preferences);
    Bundle data = getIntent().getExtras();
    PreferencesFragment fragment = new PreferencesFragment();
    setSupportActionBar((Toolbar) findViewById(R.id.pref_toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    // Throws if the intent has no extras or no nested bundle.
    getSupportActionBar().setTitle(data.getBundle("bundle").getString("title"));
    fragment.setArguments(data);
    fragment.setPresenter(presenter);
    // replace keeps a single fragment in the container instead of stacking a new one on each
    // creation.
    getFragmentManager().beginTransaction().replace(R.id.pref_content, fragment).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
