/*
 * RecyclerView adapter that binds FilmItem entries to poster, name and description rows, loading
 * posters through IpTvPresenter.storage.buildEncodedUrl and Picasso at 120 x 178 dp. The
 * constructor's list is held by reference and this class has no setter, so changes to its contents
 * show only after a notify call.
 */
package tv.calsabex.vodlist;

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

public class VideoListAdapter extends RecyclerView.Adapter {

    private ArrayList<FilmItem> items = new ArrayList<FilmItem>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VodItemHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public VideoListAdapter(ArrayList<FilmItem> items){
        this.items = items;
    }

    public VodItemHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_list_item, parent, false);
        return new VodItemHolder(view);
    }

    public void bindHolder(VodItemHolder holder, int position){

        // On an empty list the row is left untouched.
        if (items.isEmpty()) {
            return;
        }

        // At density 2.0 the poster request is 240 x 356 px.
        Picasso.with(IpTvPlayer.getAppContext()).load(IpTvPresenter.storage.buildEncodedUrl(items.get(position).getPoster())).resize(dpToPx(120), dpToPx(178)).into(holder.posterView);
        holder.nameView.setText(items.get(position).getName());
        holder.descView.setText(items.get(position).getDescription());

        int h = holder.itemView.getHeight();
        int lh = holder.descView.getLineHeight();
        int maxlines = h / lh;

        // The description is capped at ten lines.
        holder.descView.setMaxLines(10);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the application context's display metrics, so 178 dp at density 1.5 gives 267 px.
     */
    private int dpToPx(int dp) {
        Resources r = IpTvPlayer.getAppContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Caches the row's three views, found once when the holder is created.
     */
    static class VodItemHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descView;
        ImageView posterView;

        public VodItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.vod_item_name);
            descView = (TextView) itemView.findViewById(R.id.vod_item_description);
            posterView = (ImageView) itemView.findViewById(R.id.vod_item_poster);
        }
    }
}
