/*
 * Dialog that applies bulk edits to the pads of the project's edit map. It can set every pad to
 * the notes type, set one MIDI channel on every pad note, or lay a major or minor scale across the
 * pad grid from a chosen root and octave. Views are inflated once in onCreateDialog and kept in
 * rootView. Listeners and spinners are wired in onResume, and each edit is written straight into
 * the shared midiProject. After each edit, the PadsFragment found by its tag is notified so it can
 * redraw.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_project.MidiProjectMapPadsPad

class MapBatchPadsNotesDialogFragment : DialogFragment() {

    private var dialogObject: Dialog? = null
    private var mainActivity: MainActivity? = null
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the host activity is not a MainActivity, this cast throws. A null activity leaves
        // mainActivity null, and every later access then quietly does nothing.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The init methods called from onResume look up controls through rootView, so they need
        // this to have run first.
        rootView = View.inflate(activity, R.layout.dialog_fragment_map_batch_pads_notes, null)
        val builder = AlertDialog.Builder(activity)

        builder.setView(rootView)

        dialogObject = builder.create()
        dialogObject?.setTitle("Batch - Pads - Notes")

        return dialogObject as Dialog
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so listeners are set again. The channel spinner goes back to
        // its default, and the root spinner reloads the stored batchRootNote.
        initCloseButton()
        initButtons()
        initChannelSpinner()
        initOctaveInputs()
        initScaleRootNoteSpinner()
    }

    private fun initCloseButton() {
        rootView?.findViewById<Button>(R.id.closeButton)?.let {
            it.setOnClickListener {
                dismiss()
            }
        }
    }

    private fun initButtons() {
        rootView?.findViewById<Button>(R.id.padsTypeToNoteButton)?.let {
            it.setOnClickListener {
                changeAllTypesToNotes()
            }
        }

        rootView?.findViewById<Button>(R.id.padsNotesChannelButton)?.let {
            it.setOnClickListener {
                changeAllChannels()
            }
        }

        //Scale 0 = major
        rootView?.findViewById<Button>(R.id.applyMajorScaleButton)?.let {
            it.setOnClickListener {
                applyScale(0)
            }
        }

        //Scale 1 = minor
        rootView?.findViewById<Button>(R.id.applyMinorScaleButton)?.let {
            it.setOnClickListener {
                applyScale(1)
            }
        }
    }

    private fun initChannelSpinner() {
        val spinner = rootView?.findViewById<Spinner>(R.id.padsNotesChannelSpinner)

        val items = ArrayList<String>()

        // This gives 16 entries, so spinner positions 0..15 stand for channels 1..16.
        // changeAllChannels stores the position itself as the channel value.
        for (index in 1..16) {
            items.add(getString(R.string.channel_with_number, index))
        }

        //Default channel 10 (index 9)

        val adapter: ArrayAdapter<String>

        adapter = ArrayAdapter<String>(mainActivity as Context, android.R.layout.simple_spinner_item, items)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner?.adapter = adapter
        spinner?.setSelection(9)
    }

    private fun initOctaveInputs() {
        val octaveTextView = rootView?.findViewById<TextView>(R.id.octaveTextView)

        //Get value
        octaveTextView?.let {
            it.text = mainActivity?.midiProject?.editMap?.mapPads?.batchOctave.toString()
        }

        //Decrease button click
        rootView?.findViewById<ImageButton>(R.id.decreaseOctaveImageButton)?.let {
            it.setOnClickListener {
                var octave = mainActivity?.midiProject?.editMap?.mapPads?.batchOctave ?: 0

                // Together with the check in the increase listener, this keeps batchOctave within
                // 0..10. A missing map starts the count from 0.
                if (octave > 0) {
                    octave--
                }

                mainActivity?.midiProject?.editMap?.mapPads?.batchOctave = octave

                octaveTextView?.text = octave.toString()
            }
        }

        //Increase button click
        rootView?.findViewById<ImageButton>(R.id.increaseOctaveImageButton)?.let {
            it.setOnClickListener {
                var octave = mainActivity?.midiProject?.editMap?.mapPads?.batchOctave ?: 0

                if (octave < 10) {
                    octave++
                }

                mainActivity?.midiProject?.editMap?.mapPads?.batchOctave = octave

                octaveTextView?.text = octave.toString()
            }
        }
    }

    private fun initScaleRootNoteSpinner() {
        //Init spinner items
        val spinner = rootView?.findViewById<Spinner>(R.id.rootNoteSpinner)

        // The selected position is later used directly as a semitone offset added to each pad
        // note. Entry order therefore has to follow semitone order.
        val items = resources.getStringArray(R.array.gm_notes_english)
        val adapter: ArrayAdapter<String>

        adapter = ArrayAdapter<String>(mainActivity as Context, android.R.layout.simple_spinner_item, items)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = adapter

        //Default position
        spinner?.let {
            // This restores the root that applyScale last stored.
            val rootNoteValue = mainActivity?.midiProject?.editMap?.mapPads?.batchRootNote ?: 0

            it.setSelection(rootNoteValue)
        }
    }

    private fun changeAllTypesToNotes() {
        val pads = mainActivity?.midiProject?.editMap?.mapPads?.pads

        // With no pads this loop does nothing, but the toast and the refresh still happen.
        for (row in (pads ?: emptyList())) {
            for (pad in row) {
                pad.type = MidiProjectMapPadsPad.TYPE_NOTES
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()

        refreshPadsValues()
    }

    private fun changeAllChannels() {
        val spinner = rootView?.findViewById<Spinner>(R.id.padsNotesChannelSpinner)

        // The zero-based position is written as is, so position 9 stores channel value 9.
        val channel = spinner?.selectedItemPosition ?: 0

        val pads = mainActivity?.midiProject?.editMap?.mapPads?.pads

        for (row in (pads ?: emptyList())) {
            for (pad in row) {
                for (note in pad.notes) {
                    note.channel = channel
                }
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()

        refreshPadsValues()
    }

    private fun applyScale(scale: Int) {
        // Each list holds the semitone offsets of the scale degrees within one octave. An unknown
        // scale number gives an empty pattern, so padsWidth becomes 0 and no pad is changed.
        val pattern = when (scale) {
            0 -> {
                arrayListOf(0, 2, 4, 5, 7, 9, 11)
            }
            1 -> {
                arrayListOf(0, 2, 3, 5, 7, 8, 10)
            }
            else -> {
                ArrayList<Int>()
            }
        }

        val map = mainActivity?.midiProject?.editMap
        val mapPads = map?.mapPads

        //Set pattern width
        mapPads?.padsWidth = pattern.size

        //Octave
        val octave = mapPads?.batchOctave ?: 3

        //Root note
        val spinner = rootView?.findViewById<Spinner>(R.id.rootNoteSpinner)
        // Without a spinner the root falls back to offset 0.
        val selectedIndex = spinner?.selectedItemPosition ?: 0

        // The root is stored so that initScaleRootNoteSpinner selects it again when the dialog
        // reopens.
        mainActivity?.midiProject?.editMap?.mapPads?.batchRootNote = selectedIndex
        val rootNoteOffset = selectedIndex

        //Map notes
        mapPads?.pads?.let { rows ->
            rows.forEachIndexed { rowIndex, rowArray ->
                var scaleIndex = 0

                (0..11).forEach { note ->
                    if (pattern.contains(note)) {
                        // scaleIndex is the column, and it counts only the scale degrees met so
                        // far. Each row is therefore read at indices 0..pattern.size-1, and rows
                        // need that many pads.
                        val pad = rowArray[scaleIndex]

                        pad.type = MidiProjectMapPadsPad.TYPE_NOTES

                        // Each row is one octave above the previous. For example, with a major
                        // scale, root position 2, octave 3, row 1 and degree offset 4 (column 2),
                        // the value is 4 + 12 + 36 + 2 = 54.
                        val padValue = note + rowIndex * 12 + 12 * octave + rootNoteOffset

                        //Remove excess notes
                        while (pad.getNotesCount() > 1) {
                            // This trims the pad to its first note so that it plays exactly one
                            // scale note.
                            pad.removeNote(pad.getNotesCount() - 1)
                        }

                        //Create normal note if there is no note in the pad
                        if (pad.getNotesCount() == 0) {
                            // The note value given here is replaced just below, so only the other
                            // arguments last.
                            pad.addNote(0, 36, 127)
                        }

                        //Edit note value
                        pad.notes.forEach { note ->
                            note.noteValue = padValue
                        }

                        // This advances only on scale degrees. Seven major or minor degrees fill
                        // columns 0..6 of each row.
                        scaleIndex++
                    }
                }
            }
        }

        Toast.makeText(mainActivity, "Done", Toast.LENGTH_SHORT).show()

        // This uses the controller-count callback, not refreshPadsValues, because padsWidth was
        // changed above.
        mapNumberOfControllersChanged()
    }

    companion object {
        const val TAG = "map_batch_pads_notes_dialog_fragment"

        fun newInstance(): MapBatchPadsNotesDialogFragment {
            return MapBatchPadsNotesDialogFragment()
        }
    }

    private fun mapNumberOfControllersChanged() {
        // If no PadsFragment is registered under that tag, the change is simply not shown until
        // that view is rebuilt.
        val fragment = mainActivity?.supportFragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?

        fragment?.onChangeMapNumberOfControllers()
    }

    private fun refreshPadsValues() {
        val fragment = mainActivity?.supportFragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?

        fragment?.onChangePadsValues()
    }
}
