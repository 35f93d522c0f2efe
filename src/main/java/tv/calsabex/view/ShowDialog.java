/*
 * Dialog fragment whose content depends on the "tag" argument: a protection-code prompt, a VOD
 * search box, protection settings, or a form to change the code. onCreateView inflates the
 * matching layout, sets the title where there is one, and keeps references to the inputs that
 * layout contains.
 */
package tv.calsabex.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import calsabex.tv.R;

public class ShowDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Only the fields that belong to the chosen layout are assigned; the rest stay null.
     */
    EditText currentCodeField;
    EditText newCodeField;
    EditText confirmCodeField;
    EditText protectCodeField;
    EditText searchField;
    CheckBox storePasswordBox;

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // The arguments must include "tag", because a switch on a null String throws
        // NullPointerException.
        switch (getArguments().getString("tag")) {
            // alert_dialog and protect_code share the protected-code layout, which is inflated
            // without attaching; the other layouts pass container as the root.
            case "alert_dialog":
            case "protect_code":
                rootView = inflater.inflate(R.layout.dialog_protected, container, false);
                getDialog().setTitle(getString(R.string.dialog_protected_header));
                protectCodeField = rootView.findViewById(R.id.tv_protect_code);
                storePasswordBox = rootView.findViewById(R.id.chbox_store_pass);
                break;

            case "search_vod":
                rootView = inflater.inflate(R.layout.dialog_vod_search, container);
                searchField = rootView.findViewById(R.id.tv_vod_search);
                break;

            case "settings_protect":
                rootView = inflater.inflate(R.layout.dialog_protect_settings, container);
                getDialog().setTitle(getString(R.string.dialog_protected_header));
                protectCodeField = rootView.findViewById(R.id.tv_protect_code);
                break;

            case "change_parent_code":
                rootView = inflater.inflate(R.layout.dialog_change_parental_code, container);
                getDialog().setTitle(getString(R.string.change_protect_code_header));
                currentCodeField = rootView.findViewById(R.id.tv_current_code);
                newCodeField = rootView.findViewById(R.id.tv_new_code);
                confirmCodeField = rootView.findViewById(R.id.tv_confirm_code);
                break;

            // An unknown tag returns no view, so the dialog has no content.
            default:
                rootView = null;
                break;
        }
        return rootView;
    }
}
