/*
 * Shows the current project's channels as a vertical list. Tapping a row opens that channel's
 * program or settings screen. The host MainActivity is captured in onCreate. Each onStart then
 * sets the subtitle, adds the divider once, sets the layout manager and rebuilds the list.
 * Rebuilding reads midiProject.channels from the activity, turns each channel into an adapter row
 * and installs a fresh ChannelsAdapter, so changes made on other screens show up when the user
 * returns.
 */
package net.raltenix.midi_controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.midi_controller.adapters.ChannelsAdapter
import net.raltenix.midi_controller.utils.FragmentsUtils

class ChannelsFragment: Fragment() {

    /**
     * Rows follow the order of the project's channels, so a row's position is also that channel's
     * index. A new list replaces this one on every rebuild.
     */
    private var adapterItems: ArrayList<ChannelsAdapter.Item> = arrayListOf()
    private var itemAdapter: ChannelsAdapter?   = null
    /**
     * Null when the host is not available; reads through it then give no subtitle and an empty
     * list.
     */
    private var mActivity:  MainActivity?       = null

    companion object {
        var TAG = "channels_fragment"

        fun newInstance(): ChannelsFragment {
            return ChannelsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_channels, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        mActivity?.supportActionBar?.setSubtitle(getString(R.string.channels))
        var recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView)
        // onStart runs again on the same view after a stop, so the divider is added only once.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        }
        initItemList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        // No item is handled here, so returning false reports every selection as not consumed.
        return false
    }

    private fun initItemList() {
        // A new LinearLayoutManager is set on each start, before refreshItemList attaches the
        // adapter.
        val layoutManager = LinearLayoutManager(mActivity)
        val recyclerView  = requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView)
        recyclerView.layoutManager = layoutManager
        refreshItemList()
    }

    private fun refreshItemList() {
        adapterItems = ArrayList()
        val channels = mActivity?.midiProject?.channels
        // A missing activity or project gives an empty list rather than an error.
        for (channel in channels ?: emptyList()) {
            // The shown number is one-based: a channel whose number is 0 is shown as 1, together
            // with its label text.
            adapterItems.add(
                ChannelsAdapter.Item(
                    channel.id,
                    getString(
                        R.string.separator_decimal_dot_space_string,
                        channel.number + 1,
                        channel.label
                    ),
                    channel.type
                )
            )
        }
        itemAdapter = ChannelsAdapter(mActivity, adapterItems, object : ChannelsAdapter.MyOnItemClickListener {
                override fun onItemClick(item: ChannelsAdapter.MyViewHolder, position: Int, action: Int) {
                    // A negative position is ignored, so it never reaches the fragment helpers as
                    // a channel index.
                    if (position >= 0) {
                        when (action) {
                            // A plain tap and the settings action both open the channel settings
                            // screen, while the program action opens the program screen; each
                            // passes the row position as the channel index.
                            ChannelsAdapter.ACTION_DEFAULT -> {
                                Log.d("Volcano", "Volcano ChannelsFragment::refreshItemList() onItemClick ACTION_DEFAULT position: position")
                                FragmentsUtils.showChannelSettingsFragment(mActivity, position)
                            }
                            ChannelsAdapter.ACTION_PROGRAM -> {
                                FragmentsUtils.showChannelProgramFragment(mActivity, position)
                            }
                            ChannelsAdapter.ACTION_SETTINGS -> {
                                FragmentsUtils.showChannelSettingsFragment(mActivity, position)
                            }
                        }
                    }
                }
            })
        // The new adapter replaces the one from the previous start.
        requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView)?.adapter = itemAdapter
        refreshItemsAdapter()
    }

    private fun refreshItemsAdapter() {
        itemAdapter?.notifyDataSetChanged()
    }
}
