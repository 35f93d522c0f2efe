/*
 * RecyclerView adapter for genre rows that shows each upper-cased title and marks rows selected
 * from the static selectedGenres map, keyed by adapter position. Because the map is static, all
 * GenreAdapter instances share one selection.
 */
package tv.calsabex.model;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.Genre;

public class GenreAdapter extends RecyclerView.Adapter {

    private ArrayList<Genre> genres = new ArrayList<Genre>();

    /**
     * Not assigned in this class; while it is null, bindHolder leaves each row's selected state as
     * it was.
     */
    public static SparseBooleanArray selectedGenres;

    private int selectedPos = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GenreHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public GenreAdapter(ArrayList<Genre> genres){
        this.genres = genres;
    }

    public GenreHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_genre_item, parent, false);
        return new GenreHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void bindHolder(GenreHolder holder, int position){

        if (genres.size() > 0) {
            if (selectedGenres != null) {
                // Missing keys read as false, so positions never toggled show unselected.
                holder.itemView.setSelected(selectedGenres.get(position, false));
            }
            holder.nameView.setText(genres.get(position).getUpperTitle());
        }
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public Genre getGenre(int position){
        return genres.get(position);
    }

    /**
     * Selection keys are positions, not genres, so after a swap the same positions stay marked.
     */
    public void setGenres(ArrayList<Genre> genres){
        this.genres = genres;
        notifyDataSetChanged();
    }

    static class GenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;

        public GenreHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.vod_genre_name);
        }

        /**
         * Toggles the clicked position: a selected one is deleted from the map, otherwise it is
         * stored as true, and the row's selected state follows.
         */
        @Override
        public void onClick(View v) {

            if (selectedGenres.get(getAdapterPosition(), false)) {

                selectedGenres.delete(getAdapterPosition());
                itemView.setSelected(false);
            } else {

                selectedGenres.put(getAdapterPosition(), true);
                itemView.setSelected(true);
            }
        }
    }
}
