/*
 * Framework fragment that only inflates activity_vod_info, the same layout VodInfoActivity uses.
 */
package tv.calsabex.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calsabex.tv.R;

public class FragmentVodInfo extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_vod_info, container, false);
    }
}
