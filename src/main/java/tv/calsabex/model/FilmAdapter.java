/*
 * RecyclerView adapter for FilmItem rows with poster, name and description. Posters pass through
 * IpTvPresenter.storage.buildEncodedUrl and are loaded by Picasso at 120 x 178 dp. The list is
 * held by reference; setItems swaps it and redraws every row.
 */
package tv.calsabex.model;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.FilmItem;
import tv.calsabex.presenter.IpTvPlayer;
import tv.calsabex.presenter.IpTvPresenter;

public class FilmAdapter extends RecyclerView.Adapter {

    private ArrayList<FilmItem> items = new ArrayList<FilmItem>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MediaHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FilmAdapter(ArrayList<FilmItem> items){
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public MediaHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_list_item, parent, false);
        return new MediaHolder(view);
    }

    public void bindHolder(MediaHolder holder, int position){

        if (items.size() > 0) {

            // At density 3.0 the poster is resized to 360 x 534 px.
            Picasso.with(IpTvPlayer.getAppContext()).load(IpTvPresenter.storage.buildEncodedUrl(items.get(position).getPoster())).resize(dpToPx(120), dpToPx(178)).into(holder.posterView);
            holder.nameView.setText(items.get(position).getName());
            holder.descView.setText(items.get(position).getDescription());

            int h = holder.itemView.getHeight();
            int lh = holder.descView.getLineHeight();
            int maxlines = h / lh;

            // The description is capped at ten lines.
            holder.descView.setMaxLines(10);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 120 dp at density 2.0 gives 240 px; any fraction is truncated by the cast.
     */
    private int dpToPx(int dp) {
        Resources r = IpTvPlayer.getAppContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * On an empty list returns a new FilmItem, named with the search-no-result text, instead of
     * throwing; a position past the end of a non-empty list still throws.
     */
    public FilmItem getItem(int position){
        if (items.size() == 0){
            return new FilmItem();
        }
        return items.get(position);
    }

    /**
     * Stores the caller's list itself, so later edits to it appear only after another notify call.
     */
    public void setItems(ArrayList<FilmItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Holds the three row views so binding skips repeated lookups.
     */
    static class MediaHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descView;
        ImageView posterView;

        public MediaHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.vod_item_name);
            descView = (TextView) itemView.findViewById(R.id.vod_item_description);
            posterView = (ImageView) itemView.findViewById(R.id.vod_item_poster);
        }
    }
}
