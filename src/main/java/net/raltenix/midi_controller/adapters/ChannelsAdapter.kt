/*
 * Lists MIDI project channels in a RecyclerView and reports user actions to the caller through
 * MyOnItemClickListener. Each row shows a label, a drums marker and an options button. A tap on
 * the row reports ACTION_DEFAULT. The options button opens a popup menu whose two entries report
 * ACTION_PROGRAM or ACTION_SETTINGS. Both paths read the position from a view tag written in
 * onBindViewHolder, so they report the position the row was last bound to.
 */
package net.raltenix.midi_controller.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.midi_controller.R
import net.raltenix.midi_project.MidiProjectChannel

class ChannelsAdapter(val context: Context?, private val items: ArrayList<Item>?, private val listener: MyOnItemClickListener) : RecyclerView.Adapter<ChannelsAdapter.MyViewHolder>() {
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_PROGRAM = 1
        const val ACTION_SETTINGS = 2
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.adapter_item_channel, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)

        holder.channelLabelTextView?.text = item?.channelLabel
        // The marker is shown only when type equals MidiProjectChannel.TYPE_DRUMS; a null item or
        // null type hides it, and INVISIBLE keeps its space so rows line up.
        holder.typeImageView?.visibility = if(item?.type == MidiProjectChannel.TYPE_DRUMS) View.VISIBLE else View.INVISIBLE

        holder.optionMenuImageButton?.tag = position
        holder.optionMenuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The popup is built anew on each tap and needs a Context, so with a null context
                // the button does nothing.
                context?.let { context ->
                    val menu = PopupMenu(context, view)

                    menu.menuInflater.inflate(
                        R.menu.adapter_item_channels_item,
                        menu.menu
                    )

                    // Lets the menu draw dividers between its item groups.
                    MenuCompat.setGroupDividerEnabled(menu.menu, true)

                    // Dismisses first, then dispatches; the lambda returns true for every item, so
                    // any click, even on an id neither branch matches, counts as handled.
                    menu.setOnMenuItemClickListener {
                        menu.dismiss()

                        when(it.itemId) {
                            R.id.channelItemProgram -> {
                                // The position comes from the button's tag, which is set to the
                                // same value as the row's tag in the same bind.
                                listener.onItemClick(holder, view?.tag as Int, ACTION_PROGRAM)
                            }
                            R.id.channel_item_settings -> {
                                listener.onItemClick(holder, view?.tag as Int, ACTION_SETTINGS)
                            }
                        }

                        true
                    }

                    menu.show()
                }
            }
        })

        holder.view.tag = position
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int, ACTION_DEFAULT)
            }
        })
    }

    class MyViewHolder(val view: View, val viewType: Int) :
        RecyclerView.ViewHolder(view) {
        val channelLabelTextView: TextView? = view.findViewById(R.id.channelLabelTextView)
        val typeImageView: ImageView? = view.findViewById(R.id.typeImageView)
        val optionMenuImageButton: ImageButton? = view.findViewById(R.id.optionMenuImageButton)
    }

    /**
     * A channel as shown in the list; type is compared against MidiProjectChannel.TYPE_DRUMS and
     * may be null.
     */
    class Item(val id: Int, val channelLabel: String?, val type: Int?) {

    }
}
