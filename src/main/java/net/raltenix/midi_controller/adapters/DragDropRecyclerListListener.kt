/*
 * Receives DragDropRecyclerListItemAdapter's drag start, stop and cancel from handle touches, plus
 * moves and dismissals that arrive before the adapter edits its list.
 */
package net.raltenix.midi_controller.adapters

import androidx.recyclerview.widget.RecyclerView

interface DragDropRecyclerListListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    fun onStopDrag(viewHolder: RecyclerView.ViewHolder)
    fun onCancelDrag(viewHolder: RecyclerView.ViewHolder)
    fun onItemDismiss(position: Int)
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder, actionState: Int)
}
