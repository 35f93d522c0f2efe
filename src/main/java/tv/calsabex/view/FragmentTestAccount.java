/*
 * Fragment that shows the fixed test-account layout and returns the same inflated view every time
 * its view is requested.
 */
package tv.calsabex.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calsabex.tv.R;

public class FragmentTestAccount extends Fragment
{
  View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates only on the first call; later calls return the cached view.
    if (rootView == null) rootView = inflater.inflate(R.layout.fragment_test_account, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
