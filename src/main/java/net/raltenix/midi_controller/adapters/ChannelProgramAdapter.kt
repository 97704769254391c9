/*
 * Shows a list of items, each with a label, an optional icon and a selection mark, in a
 * RecyclerView and reports taps to the caller. onCreateViewHolder inflates the row layout, and
 * MyViewHolder looks up its three views once. onBindViewHolder then fills those views from the
 * Item at that position and attaches a click handler. The list is kept by reference and read on
 * every bind, so the caller must notify the adapter after changing it. Taps always report
 * ACTION_DEFAULT.
 */
package net.raltenix.midi_controller.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.midi_controller.R

class ChannelProgramAdapter(val context: Context?, private val items: ArrayList<Item>?, private val listener: MyOnItemClickListener) : RecyclerView.Adapter<ChannelProgramAdapter.MyViewHolder>() {
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    companion object {
        const val ACTION_DEFAULT = 0
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.adapter_item_channel_program, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)

        holder.labelTextView?.text = item?.label
        // INVISIBLE rather than GONE keeps the mark's space, so labels stay aligned whether or not
        // a row is selected; a null item counts as not selected.
        holder.selectedImageView?.visibility = if(item?.selected == true) View.VISIBLE else View.INVISIBLE
        // An id of zero or below clears the icon view, so a recycled row shows no image of
        // another item.
        if(item != null && item.iconResourceId > 0) {
            holder.channelProgramIconImageView?.setImageResource(item.iconResourceId)
        } else {
            holder.channelProgramIconImageView?.setImageDrawable(null)
        }

        // The position is written into the row's tag on every bind and read back on click, so a
        // recycled row reports the position it shows now.
        holder.view.tag = position
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int, ACTION_DEFAULT)
            }
        })
    }

    class Item(val iconResourceId: Int, val num: Int,  val label: String?, var selected: Boolean)

    class MyViewHolder(val view: View, val viewType: Int) :
        RecyclerView.ViewHolder(view) {
        val labelTextView: TextView? = view.findViewById(R.id.channelProgramLabelTextView)
        val selectedImageView: ImageView? = view.findViewById(R.id.channelProgramSelectedImageView)
        val channelProgramIconImageView: ImageView? = view.findViewById((R.id.channelProgramIconImageView))
    }
}
