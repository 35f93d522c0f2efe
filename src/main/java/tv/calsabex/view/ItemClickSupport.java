/*
 * Adds item click and long-click callbacks to a RecyclerView by putting one shared click listener
 * and one shared long-click listener on each child view when it is attached to the window. Each
 * callback looks up the view holder for the clicked child and passes its adapter position to the
 * registered item listener. The instance is stored as a tag on the RecyclerView, so repeated of()
 * calls return the same object. Item listeners only reach rows attached after they are set, so set
 * them before the list fills.
 */
package tv.calsabex.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import calsabex.tv.R;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private View.OnClickListener internalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                // getChildViewHolder works here because the listener only sits on direct children
                // of this RecyclerView; getAdapterPosition can be RecyclerView.NO_POSITION while
                // an adapter update is still pending.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                onItemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener internalLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // The returned boolean tells the view whether the long click was consumed; false
                // when no listener is set lets normal handling go on.
                return onItemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {

        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Checked at attach time, so a row gets the internal listener only if the item
            // listener already exists.
            if (onItemClickListener != null) {
                view.setOnClickListener(internalClickListener);
            }

            if (onItemLongClickListener != null) {
                view.setOnLongClickListener(internalLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag under item_click_support is how of() finds this instance again instead of adding
        // a second attach listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport of(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;

        // Returns this so calls can be chained after of().
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
