/*
 * Shows a flat list of channels in a RecyclerView. It reuses the expandable list's child row
 * layout but hides the guide button and progress bar, so each row shows only the title and icon.
 * Resources and image loading use the application context from IpTvPlayer rather than a view's
 * context.
 */
package tv.calsabex;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.presenter.IpTvPlayer;

public class ChannelRecyclerAdapter extends RecyclerView.Adapter<ChannelRecyclerAdapter.ChannelViewHolder> {

    /**
     * Held by reference; after changing it the caller has to notify the adapter for rows to
     * update.
     */
    ArrayList<Channel> channels = new ArrayList<>();
    private DataStore urlBuilder;

    public ChannelRecyclerAdapter(ArrayList<Channel> channelsList) {
        channels = channelsList;
        urlBuilder = new DataStore(IpTvPlayer.getAppContext());
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflaterChild = LayoutInflater.from(parent.getContext());
        View view = inflaterChild.inflate(R.layout.childstring, parent, false);
        return new ChannelViewHolder(view);
    }

    /**
     * The EPG views are hidden on every bind, so no recycled row shows them; progNameView and
     * timeView keep their inflated content.
     */
    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.nameView.setText(channels.get(position).getTitle());
        holder.epgButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        Picasso.with(IpTvPlayer.getAppContext()).load(channels.get(position).getIconUrl()).resize(dpToPx(75), dpToPx(43)).into(holder.iconView);
    }

    /**
     * Outside the RecyclerView contract; returns the channel at a given position for callers.
     */
    public Object getItem(int i) {
        return channels.get(i);
    }


    /**
     * Same dp-to-pixel conversion as ChannelAdapter, truncated to int.
     */
    private int dpToPx(int dp) {

        Resources r = IpTvPlayer.getAppContext().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }




    /**
     * Looks up the row's views once at creation, so binding only sets values.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        TextView progNameView;
        TextView timeView;
        ProgressBar progressBar;
        Button epgButton;
        ImageView iconView;


        public ChannelViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            progNameView = (TextView) view.findViewById(R.id.epg_progname);
            timeView = (TextView) view.findViewById(R.id.epg_time);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            iconView = (ImageView) view.findViewById(R.id.chIcon);
            epgButton = (Button) view.findViewById(R.id.btnGetEpg);
        }

    }

}
