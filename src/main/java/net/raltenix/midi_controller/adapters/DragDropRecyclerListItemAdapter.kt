/*
 * Shows a reorderable list of labelled sequencer items and turns touches on each row's handle into
 * drag callbacks on a DragDropRecyclerListListener. Move, dismiss and selection calls arrive
 * through DragDropItemTouchHelperAdapter and are forwarded to the listener first. Moves and
 * dismissals are then applied in place to the caller's items list. Each is followed by the
 * matching notify call, so the RecyclerView shows the same change the list now holds.
 */
package net.raltenix.midi_controller.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.midi_controller.R

class DragDropRecyclerListItemAdapter(val context : Context?,
                                      private val items: ArrayList<SequencerItemAdapterItem>?,
                                      private val listener: DragDropRecyclerListListener?)
    : RecyclerView.Adapter<DragDropRecyclerListItemAdapter.ViewHolder>(), DragDropItemTouchHelperAdapter {

    override fun getItemCount(): Int {
        return if (items != null) {
            items.size
        } else {
            -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
                R.layout.adapter_item_sequencer_items_order_item,
                parent,
                false)

        return ViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items?.get(position)

        holder.sequencerItemLabelTextView?.text = item?.label

        holder.handleView?.tag = position
        // Only the handle drives the drag: ACTION_DOWN and ACTION_CANCEL return true, and
        // consuming ACTION_DOWN makes the handle the touch target, so the rest of the gesture
        // reaches this listener; ACTION_UP and all other actions return false and fall through to
        // the view's own handling.
        holder.handleView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_DOWN")
                        listener?.onStartDrag(holder)
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_CANCEL")
                        listener?.onCancelDrag(holder)
                    }
                    MotionEvent.ACTION_UP -> {
                        Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_UP")
                        listener?.onStopDrag(holder)
                        return false
                    }
                    else -> {
                        Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder event.getAction(): " + event.action)
                        return false
                    }
                }
                return true
            }
        })
    }

    /**
     * The listener hears of the dismissal while the item is still at position, before removeAt
     * shifts every later item down by one.
     */
    override fun onItemDismiss(position: Int) {
        listener?.onItemDismiss(position)
        items?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The listener's parameter is non-null, so calls without a view holder are dropped.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder != null) {
            listener?.onSelectedChanged(viewHolder, actionState)
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        listener?.onItemMove(fromPosition, toPosition)

        // The item is taken out and put back at its new position, as notifyItemMoved describes:
        // moving 0 to 2 in [A,B,C] gives [B,C,A].
        items?.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)

        // Always reports the move as done, after both items and the RecyclerView have been
        // updated.
        return true
    }

    /**
     * findViewById yields null if the layout lacks an id, so both views are nullable and every use
     * of them is null-safe.
     */
    class ViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val handleView: ImageView? = view.findViewById(R.id.handleView)
        val sequencerItemLabelTextView: TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
    }

    /**
     * Only label is read, as the row text; a null label leaves that text empty.
     */
    class SequencerItemAdapterItem(var label: String?) {
    }
}
