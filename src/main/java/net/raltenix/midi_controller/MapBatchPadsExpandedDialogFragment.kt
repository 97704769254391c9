/*
 * A dialog whose single action rewrites the edited map into a fixed layout. The layout is one row
 * of two pads, marked as an expanded pair, plus a single slider set to the app BPM type. The
 * layout is inflated in onCreateDialog and its buttons are bound in onResume. After the edit,
 * PadsFragment is told that the number of controllers has changed, because both the grid size and
 * the slider count change.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_project.MidiProjectMapPadsPad
import net.raltenix.midi_project.MidiProjectMapPadsPadExpanded
import net.raltenix.midi_project.MidiProjectMapSlidersSlider
import net.raltenix.midi_project.MidiProjectMapSlidersSliderApp

/**
 * Batch setting for MapPads for Expanded views
 */
class MapBatchPadsExpandedDialogFragment : DialogFragment() {
    /**
     * Cast from the host activity in onCreate; applyExpandedMap does nothing to the project while
     * it is null.
     */
    private var mainActivity: MainActivity? = null
    private var dialogObject: Dialog? = null
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        rootView = View.inflate(activity, R.layout.dialog_fragment_map_batch_pads_expanded, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(rootView)
        dialogObject = builder.create()
        dialogObject?.setTitle("Batch - Pads - Expanded")
        return dialogObject as Dialog
    }

    override fun onResume() {
        super.onResume()
        initCloseButton()
        initButtons()
    }

    private fun initCloseButton() {
        rootView?.findViewById<Button>(R.id.closeDialogButton)?.setOnClickListener { dismiss() }
    }

    private fun initButtons() {
        rootView?.findViewById<Button>(R.id.applyExpandedMapButton)?.setOnClickListener {
            // The apply action runs only while a MainActivity is attached.
            mainActivity?.let { if (it.supportFragmentManager != null) applyExpandedMap() }
        }
    }

    private fun applyExpandedMap() {
        val mapPads = mainActivity?.midiProject?.editMap?.mapPads
        mapPads?.let {
            // The visible grid becomes one row of two columns; only the pads at [0][0] and [0][1]
            // are rewritten below.
            it.padsHeight = 1
            it.padsWidth = 2
            // Pads are indexed by row, then column, so this pad and the next one are the two pads
            // of the single visible row.
            val pad1 = it.pads?.get(0)?.get(0)
            pad1?.type = MidiProjectMapPadsPad.TYPE_EXPANDED
            // The first pad gets the start type and the second gets the continue type; the
            // expanded setting of each pad is changed only when that pad has one.
            pad1?.expanded?.type = MidiProjectMapPadsPadExpanded.TYPE_START
            val pad2 = it.pads?.get(0)?.get(1)
            pad2?.type = MidiProjectMapPadsPad.TYPE_EXPANDED
            pad2?.expanded?.type = MidiProjectMapPadsPadExpanded.TYPE_CONTINUE
        }
        val mapSliders =  mainActivity?.midiProject?.editMap?.mapSliders
        mapSliders?.let {
            it.numberOfSlider = 1
            // With the count set to one, only slider 0 is configured.
            val slider = it.getSlider(0)
            slider?.type = MidiProjectMapSlidersSlider.TYPE_APP
            slider?.app?.type = MidiProjectMapSlidersSliderApp.TYPE_BPM
        }

        Toast.makeText(mainActivity, "Done .............", Toast.LENGTH_SHORT).show()
        refreshPads()
    }

    /**
     * Calls onChangeMapNumberOfControllers rather than onChangePadsValues, because this action
     * changes the grid dimensions and the slider count, not just pad values.
     */
    private fun refreshPads() {
        // Inform PadsFragment of the changes
        val fragment = mainActivity?.supportFragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?
        fragment?.onChangeMapNumberOfControllers()
    }

    companion object {
        const val TAG = "map_batch_pads_expanded_dialog_fragment"

        fun newInstance(): MapBatchPadsExpandedDialogFragment {
            return MapBatchPadsExpandedDialogFragment()
        }
    }
}
