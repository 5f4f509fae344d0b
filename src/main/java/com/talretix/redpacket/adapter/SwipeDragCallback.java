/*
 * Connects ItemTouchHelper gestures to an ItemTouchAdapter. getMovementFlags chooses the drag and
 * swipe directions from the layout manager and the adapter's setting, and onMove and onSwiped pass
 * adapter positions on. The adapter must change its own data and notify the RecyclerView, because
 * this callback does neither.
 */
package com.talretix.redpacket.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback that hands drags and swipes to its adapter: a long press drags in any
 * direction on a grid (up and down on a list), and swiping is on only when the adapter says so.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {

    /** An adapter that can take moves and dismissals of its items. */
    public abstract static class ItemTouchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Called at every step of a drag with the positions of the dragged holder and the holder
         * it passes over.
         */
        public abstract void onItemMove(int fromPosition, int toPosition);

        public abstract void onItemDismiss(int position);

        protected abstract boolean isSwipeEnabled();
    }

    private final ItemTouchAdapter adapter;

    public SwipeDragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        // START and END follow the layout direction, so a swipe works the same way in
        // right-to-left layouts.
        int swipeFlags = adapter.isSwipeEnabled() ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true for every target lets the dragged item pass over any other item.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Mirrors the flag in getMovementFlags, so turning swipe off in the adapter stops both the
        // flags and the gesture.
        return adapter.isSwipeEnabled();
    }
}
