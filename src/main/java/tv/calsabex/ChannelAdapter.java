/*
 * Feeds an ExpandableListView with channel groups as parents and their channels as children, where
 * groups.get(i) and channels.get(i) are parallel lists. Every count, item and view lookup goes
 * through getFilteredGroups and getFilteredChannels. With an empty filter these return the stored
 * lists unchanged. Otherwise they rebuild both from scratch on each call, and both drop the same
 * groups that have no matching title, so the two results stay index-aligned. setData swaps the
 * lists and setFilter changes the search text, and each then notifies the list. A channel row's
 * guide button either drives the tablet fragments directly or starts EpgActivity.
 */
package tv.calsabex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import calsabex.tv.R;

import tv.calsabex.presenter.IpTvPresenter;
import tv.calsabex.view.EpgActivity;
import tv.calsabex.view.FragmentChannels;
import tv.calsabex.view.FragmentEpg;

public class ChannelAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Parallel to channels: the group at index i owns the channel list at index i.
     */
    private ArrayList<ChannelGroup> groups = new ArrayList<>();
    private ArrayList<ArrayList<Channel>> channels = new ArrayList<>();
    private ArrayList<ChannelGroup> allGroups;
    private ArrayList<ArrayList<Channel>> allChannels;
    /**
     * Stored lower-cased; an empty string means no filtering.
     */
    private String filter = "";
    private DataStore urlBuilder;
    private boolean dirty = false;
    private IpTvPresenter presenter;
    /**
     * Copied from the presenter's tabletMode at construction; decides how the guide button opens
     * the EPG.
     */
    private boolean useFragments = false;


    /**
     * Keeps references to the given lists rather than copies, so changes the caller makes to them
     * show up after the next notify.
     */
    public ChannelAdapter(final Context context, ArrayList<ChannelGroup> channelsGroups, ArrayList<ArrayList<Channel>> childChannels) {
        this.context = context;
        this.presenter = IpTvPresenter.getInstance();
        this.useFragments = presenter.tabletMode;

        groups = channelsGroups;
        channels = childChannels;
        urlBuilder = new DataStore(context);
        allGroups = channelsGroups;
        allChannels = childChannels;

        if (useFragments) {
            checkChannels(null);
        }

    }




    public void clearDirty() {
        dirty = false;
    }

    private void checkChannels(Channel current) {
        if (current == null) {
            // the matching channel is looked up but not used any further
            Channel lastChannel = new Channel();
            for (int g = 0; g < getFilteredChannels().size(); g++) {
                for (int c = 0; c < getFilteredChannels().get(g).size(); c++) {

                    Channel channel = getFilteredChannels().get(g).get(c);
                    if (channel.getCid().equals(presenter.getLastChannel()))
                        lastChannel = channel;
                }
            }
        }
    }

    /**
     * Converts density-independent pixels to screen pixels for the current display, truncating; at
     * a density of 2.0, 75 dp becomes 150 px.
     */
    private int dpToPx(int dp) {

        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Takes seconds since the epoch and formats them as 24-hour HH:mm in the device's default
     * zone; e.g. 3600 gives "01:00" when that zone is UTC.
     */
    private String formatTime(Long timestamp) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        Date date = new Date(timestamp * 1000); // *1000 is to convert seconds to milliseconds
        DateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(tz); // give a timezone reference for formatting
        return sdf.format(date);
    }


    /**
     * Indexes the filtered lists, so positions refer to what is currently shown, not to the full
     * data.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return getFilteredChannels().get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getFilteredGroups().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return getFilteredGroups().size();
    }

    /**
     * IDs are the positions within the currently filtered list.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHolder holder;
        // Inflates the row and caches its name view only for a new row; recycled rows reuse the
        // holder stored in the tag.
        if (view == null) {
            LayoutInflater inflaterGroup = LayoutInflater.from(context);
            view = inflaterGroup.inflate(R.layout.parentstring, viewGroup, false);

            holder = new GroupViewHolder();
            holder.groupName = (TextView) view.findViewById(R.id.groupsName);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        holder.groupName.setText(getFilteredGroups().get(groupPosition).getName());

        return view;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFilteredChannels().get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewHolder holder;
        // A recycled row keeps its holder and its localized guide label, so the label is set only
        // when the row is first inflated.
        if (view == null) {
            LayoutInflater childInflater = LayoutInflater.from(context);
            view = childInflater.inflate(R.layout.childstring, viewGroup, false);
            holder = new ChildViewHolder();
            holder.rootView = (RelativeLayout) view.findViewById(R.id.childstring_root_view);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.progNameView = (TextView) view.findViewById(R.id.epg_progname);
            holder.timeView = (TextView) view.findViewById(R.id.epg_time);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.iconView = (ImageView) view.findViewById(R.id.chIcon);
            holder.epgButton = (Button) view.findViewById(R.id.btnGetEpg);
            holder.epgButton.setText(IpTvPresenter.getLocalizedArrayItem(context,"channels_guide_label"));
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }

        // Held as finals so the click listener below acts on the channel this row was bound to.
        final String channelName = getFilteredChannels().get(groupPosition).get(childPosition).getTitle();
        final String cid = getFilteredChannels().get(groupPosition).get(childPosition).getCid();
        final boolean archive = getFilteredChannels().get(groupPosition).get(childPosition).isArchive();
        holder.nameView.setText(channelName);

        holder.progNameView.setText(getFilteredChannels().get(groupPosition).get(childPosition).getEpgTitle());


        Long startTime = getFilteredChannels().get(groupPosition).get(childPosition).getStartTime();
        Long endTime = getFilteredChannels().get(groupPosition).get(childPosition).getEndTime();
        // Both times are in seconds, and progress is the percentage of the programme already
        // aired; e.g. start 1000, end 4600 and now 2800 give (1800 * 100) / 3600 = 50.
        if (startTime != 0 && endTime != 0) {
            long timestamp = System.currentTimeMillis() / 1000;
            long durationTime = endTime - startTime;
            int progress = 0;
            // Guards the division when start and end are equal.
            if (durationTime != 0) {
                progress = (int) ((timestamp - startTime) * 100 / (durationTime));
            }
            holder.progressBar.setProgress(progress);
            holder.epgButton.setVisibility(View.VISIBLE);
            holder.timeView.setText(formatTime(startTime) + " - " + formatTime(endTime));


        } else {
            // The animated overload exists only from API 24 (N), so older devices use the plain
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.progressBar.setProgress(0, true);
            } else {
                holder.progressBar.setProgress(0);
            }
            // The button is shown only for channels with both times set; here it is removed and
            // the time text cleared, so a recycled row shows nothing stale.
            holder.epgButton.setVisibility(View.GONE);
            holder.timeView.setText("");
        }


        String iconUrl = getFilteredChannels().get(groupPosition).get(childPosition).getIconUrl();


        // Loads the icon asynchronously into the row, resized to 75 by 43 dp.
        Picasso.with(context).load(iconUrl).resize(dpToPx(75), dpToPx(43)).into(holder.iconView);

        // A new listener is attached on every bind, replacing the one left by the row's previous
        // channel.
        holder.epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In tablet mode the singleton EPG fragment gets its fields set before loadEpg
                // runs. Then onArcButton is checked, onAirButton unchecked, the EPG layout shown
                // and the channel stored as the presenter's last channel.
                if (useFragments) {
                    FragmentEpg.getInstance().position = childPosition;
                    FragmentEpg.getInstance().channelId = cid;
                    FragmentEpg.getInstance().channelName = channelName;
                    FragmentEpg.getInstance().archive = archive;
                    FragmentEpg.getInstance().loadEpg(cid, childPosition, false);
                    FragmentChannels.getInstance().onArcButton.setChecked(true);
                    FragmentChannels.getInstance().onAirButton.setChecked(false);
                    FragmentChannels.getInstance().epgLayout.setVisibility(View.VISIBLE);
                    IpTvPresenter.getInstance().setLastChannel(cid);

                } else {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start may come from a context
                    // that is not an Activity; the extras carry cid, name, position and arc to
                    // EpgActivity.
                    Intent epgIntent = new Intent(context.getApplicationContext(), EpgActivity.class);
                    epgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    epgIntent.putExtra("cid", cid);
                    epgIntent.putExtra("name", channelName);
                    epgIntent.putExtra("position", childPosition);
                    epgIntent.putExtra("arc", archive);
                    context.startActivity(epgIntent);
                }
            }
        });


        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Replaces the lists by reference and refreshes; the current filter applies to the new data on
     * the next lookup.
     */
    public void setData(ArrayList<ChannelGroup> groupsList, ArrayList<ArrayList<Channel>> childList) {
        groups = groupsList;
        channels = childList;

        notifyDataSetChanged();
    }

    /**
     * The filter must be non-null; lower-casing it here makes the title match case-insensitive,
     * e.g. "News" matches "BBC NEWS". Invalidation makes the list rebuild fully, since group and
     * child positions may all change.
     */
    public void setFilter(String filter) {
        this.filter = filter.toLowerCase();
        notifyDataSetInvalidated();
    }


    /**
     * Rebuilds on every call, so each getter used during a bind costs one pass over all channels.
     * Matching channels are copied into new Channel objects holding only cid, title, icon, EPG
     * text, start text, end time, lock, children, archive and reminder. Other fields keep their
     * defaults, and edits to a copy do not reach the stored channel. Groups with no match are left
     * out.
     */
    public ArrayList<ArrayList<Channel>> getFilteredChannels() {
        ArrayList<ArrayList<Channel>> filteredChannels = new ArrayList<>();
        ArrayList<Channel> channelsInGroup;
        if (filter.isEmpty()) {
            return channels;
        }


        ChannelGroup filteredGroup;
        Channel mChannel;
        for (int i = 0; i < groups.size(); i++) {
            filteredGroup = new ChannelGroup();
            filteredGroup.setName(groups.get(i).getName());
            channelsInGroup = new ArrayList<>();
            for (int c = 0; c < channels.get(i).size(); c++) {
                // The title is lower-cased; setFilter lower-cases the filter.
                if (channels.get(i).get(c).getTitle().toLowerCase().contains(filter)) {
                    mChannel = new Channel();
                    mChannel.setCid(channels.get(i).get(c).getCid());
                    mChannel.setTitle(channels.get(i).get(c).getTitle());
                    mChannel.setIconUrl(channels.get(i).get(c).getIconUrl());
                    mChannel.setEpgText(channels.get(i).get(c).getEpgText());
                    mChannel.setStartTimeText(channels.get(i).get(c).getStartTimeText());
                    mChannel.setEndTime(channels.get(i).get(c).getEndTime());
                    mChannel.setLocked(channels.get(i).get(c).isLocked());
                    mChannel.setChildren(channels.get(i).get(c).getChildren());
                    mChannel.setArchive(channels.get(i).get(c).isArchive());
                    mChannel.setReminder(channels.get(i).get(c).isReminder());
                    channelsInGroup.add(mChannel);
                }
            }
            if (channelsInGroup.size() > 0) {
                filteredChannels.add(channelsInGroup);
            }
        }
        return filteredChannels;
    }

    /**
     * Mirrors the matching in getFilteredChannels, so both skip the same groups and stay aligned.
     * The returned groups are new objects carrying only the name, and the Channel objects built
     * here serve only to count matches.
     */
    private ArrayList<ChannelGroup> getFilteredGroups() {
        ArrayList<ChannelGroup> filteredGroups = new ArrayList<>();
        ArrayList<Channel> channelsInGroup;

        if (filter.isEmpty()) {
            return groups;
        }


        ChannelGroup filteredGroup;
        Channel mChannel;
        for (int i = 0; i < groups.size(); i++) {
            filteredGroup = new ChannelGroup();
            filteredGroup.setName(groups.get(i).getName());
            channelsInGroup = new ArrayList<>();
            for (int c = 0; c < channels.get(i).size(); c++) {
                if (channels.get(i).get(c).getTitle().toLowerCase().contains(filter)) {
                    mChannel = new Channel();
                    channelsInGroup.add(mChannel);
                }
            }
            if (channelsInGroup.size() > 0) {
                filteredGroups.add(filteredGroup);
            }
        }
        return filteredGroups;
    }


    /**
     * Holds a row's child views so findViewById runs once per inflated row.
     */
    static class ChildViewHolder {
        RelativeLayout rootView;
        TextView nameView;

        TextView progNameView;
        TextView timeView;
        ProgressBar progressBar;
        ImageView iconView;
        Button epgButton;

    }

    static class GroupViewHolder {
        TextView groupName;
    }


}
