/*
 * ItemTouchHelper callback that lets a long press drag channel rows up or down, with swiping
 * turned off. Each move is passed to the adapter's moveItem. The dragged row is stretched to 1.3
 * times its height and restored when the drag ends.
 */
package com.selrora.minis.logic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class LogicItemTouchCallback extends ItemTouchHelper.Callback {
    private final LogicItemAdapter adapter;
    LogicItemAdapter.LogicItemViewHolder holder;

    public LogicItemTouchCallback(LogicItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Called each time the dragged row passes another row, so each call usually moves it by
        // one position. Returning true tells ItemTouchHelper the move was applied.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Vertical drag only; the 0 disables all swipe directions.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.dismissItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // When a drag ends the callback gets a null holder with the idle state, so the stored
        // holder is the one restored.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            holder = (LogicItemAdapter.LogicItemViewHolder) viewHolder;
            holder.root.setScaleY(1.3f);
        } else {
            // Guards an idle call that comes before any drag has set holder.
            if (holder == null) return;

            holder.root.setScaleY(1f);
        }
    }
}
