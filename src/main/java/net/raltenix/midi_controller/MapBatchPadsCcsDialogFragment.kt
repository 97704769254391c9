/*
 * A dialog that applies batch edits to every pad of the map being edited in MainActivity. It can
 * set all pad types to control change, set the channel of every pad CC to one fixed value or to a
 * counter, or set the CC type of every pad CC. The layout is inflated once in onCreateDialog and
 * kept in rootView. Buttons and spinners are bound to it in onResume. Each action changes
 * midiProject.editMap.mapPads in place, shows a toast, and then asks the PadsFragment found by tag
 * to redraw its pads.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_project.MidiProjectMapPadsPad

/**
 * Batch setting for MapPads CCs
 */
class MapBatchPadsCcsDialogFragment : DialogFragment() {
    /**
     * Cast from the host activity in onCreate; every batch action reaches the edited project
     * through it and does nothing while it is null.
     */
    private var mainActivity: MainActivity? = null
    private var dialogObject: Dialog? = null
    /**
     * Inflated in onCreateDialog; all later findViewById lookups go through it, so they find
     * nothing before the dialog is created.
     */
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        rootView = View.inflate(activity, R.layout.dialog_fragment_map_batch_pads_ccs, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(rootView)
        dialogObject = builder.create()
        dialogObject?.setTitle("Batch - Pads - Ccs")
        return dialogObject as Dialog
    }

    /**
     * Listeners and adapters are attached again on every resume, so the channel spinner goes back
     * to Auto whenever the dialog returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        initCloseButton()
        initButtons()
        initChannelSpinner()
        initCcTypeSpinner()
    }

    private fun initCloseButton() {
        rootView?.findViewById<Button>(R.id.closeDialogButton)?.setOnClickListener { dismiss() }
    }

    private fun initButtons() {
        rootView?.findViewById<Button>(R.id.padsTypeToCcButton)?.setOnClickListener { changeAllTypesToCc() }
        rootView?.findViewById<Button>(R.id.padsNotesChannelButton)?.setOnClickListener { changeAllChannels() }
        rootView?.findViewById<Button>(R.id.applyCcTypeButton)?.setOnClickListener { applyCcType() }
    }

    private fun initChannelSpinner() {
        val spinner = rootView?.findViewById<Spinner>(R.id.padsNotesChannelSpinner)
        val channelsList = arrayListOf<String>()
        // Because Auto sits at position 0, changeAllChannels subtracts one from the selected
        // position to get the channel.
        channelsList.add("Auto") // Item 0
        for (i in 1..16) {
            channelsList.add(getString(R.string.channel_with_number, i))
        }
        val adapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, channelsList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = adapter
        spinner?.setSelection(0)
    }

    private fun initCcTypeSpinner(){
        val array: Array<String> = resources.getStringArray(R.array.gm_controller_array)
        val ccTypesList = arrayListOf<String>()
        // Spinner position i matches array index i, and applyCcType stores that position directly
        // as the CC type number.
        for (i in 0..array.size-1) {
            ccTypesList.add(getString(R.string.separator_decimal_dot_space_string,i,array[i]))
        }
        val adapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, ccTypesList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = rootView?.findViewById<Spinner>(R.id.ccTypeSpinner)
        spinner?.adapter = adapter
    }

    private fun changeAllTypesToCc() {
        // Walks every pad in the backing arrays, including pads outside padsWidth and padsHeight.
        mainActivity?.midiProject?.editMap?.mapPads?.pads?.let {
            for (padArray in it) {
                for (pad in padArray) {
                    pad.type = MidiProjectMapPadsPad.TYPE_CONTROL_CHANGE
                }
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshPads()
    }

    private fun changeAllChannels() {
        val spinner = rootView?.findViewById<Spinner>(R.id.padsNotesChannelSpinner)
        val itemPos = spinner?.selectedItemPosition ?: 0
        // Example: position 0 gives -1, which means Auto, and position 5 gives channel 4.
        val selectedChannel: Int = itemPos - 1 // 0=Auto, 1>16
        // Counter for Auto mode, starting at channel 0 and read before it is advanced for each
        // pad.
        var autoChannel = 0
        var rowIndex = 0
        val mapPads = mainActivity?.midiProject?.editMap?.mapPads
        mapPads?.pads?.let {
            for (padArray in it) {
                var columnIndex = 0
                for (pad in padArray) {
                    for (cc in pad.ccs) {
                        // In Auto mode a hidden pad takes the current counter value without moving
                        // it on, so it shares the value of the next visible pad.
                        cc.channel = if (selectedChannel >= 0) selectedChannel else autoChannel
                    }
                    // Only visible pads advance the automatic channel number
                    if (rowIndex < (mapPads?.padsHeight ?: 0) && columnIndex < (mapPads?.padsWidth ?: 0)) {
                        // Example: with a visible grid of two columns and one row, the two visible
                        // pads get channels 0 and 1, and every hidden pad gets 2.
                        autoChannel += 1
                    }
                    columnIndex += 1
                }
                rowIndex += 1
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshPads()
    }

    private fun applyCcType() {
        val mapPads = mainActivity?.midiProject?.editMap?.mapPads
        val spinner = rootView?.findViewById<Spinner>(R.id.ccTypeSpinner)
        // Falls back to type 0 when the spinner is not found.
        val ccType = spinner?.selectedItemPosition ?: 0
        mapPads?.pads?.let {
            for (padArray in it) {
                for (pad in padArray) {
                    // A pad with no CCs gets its list set up first, so it also receives the type;
                    // changeAllChannels has no such step and leaves such pads unchanged.
                    if (pad.ccsCount == 0) pad.initCcs()
                    for (cc in pad.ccs) {
                        cc.type = ccType
                    }
                }
            }
        }
        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshPads()
    }

    /**
     * If no fragment with that tag is in the fragment manager, the change is stored but nothing is
     * redrawn.
     */
    private fun refreshPads() {
        // Inform PadsFragment of the changes
        val fragment = mainActivity?.supportFragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?
        fragment?.onChangePadsValues()
    }

    companion object {
        const val TAG = "map_batch_pads_ccs_dialog_fragment"

        fun newInstance(): MapBatchPadsCcsDialogFragment {
            return MapBatchPadsCcsDialogFragment()
        }
    }
}
