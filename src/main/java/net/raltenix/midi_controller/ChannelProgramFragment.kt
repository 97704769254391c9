/*
 * Shows the selectable programs for one channel of the activity's MIDI project, choosing the list
 * by channel type: melodic programs with images, or drum kits without images. newInstance puts the
 * channel number into the arguments, and onCreate reads it back along with the name arrays and
 * image ids. Each onResume sets the toolbar title and rebuilds the list through initItemList and
 * refreshItemList. A tapped row writes its program number to the project, and refreshItemsAdapter
 * marks the row whose number equals the channel's current program.
 */
package net.raltenix.midi_controller

import android.content.Context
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
import net.raltenix.general_midi_images_instruments.GeneralMidiImagesInstrumentsUtils
import net.raltenix.midi_controller.adapters.ChannelProgramAdapter
import net.raltenix.midi_controller.adapters.ChannelProgramAdapter.Item
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectChannel

class ChannelProgramFragment : Fragment() {

    companion object {
        private const val ARG_CHANNEL_NUMBER = "channelNumber"
        var TAG: String = "channel_program_fragment"

        /**
         * The channel number goes into the arguments bundle rather than a constructor, so the
         * framework can recreate the fragment with the same channel.
         */
        fun newInstance(channelNumber: Int): ChannelProgramFragment {
            return ChannelProgramFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_CHANNEL_NUMBER, channelNumber)
                }
            }
        }
    }

    private var mRootView: View? = null
    private var mActivity: MainActivity? = null
    /**
     * Stays -1 only when the fragment has no arguments bundle; a bundle without the key yields 0
     * from getInt.
     */
    private var channelNumber: Int = -1

    private var itemAdapter: ChannelProgramAdapter? = null
    private var adapterItems: ArrayList<Item> = arrayListOf()
    private var programsStringArray: Array<String> = arrayOf()
    /**
     * Read in parallel with programsStringArray by index, so it must hold at least as many ids as
     * there are program names, or building the melodic list throws.
     */
    private var programImageResourcesIds: ArrayList<Int> = arrayListOf()
    private var drumProgramsStringArray: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?
        channelNumber = arguments?.getInt(ARG_CHANNEL_NUMBER) ?: -1
        programsStringArray = resources.getStringArray(R.array.gm_program_array)
        programImageResourcesIds = GeneralMidiImagesInstrumentsUtils.getImageResourcesIds(resources)
        drumProgramsStringArray = resources.getStringArray(R.array.gm_drum_programs_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_channel_program, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        // onStart runs again on the same view after a stop, so the divider is added only once.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView)
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        }
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.program))

        // The list is rebuilt on every resume, so returning to this screen shows the project's
        // current program.
        initItemList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_program, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    private fun initItemList() {
        val layoutManager = LinearLayoutManager(mActivity as Context)
        requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView).layoutManager = layoutManager

        refreshItemList()
    }

    /**
     * Each item's num is its array index, so a program number and its row position are the same;
     * for example, program 5 sits at row 5. If the channel is null or of another type, the list
     * stays empty and checkedItemPosition stays -1.
     */
    fun refreshItemList() {
        val _midiProject = mActivity?.midiProject
        val _midiProjectChannel = _midiProject?.getChannel(channelNumber)

        // The click listener reads this field when a row is tapped, so it always indexes the list
        // built by the latest call.
        adapterItems = arrayListOf()

        var checkedItemPosition = -1
        // Channel type 0: melodic programs, type 1: drum kits
        if (_midiProjectChannel != null && (_midiProjectChannel.type == MidiProjectChannel.TYPE_NOTES)) {
            programsStringArray.forEachIndexed { index: Int, programName: String ->
                adapterItems.add(
                    Item(
                        programImageResourcesIds[index],
                        index,
                        getString(R.string.separator_decimal_dot_space_string, index, programName),
                        false
                    )
                )
            }
        } else if (_midiProjectChannel != null && (_midiProjectChannel.type == MidiProjectChannel.TYPE_DRUMS))  {
            // Drum items pass -1 as their image id, since there is no drum image array here.
            drumProgramsStringArray.forEachIndexed { index: Int, drumProgramName: String ->
                adapterItems.add(
                    Item(
                        -1,
                        index,
                        getString(R.string.separator_decimal_dot_space_string, index, drumProgramName),
                        false
                    )
                )
            }
        }

        itemAdapter = ChannelProgramAdapter(
            mActivity as Context,
            adapterItems,
            object : ChannelProgramAdapter.MyOnItemClickListener {
                override fun onItemClick(
                    holder: ChannelProgramAdapter.MyViewHolder,
                    position: Int,
                    action: Int
                ) {
                    // Negative positions are ignored and never index the list.
                    if (position >= 0) {
                        when (action) {
                            ChannelProgramAdapter.ACTION_DEFAULT -> {
                                Log.d("Volcano", "Volcano ChannelProgramFragment::refreshItemList() onItemClick ACTION_DEFAULT position: position")

                                val num = adapterItems[position].num

                                // Only the project is changed here; the highlighted row changes
                                // only when refreshItemsAdapter runs again.
                                _midiProject?.setChannelProgram(channelNumber, null, -1, 0, num, true)
                            }
                        }
                    }
                }
            })
        requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView)?.adapter = itemAdapter

        // Selection marks are set before searching for the row to scroll to; the loop below keeps
        // the last matching index.
        refreshItemsAdapter()
        adapterItems.forEachIndexed { index: Int, item: Item ->
            if (_midiProjectChannel != null && item.num == _midiProjectChannel.program) {
                checkedItemPosition = index
            }
        }
        requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView)?.scrollToPosition(checkedItemPosition)
    }

    /**
     * Clears every mark, then marks the items whose num equals the program that the project
     * currently holds for this channel. It re-reads the channel on each call, so it can be called
     * after a program change to move the highlight without rebuilding the items.
     */
    fun refreshItemsAdapter() {
        val _midiProject = mActivity?.midiProject

        val _midiProjectChannel = _midiProject?.getChannel(channelNumber)

        adapterItems.forEach {
            it.selected = false
        }

        adapterItems.forEach {
            if (_midiProjectChannel != null && it.num == _midiProjectChannel.program) {
                it.selected = it.num == _midiProjectChannel.program
            }
        }

        itemAdapter?.notifyDataSetChanged()
    }
}
