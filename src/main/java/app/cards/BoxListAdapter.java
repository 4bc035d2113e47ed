/*
 * Binds a draggable list whose items are Pairs: first is a Long id, second a Pet. Each item's view
 * comes from the given layout. Each bound view is tagged with its Pair and gets a PetCard from
 * BoxesActivity.createPetCard. The holder sends a click to openStatus and a long click to
 * showMenu.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import com.galleto.gms.activities.BoxesActivity;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class BoxListAdapter extends DragItemAdapter<Object, BoxListAdapter.ItemViewHolder> {

    private int layoutId;
    private int handleId;
    private boolean dragOnLongPress;

    public BoxListAdapter(ArrayList list, int layoutId, int handleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.handleId = handleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public BoxListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BoxListAdapter.ItemViewHolder holder,  int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setTag(mItemList.get(position));
        // The card is rebuilt on every bind, so a recycled holder always points at the card for
        // its current item.
        holder.setCallback(BoxesActivity.createPetCard((Pet) ((Pair)mItemList.get(position)).second, holder.itemView));
    }

    @Override
    public long getUniqueItemId(int position) {
        // The drag list needs stable ids, taken from the Pair's first value, which must be a Long
        // for this cast.
        return (Long) ((Pair) mItemList.get(position)).first;
    }

    class ItemViewHolder extends DragItemAdapter.ViewHolder {
        PetCard callback;

        ItemViewHolder(View itemView) {
            // handleId names the drag handle view, and dragOnLongPress chooses whether a long
            // press starts dragging.
            super(itemView, handleId, dragOnLongPress);
        }

        public void setCallback(PetCard callback) {
            this.callback = callback;
        }

        @Override
        public void onItemClicked(View view) {
            this.callback.openStatus();
        }

        @Override
        public boolean onItemLongClicked(View view) {
            this.callback.showMenu();
            return true;
        }
    }
}
