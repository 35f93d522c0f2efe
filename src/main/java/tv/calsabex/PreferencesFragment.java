/*
 * Builds one of two settings screens, picked by the "settings" string in the nested arguments
 * bundle. "parent" loads the parent-manager screen, with VOD rating lists and one clickable entry
 * per channel group. "network" loads the network screen and sets the parent-code switch from the
 * stored "parent_password". Keyed clicks reach onPreferenceTreeClick, which fills optionNames and
 * optionValues from MainActivity and opens a spinner dialog whose OK goes to the session
 * presenter. Group clicks open a switch-list dialog that gathers channel ids until OK commits
 * them. setPresenter must run before any dialog opens, since all three dialogs take their button
 * labels from the presenter.
 */
package tv.calsabex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import calsabex.tv.R;

import tv.calsabex.model.ApiMethod;
import tv.calsabex.presenter.IpTvPlayer;
import tv.calsabex.presenter.IpTvPresenter;

public class PreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener{

    /**
     * Default shared preferences of the app context; stored settings are read from it and the
     * change listener is registered on it.
     */
    private SharedPreferences preferences;
    /**
     * Key in the arguments bundle whose value picks the screen: "parent" or "network".
     */
    public final String settingsName = "settings";
    MultiSelectListPreference channelListPreference;
    List<String> optionNames;
    List<String> optionValues;
    /**
     * Sent with every commit to MainActivity, both the VOD rating changes and the channel
     * enable/disable lists.
     */
    String parentPassword;
    Context context;
    /**
     * Set on every tree click; showNetSettingsDialog takes its title from currentPreference and
     * its stored-value lookup from currentKey.
     */
    Preference currentPreference;
    /**
     * The OK handler of the network dialog reads this field when pressed, not when the dialog
     * opened, so it sends the key of the latest tree click.
     */
    String currentKey;
    private IpTvPresenter presenter;
    /**
     * Parallel to channelsByGroup: entry i there holds the channels of groups.get(i), and every
     * loop indexes both by the same i.
     */
    ArrayList<ChannelGroup> groups;
    ArrayList<ArrayList<Channel>> channelsByGroup;
    /**
     * Pending channel ids filled by switch toggles; they are sent and emptied only by the
     * switch-list dialog's OK button.
     */
    ArrayList<String> enabledChannelIds;
    ArrayList<String> disabledChannelIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = IpTvPlayer.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The arguments must hold a nested Bundle under "bundle" with the "settings", "password",
        // "groups" and "channels" entries, or this lookup chain fails.
        Bundle bundle = getArguments().getBundle("bundle");
        String settings = bundle.getString(settingsName);
        parentPassword = bundle.getString("password");
        // Unchecked casts: the serialized values must really be an ArrayList of ChannelGroup and
        // an ArrayList of ArrayList of Channel.
        groups = (ArrayList<ChannelGroup>) bundle.getSerializable("groups");
        channelsByGroup = (ArrayList<ArrayList<Channel>>) bundle.getSerializable("channels");
        enabledChannelIds = new ArrayList<>();
        disabledChannelIds = new ArrayList<>();

        // A null settings string throws here, because a switch on a String calls its methods. Any
        // other unknown value loads no screen but still registers the listener.
        switch (settings){
            case "parent":
                addPreferencesFromResource(R.xml.preferences_parent_manager);

                // vod show preference
                PreferenceCategory vodCategory = (PreferenceCategory)findPreference("pref_vod_show");
                // Each child of pref_vod_show is cast to ListPreference, and its entry text
                // becomes the summary, so each must have a value that matches one of its entries.
                int vodCatCount = vodCategory.getPreferenceCount();

                for (int i = 0; i < vodCatCount; i++) {
                    ListPreference listPreference = (ListPreference) vodCategory.getPreference(i);
                    String selectedItem = listPreference.getEntry().toString();
                    vodCategory.getPreference(i).setSummary(selectedItem);
                }
                vodCategory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return false;
                    }
                });

                // channel show preference
                PreferenceCategory channelCategory = (PreferenceCategory)findPreference("pref_channel_show");
                channelListPreference = new MultiSelectListPreference(getActivity());

                // Each group becomes a plain Preference with no key, titled by the group name;
                // onPreferenceClick later recovers the group index from that title.
                for (int i = 0; i < groups.size(); i++) {
                    Preference groupPreference = new Preference(getActivity());

                    List<String> chanNames = new ArrayList<>();
                    List<String> chanValues = new ArrayList<>();
                    Set<String> chanNamesSet = new HashSet<>();

                    // Gathers the title and cid of every channel in group i, in list order.
                    for (int j = 0; j < channelsByGroup.get(i).size(); j++) {
                        chanNames.add(channelsByGroup.get(i).get(j).getTitle());
                        chanNamesSet.add(channelsByGroup.get(i).get(j).getTitle());
                        chanValues.add(channelsByGroup.get(i).get(j).getCid());
                    }

                    String[] entryValues = new String[chanNames.size()];
                    chanNames.toArray(new String[chanNames.size()]);
                    chanValues.toArray(entryValues);
                    groupPreference.setTitle(groups.get(i).getName());
                    channelCategory.addPreference(groupPreference);
                    // Clicks on group entries go to this fragment's onPreferenceClick.
                    groupPreference.setOnPreferenceClickListener(this);
                }
                channelListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        DataStore dataStore = new DataStore(IpTvPlayer.getAppContext());
                        // The saved status has the form title:key:value, joined with colons.
                        String status = preference.getTitle() + ":" + preference.getKey() + ":" + newValue.toString();
                        dataStore.saveStatus(status);
                        return true;
                    }
                });
                break;
            case "network":
                addPreferencesFromResource(R.xml.preferences_network);
                PreferenceCategory netCategory = (PreferenceCategory) findPreference("more");
                int netCatCount = netCategory.getPreferenceCount();
                for (int i = 0; i < netCatCount; i++) {
                    Preference preference = netCategory.getPreference(i);
                }
                // The switch is on only when a non-empty code is stored: "" leaves it off and
                // "1234" turns it on.
                Preference prefCheckbox = findPreference("is_store_parent_code");
                if (prefCheckbox instanceof SwitchPreference) {
                    ((SwitchPreference)prefCheckbox).setChecked(!preferences.getString("parent_password", "").isEmpty());
                }
               
                break;
        }

        // Registered only after setup, so a value written during setup, such as the switch state
        // above, does not reach onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Stored before the switch, because showNetSettingsDialog reads both fields to find the
        // title and the stored value.
        currentPreference = preference;
        currentKey = preference.getKey();
        // Entries with no key, such as the group entries built in onCreate, skip every case.
        if(currentKey != null) {
            switch (currentKey) {
                case "set_cat_timeshift":
                    optionNames = MainActivity.getInstance().timeshiftOptions;
                    optionValues = MainActivity.getInstance().streamServerValues;
                    // An empty label list means MainActivity has no options loaded, so no dialog
                    // opens.
                    if (optionNames.size() == 0) {
                        break;
                    }
                    showNetSettingsDialog("set_cat_timeshift");
                    break;
                case "set_cat_streamserver":
                    optionNames = MainActivity.getInstance().streamServerLabels;
                    optionValues = MainActivity.getInstance().streamServerValues;
                    if (optionNames.size() == 0) {
                        break;
                    }
                    showNetSettingsDialog("set_cat_streamserver");
                    break;
                case "set_cat_buffer":
                    optionNames = MainActivity.getInstance().bufferOptions;
                    optionValues = MainActivity.getInstance().streamServerValues;
                    if (optionNames.size() == 0) { break; }
                    showNetSettingsDialog("set_cat_buffer");
                    break;
                case "set_cat_bitrate":
                    optionNames = MainActivity.getInstance().bitrateLabels;
                    optionValues = MainActivity.getInstance().bitrateValues;
                    if (optionNames.size() == 0) { break; }
                    showNetSettingsDialog("set_cat_bitrate");
                    break;
                case "is_store_parent_code":
                    // The switch's stored state decides the step. On, it asks for a code, and the
                    // dialog's cancel paths set the switch back off. Off, it empties the stored
                    // code, which the network screen reads as no code stored.
                    if (preferences.getBoolean("is_store_parent_code", false)) {
                        showParentCodeDialog();
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("parent_password", "");
                        editor.apply();
                    }
                    break;
                default:
            }
        }
        // The framework's own handling still runs after every case.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The result is null for keys not shown on this screen; the instanceof test below also
        // guards that case.
        Preference preference = findPreference(key);
        // Only the five rating keys are pushed to the server. Every other preference change,
        // including parent_password edits, gets no further handling here.
        if(key.equals("blood") || key.equals("violence") || key.equals("obsence")
                || key.equals("porn") || key.equals("horror"))
        {
            if(preference instanceof ListPreference){
                ListPreference listPreference = (ListPreference)preference;
                // Refreshes the summary to the new entry text, as onCreate does once at load.
                preference.setSummary(listPreference.getEntry());
            }
            String value = sharedPreferences.getString(key, "");
            // Sends the raw stored value of the rating key, not its shown entry text.
            MainActivity.getInstance().commitVodSettings(key, value, parentPassword);
        }

        if(key.equals("is_store_parent_code"))
        {
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Bundle bundle = new Bundle();
        int position = 0;
        // The first group whose name equals the entry title wins. With no match the position stays
        // 0 and the first group opens. Example: groups "Sport","News" and title "News" give
        // position 1.
        for (int i = 0; i < groups.size(); i++) {
            if(preference.getTitle().equals(groups.get(i).getName())) {
                position = i;
                break;
            }
        }
        bundle.putInt("position", position);
        bundle.putString("header", preference.getTitle().toString());
        showSwitchListDialog(bundle);
        return true;
    }


    public void setPresenter(IpTvPresenter presenter)
    {
        this.presenter = presenter;
    }

    public void showParentCodeDialog()
    {
        // The layout is shared with another protected-code dialog, so its store-password checkbox
        // is taken out below.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_protected, null);
        final EditText codeInput = (EditText) dialogView.findViewById(R.id.tv_protect_code);
        CheckBox chboxStorePass = (CheckBox)dialogView.findViewById(R.id.chbox_store_pass);

        RelativeLayout dialogRL = (RelativeLayout)dialogView.findViewById(R.id.protect_dialog);
        dialogRL.removeView(chboxStorePass);

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //positive button logic
                SharedPreferences.Editor editor = preferences.edit();
                // The typed text is stored as-is. An empty entry stores "", which the network
                // screen later reads as no code stored.
                editor.putString("parent_password", codeInput.getText().toString());
                editor.apply();
            }
        };
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel turns the switch off again, so its state matches the absence of a stored
                // code.
                Preference preference = findPreference("is_store_parent_code");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference)preference).setChecked(false);
                }
                //negative button logic
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap also cancels and needs the same reset as the Cancel
                // button.
                Preference preference = findPreference("is_store_parent_code");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference)preference).setChecked(false);
                }
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(presenter.getLocalizedArrayItem(getActivity(), "dialog_protected_header"));
        dialogBuilder.setPositiveButton(presenter.getLocalizedArrayItem(getActivity(), "btn_ok"), positiveButtonListener);
        dialogBuilder.setNegativeButton(presenter.getLocalizedArrayItem(getActivity(), "btn_cancel"), negativeButtonListener);
        dialogBuilder.setOnCancelListener(onCancelListener);

        AlertDialog mDialog = dialogBuilder.create();
        mDialog.show();
    }

    public void showNetSettingsDialog(final String tag){
        View dialogView = View.inflate(getActivity(),R.layout.dialog_net_set,null);
        // The spinner lists the labels in optionNames, which onPreferenceTreeClick just filled.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, optionNames);
        adapter.setDropDownViewResource(R.layout.spinnet_dropdown_item);
        final Spinner spinner = (Spinner)dialogView.findViewById(R.id.spin_net_set);
        spinner.setAdapter(adapter);
        // The stored value for currentKey is compared with every label, and also with every value
        // when both lists are the same length. A later match replaces an earlier one. Example:
        // stored "2", labels "Low","High", values "1","2" selects index 1.
        for (int i = 0; i < optionNames.size(); i++) {
            if(preferences.getString(this.currentKey, "").equals(optionNames.get(i))){
                spinner.setSelection(i);
            }
            if(optionNames.size() == optionValues.size()){
                if(preferences.getString(this.currentKey, "").equals(optionValues.get(i))){
                    spinner.setSelection(i);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(currentPreference.getTitle());
        builder.setPositiveButton(presenter.getLocalizedArrayItem(getActivity(), "btn_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putString("tag", tag);
                bundle.putString("key", currentKey);
                // Sends the shown label of the selected item, the dialog tag and currentKey to the
                // session presenter as a setSettings request.
                bundle.putString("value",spinner.getSelectedItem().toString());
                MainActivity.getInstance().sessionPresenter.onComplete(ApiMethod.setSettings,bundle);
            }
        });
        AlertDialog mDialog = builder.create();
        mDialog.show();
    }

    public void showSwitchListDialog(final Bundle bundle)
    {
        // Index into channelsByGroup found by onPreferenceClick; header is the group title.
        int pos = bundle.getInt("position");
        String header = bundle.getString("header");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = View.inflate(getActivity(), R.layout.dialog_switchlist,null);
        builder.setView(dialogView);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(IpTvPlayer.getAppContext(), R.layout.spinner_item, optionNames);
        adapter.setDropDownViewResource(R.layout.spinnet_dropdown_item);
        builder.setTitle(header);
        LinearLayout switchListLayout = (LinearLayout)dialogView.findViewById(R.id.switchlist_layout);
        Button okButton = new Button(getActivity());
        okButton.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        okButton.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        okButton.setText("Ok");

        // One Switch per channel of the chosen group, each titled with the channel title.
        for (int i = 0; i < channelsByGroup.get(pos).size(); i++) {
            Switch switchButton = new Switch(getActivity());
            switchButton.setText(channelsByGroup.get(pos).get(i).getTitle());
            switchButton.setPadding(0, 30, 0, 30);
            // checked when the stored value for the channel is "0"
            if(preferences.getString(channelsByGroup.get(pos).get(i).getCid(), "").equals("0")) {
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
            }
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isSelected) {
                // The channel is found by its shown name across every group, so every channel with
                // that name is added. Each toggle takes the id out of the other list, so the last
                // choice is the one sent.
                for (int i = 0; i < groups.size(); i++) {
                    for (int j = 0; j < channelsByGroup.get(i).size(); j++) {
                        if (v.getText().toString().equals(channelsByGroup.get(i).get(j).getTitle())) {
                            if (isSelected) {
                                disabledChannelIds.remove(channelsByGroup.get(i).get(j).getCid());
                                enabledChannelIds.add(channelsByGroup.get(i).get(j).getCid());
                            } else {
                                enabledChannelIds.remove(channelsByGroup.get(i).get(j).getCid());
                                disabledChannelIds.add(channelsByGroup.get(i).get(j).getCid());
                            }
                        }
                    }
                }
            }
            });
            // The switch is added after its listener is attached, so the initial checked state set
            // above adds nothing to the pending lists.
            switchListLayout.addView(switchButton);
        }

        builder.setPositiveButton(presenter.getLocalizedArrayItem(getActivity(), "btn_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each list is sent only when non-empty: true with the enabled ids, false with the
                // disabled ids. Both are then emptied.
                if (enabledChannelIds.size() != 0) {
                    MainActivity.getInstance().commitParentManager(true, enabledChannelIds, parentPassword);
                }
                if (disabledChannelIds.size() != 0) {
                    MainActivity.getInstance().commitParentManager(false, disabledChannelIds, parentPassword);
                }
                enabledChannelIds.clear();
                disabledChannelIds.clear();
            }
        });
        builder.setNegativeButton(presenter.getLocalizedArrayItem(getActivity(), "btn_cancel"), null);
        AlertDialog mDialog = builder.create();
        mDialog.show();
    }
}
