/*
 * Feeds an ExpandableListView with genres as groups and each genre's films as children. Group rows
 * show the genre title in upper case; child rows show a film's name, description and poster, whose
 * URL passes through DataStore.buildEncodedUrl before Picasso loads it. Both row types keep their
 * looked-up views in a holder stored in the row's tag, so recycled rows skip findViewById. The
 * genre list is held by reference, so changes reach the screen through setGroups or a notify call.
 */
package tv.calsabex;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsabex.tv.R;

public class GroupAdapter extends BaseExpandableListAdapter {

    private Context context;
    private DataStore helper;
    private ArrayList<Genre> groups = new ArrayList<Genre>();
    private ArrayList<ArrayList<FilmItem>> itemLists = new ArrayList<ArrayList<FilmItem>>();

    private String filter = "";

    public GroupAdapter(Context context, ArrayList<Genre> groups){
        this.context = context;
        this.groups = groups;
        // This DataStore encodes each poster URL in getChildView.
        this.helper = new DataStore(context);
    }

    /**
     * Ids are the raw positions (group index, child index), so an id names the same entry only
     * while the lists keep their order.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts through Genre.getItems, so a genre whose items is null reports 0 children.
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupHolder holder;

        // Views are inflated and looked up only for a fresh row; a recycled row brings its holder
        // in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.vod_genre_item, parent, false);
            holder = new GroupHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.vod_genre_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder)convertView.getTag();
        }

        holder.nameView.setText(groups.get(groupPosition).getUpperTitle());

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.vod_list_item, parent, false);
            holder = new ChildHolder();
            holder.descView = (TextView) convertView.findViewById(R.id.vod_item_description);
            holder.nameView = (TextView) convertView.findViewById(R.id.vod_item_name);
            holder.posterView = (ImageView) convertView.findViewById(R.id.vod_item_poster);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // An out-of-range child position only prints the trace, and the row is returned showing
        // whatever it held before.
        try {
            holder.nameView.setText(groups.get(groupPosition).getItems().get(childPosition).getName());
            holder.descView.setText(groups.get(groupPosition).getItems().get(childPosition).getDescription());
            // The poster is resized to 120 x 178 dp in pixels; at density 2.0 that is 240 x 356
            // px.
            Picasso.with(context).load(helper.buildEncodedUrl(groups.get(groupPosition).getItems().get(childPosition).getPoster())).resize(dpToPx(120), dpToPx(178)).into(holder.posterView);

        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Multiplies dp by the display density and truncates: 120 dp at density 1.5 gives 180 px.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Stores the filter and reports the data as invalid, which makes the list drop and rebuild its
     * rows.
     */
    public void setFilter(String filter){
        this.filter = filter;
        notifyDataSetInvalidated();
    }

    /**
     * Swaps the list reference, then asks the list to redraw.
     */
    public void setGroups(ArrayList<Genre> groups){
        this.groups = groups;
        notifyDataSetChanged();
    }

    static class ChildHolder {
        TextView nameView;
        TextView descView;
        ImageView posterView;
    }

    static class GroupHolder {
        TextView nameView;
    }
}
