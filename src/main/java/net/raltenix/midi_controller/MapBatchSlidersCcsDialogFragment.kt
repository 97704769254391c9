/*
 * Dialog that edits every slider of the current edit map in one go: it can switch each slider to
 * control-change type, set the channel of all their ccs, or set the type of all their ccs from a
 * controller list. The layout is inflated in onCreateDialog and kept in rootView. onResume then
 * wires the buttons and fills the two spinners from that view. Each action changes the sliders in
 * place through MainActivity's midiProject, shows a "Done" toast and asks the PadsFragment found
 * by tag to redraw the edit map's sliders.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import net.raltenix.midi_project.MidiProjectMapSlidersSlider

class MapBatchSlidersCcsDialogFragment : DialogFragment() {
    /**
     * Set in onCreate. The cast throws if the host is not a MainActivity, and the field is null
     * only when no activity is attached.
     */
    private var mainActivity: MainActivity? = null
    private var dialogObject: Dialog? = null
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = View.inflate(activity, R.layout.dialog_fragment_map_batch_sliders_ccs, null)
        rootView = dialogView
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        dialogObject = builder.create()

        dialogObject?.setTitle("Batch - Sliders - Cc")

        return dialogObject as Dialog
    }

    /**
     * Runs on every resume, so the listeners and adapters are rebuilt each time, and both spinners
     * go back to their first entry.
     */
    override fun onResume() {
        super.onResume()

        initCloseButton()
        initButtons()
        initChannelSpinner()
        initCcTypeSpinner()
    }

    private fun initCloseButton() {
        val closeButton = rootView?.findViewById<Button>(R.id.closeButton)

        closeButton?.setOnClickListener{
            dismiss()
        }
    }

    private fun initButtons() {
        val applyButton = rootView?.findViewById<Button>(R.id.applyCcButton)

        applyButton?.setOnClickListener {
            applyCc()
        }

        val applyChannelButton = rootView?.findViewById<Button>(R.id.applyChannelButton)

        applyChannelButton?.setOnClickListener {
            changeAllChannels()
        }

        val applyCcTypeButton = rootView?.findViewById<Button>(R.id.applyCcTypeButton)

        applyCcTypeButton?.setOnClickListener {
            applyCcType()
        }
    }

    private fun initChannelSpinner() {
        val channelSpinner = rootView?.findViewById<Spinner>(R.id.channelSpinner)

        val items = mutableListOf<String>()
        items.add("Auto")

        // Spinner position p stands for channel p - 1: position 0 is Auto, and positions 1 to 16
        // carry channels 0 to 15, shown to the user as 1 to 16.
        for (n in 0..15) {
            items.add(getString(R.string.channel_with_number, n + 1))
        }

        val dataAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, items)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        channelSpinner?.adapter = dataAdapter
        channelSpinner?.setSelection(0)
    }

    private fun initCcTypeSpinner() {
        val ccNames = resources.getStringArray(R.array.gm_controller_array)

        val ccLabels = mutableListOf<String>()

        // Each label starts with its array index, so a spinner position equals the value that
        // applyCcType stores. For example, position 7 is labelled "7. …" and sets cc.type to 7.
        for ((index, ccName) in ccNames.withIndex()) {
            ccLabels.add(getString(R.string.separator_decimal_dot_space_string, index, ccName))
        }

        val adapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, ccLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val ccSpinner = rootView?.findViewById<Spinner>(R.id.ccSpinner)
        ccSpinner?.adapter = adapter
    }

    private fun applyCc() {
        val sliders = mainActivity?.midiProject?.getEditMap()?.mapSliders?.sliders

        // Only the slider type changes; its ccs, channels and numbers are left as they were.
        sliders?.forEach { slider ->
            slider.type = MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshSliders()
    }

    private fun changeAllChannels() {
        val channelSpinner = rootView?.findViewById<Spinner>(R.id.channelSpinner)
        // Position 0 is "Auto" (-1): each slider then gets its own index as channel
        val selectedChannel = (channelSpinner?.selectedItemPosition ?: 0) - 1

        val sliders = mainActivity?.midiProject?.getEditMap()?.mapSliders?.sliders

        // With Auto, the slider at index 3 gets channel 3 on all its ccs. With spinner position 5,
        // every cc of every slider gets channel 4.
        sliders?.forEachIndexed { index, slider ->
            slider.ccs.forEach { cc ->
                cc.channel = if (selectedChannel >= 0) selectedChannel else index
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshSliders()
    }

    private fun applyCcType() {
        val ccSpinner = rootView?.findViewById<Spinner>(R.id.ccSpinner)
        val ccType = ccSpinner?.selectedItemPosition ?: 0

        val sliders = mainActivity?.midiProject?.getEditMap()?.mapSliders?.sliders

        sliders?.forEach { slider ->
            if (slider?.ccsCount == 0) {
                Log.e("Volcano", "Volcano MapBatchSlidersCcsDialogFragment::applyCcType() slider?.ccsCount: ${slider?.ccsCount}")
                slider?.initCcs()
            }

            slider.ccs.forEach { cc ->
                cc.type = ccType
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()
        refreshSliders()
    }

    private fun refreshSliders() {
        val fragmentManager = mainActivity?.supportFragmentManager
        // If no PadsFragment is registered under that tag, nothing is redrawn. Index -1 is passed
        // when there is no project.
        val fragment = fragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?

        fragment?.onChangeMapSlidersValues(mainActivity?.midiProject?.editMapIndex ?: -1)
    }

    companion object {
        const val TAG = "map_batch_sliders_ccs_dialog_fragment"

        /**
         * Takes no arguments; the dialog reads all its data from the host activity at click time.
         */
        fun newInstance() : MapBatchSlidersCcsDialogFragment {
            return MapBatchSlidersCcsDialogFragment()
        }
    }
}
