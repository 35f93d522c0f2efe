/*
 * RecyclerView adapter for a channel's programme list, each programme a tv.calsabex.Channel. Rows
 * show start label and title plus an archive or live tag chosen from the programme's flags and
 * age. On attach it scrolls near the live programme, then to the end when scrollPending was set
 * beforehand. The recyclerView field is filled only on attach, so scrollToLive and scrollToEnd
 * need the adapter attached first.
 */
package tv.calsabex.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import calsabex.tv.R;

import tv.calsabex.presenter.IpTvPresenter;

public class EpgAdapter extends RecyclerView.Adapter {

    private Context context;
    private RecyclerView recyclerView;
    public ArrayList<tv.calsabex.Channel> programs = new ArrayList<tv.calsabex.Channel>();

    private int liveIndex = 0;

    /**
     * Taken from IpTvPresenter.getInstance when the adapter is built; its adjusted clock sets the
     * age cutoff in bindHolder.
     */
    private IpTvPresenter presenter = IpTvPresenter.getInstance();

    /**
     * When true at attach time the list ends on its last programme; scrollToEnd clears it.
     */
    public boolean scrollPending = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EpgHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public EpgAdapter(Context context, ArrayList<tv.calsabex.Channel> programs){

        this.context = context;
        this.programs = programs;
    }

    public EpgHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_epg, parent, false);
        return new EpgHolder(view);
    }

    public void bindHolder(EpgHolder holder, int position){

        // Archive but not playable shows the archive tag; playable but not archive shows the live
        // tag and records the position in liveIndex; all other combinations hide it. Each branch
        // sets visibility because rows are recycled.
        if (programs.get(position).isArchive() && !programs.get(position).isPlayable()){

            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setText(IpTvPresenter.getLocalizedArrayItem(context, "epgTag_archive"));

        } else if (programs.get(position).isPlayable() && !programs.get(position).isArchive()){

            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setText(IpTvPresenter.getLocalizedArrayItem(context, "epgTag_live"));

            liveIndex = position;

        } else if (!programs.get(position).isPlayable()){

            holder.tagView.setVisibility(View.GONE);

        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        // No tag for programmes that started 14 days (1209600 s) ago or earlier
        if (presenter.getAdjustedTime(false) / 1000L - programs.get(position).getStartTime() >= 1209600L){
            holder.tagView.setVisibility(View.GONE);
        }

        holder.startView.setText(programs.get(position).getStartLabel());
        holder.nameView.setText(programs.get(position).getEpgTitle());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // Live scrolling runs first, so a pending scrollToEnd wins.
        scrollToLive();

        if (scrollPending == true){
            scrollToEnd();
        }
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * Finds the first programme that is playable and not archive; from index 4 on it scrolls two
     * rows earlier so earlier entries stay visible, e.g. 5 scrolls to 3 while 3 stays 3. No such
     * programme means no scroll.
     */
    public void scrollToLive(){

        for (int i = 0; i < programs.size(); i++){

            if (programs.get(i).isPlayable() & !programs.get(i).isArchive()){

                int index = i;

                if (index > 3){
                    index -= 2;
                }
                recyclerView.scrollToPosition(index);
                break;
            }
        }
    }

    public void scrollToEnd(){

        recyclerView.scrollToPosition(programs.size() - 1);
        // Cleared so that a later attach scrolls to live only.
        scrollPending = false;
    }

    public tv.calsabex.Channel getProgram(int position){

        return programs.get(position);
    }

    static class EpgHolder extends RecyclerView.ViewHolder {

        TextView startView;
        TextView nameView;
        TextView tagView;

        public EpgHolder(View itemView) {
            super(itemView);

            startView = (TextView) itemView.findViewById(R.id.t_start);
            nameView = (TextView) itemView.findViewById(R.id.progname);
            tagView = (TextView) itemView.findViewById(R.id.epgListTag);

            // Titles may wrap to ten lines.
            nameView.setMaxLines(10);
        }
    }
}
