/*
 * Callback contract a RecyclerView adapter implements to receive item moves, item dismissals and
 * changes of the item selected for drag or swipe, all addressed by adapter position.
 */
package net.raltenix.midi_controller.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface DragDropItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
    void onSelectedChanged (RecyclerView.ViewHolder viewHolder, int actionState);
}
