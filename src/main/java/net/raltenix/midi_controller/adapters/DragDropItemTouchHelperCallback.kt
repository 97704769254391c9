/*
 * Drives drag-and-drop reordering for a RecyclerView through ItemTouchHelper and passes each move,
 * swipe and selection change on to a DragDropRecyclerListItemAdapter. getMovementFlags picks the
 * allowed directions from the layout manager. onMove accepts a move only between rows of the same
 * view type. onChildDraw moves and fades the row by hand while it is dragged or swiped, and
 * clearView restores its opacity afterwards. Dragging starts on long press, while
 * isItemViewSwipeEnabled returns false, so a touch gesture alone does not start a swipe.
 */
package net.raltenix.midi_controller.adapters

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class DragDropItemTouchHelperCallback(private val mAdapter: DragDropRecyclerListItemAdapter) :
    ItemTouchHelper.Callback() {

    companion object {

        // Full opacity for item views.
        const val ALPHA_FULL = 1.0f
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // in a grid enable dragging in all directions, without swiping
        if (recyclerView.layoutManager is GridLayoutManager) {
            val dragFlags =
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            val swipeFlags = 0
            return makeMovementFlags(dragFlags, swipeFlags)

        } else {
            // in a list allow vertical dragging and horizontal swiping
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
            return makeMovementFlags(dragFlags, swipeFlags)
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning false keeps rows of different view types from trading places, and the adapter
        // is told only of moves that are accepted.
        if (source.itemViewType != target.itemViewType) {
            return false
        }
        mAdapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Forwards the swiped row's current adapter position to the adapter.
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            val alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.width
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // A dragged row is drawn at 0.75 alpha while it has any vertical offset, and both
            // offsets are applied directly instead of through super.
            val alpha = if (dY != 0f) 0.75f else ALPHA_FULL
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
            viewHolder.itemView.translationY = dY
        } else {
            // Any other state restores full opacity and leaves the drawing to the default
            // implementation.
            viewHolder.itemView.alpha = ALPHA_FULL
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onSelectedChanged(
        viewHolder: RecyclerView.ViewHolder?,
        actionState: Int
    ) {
        // The adapter is told before the default handling runs; viewHolder is null when a drag or
        // swipe ends.
        mAdapter.onSelectedChanged(viewHolder, actionState)
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Resets the alpha set in onChildDraw once the gesture ends, so a recycled view does not
        // keep a faded look.
        viewHolder.itemView.alpha = ALPHA_FULL
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }


}
