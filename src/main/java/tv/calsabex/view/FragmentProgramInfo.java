/*
 * Framework fragment that only inflates the fragment_program_info layout without attaching it to
 * the container.
 */
package tv.calsabex.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calsabex.tv.R;

public class FragmentProgramInfo extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_program_info, container, false);
    }
}
