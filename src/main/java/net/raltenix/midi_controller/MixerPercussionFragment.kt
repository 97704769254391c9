/*
 * Shows one strip for each General MIDI drum note that the project's note pads send on the
 * percussion channel, and rebuilds the strips on each resume. setNotesToDisplay first gathers
 * these notes into a per-note flag array and a count. refreshNoDrumNoteTextView then shows a
 * notice when the count is zero, and loadFaders turns the flags into strips ordered by
 * drumNotesValuesSorted. displayedNotesValues keeps that order, so incoming note-on and note-off
 * bytes can be matched to a strip's position to light its indicator. onResume calls these steps in
 * this order because each one reads what the previous one set.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.LeffMidiTools
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectMapPadsPad

class MixerPercussionFragment : Fragment() {
    private var mainActivity: MainActivity? = null

    /**
     * Kept from onCreateView so that loading and highlighting can reach the strip container
     * without searching the view tree.
     */
    private var fadersLayout: LinearLayout? = null

    // Menu
    private var menu: Menu? = null

    // Notes display
    private var notesToDisplayCount = 0
    /**
     * One flag per MIDI note value, at indices 0..126; a set flag means the note gets a strip.
     */
    private var notesToDisplay = BooleanArray(127)
    /**
     * Note values in the same order as the children of fadersLayout, so a note's index here is its
     * strip's child index.
     */
    private var displayedNotesValues = ArrayList<Int>()

    // Drum notes
    private var drumNotesValuesSorted = ArrayList<Int>()

    //*** ANDROID STANDARD METHODS OVERRIDE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast throws if the host is not a MainActivity; loadFaders later dereferences the
        // reference with !!.
        mainActivity = activity as MainActivity?

        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_mixer_percussions, container, false)

        fadersLayout = view.findViewById(R.id.fadersLinearLayout)

        return view
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.percussions_mixer))

        // Refresh
        setNotesToDisplay()
        refreshNoDrumNoteTextView()
        loadFaders()
    }

    //*** TOOLBAR
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer_percussions, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.fragmentMixerPercussionsActionProgram) {
            goToProgram()
        }
        return super.onOptionsItemSelected(item)
    }

    // *** NOTES DISPLAY
    private fun setNotesToDisplay() {
        // A fresh array and count each time, so pads removed since the last resume are no longer
        // shown. Pads are flattened from their nested lists, only note-type pads count, and a note
        // value outside the array's indices is skipped.
        notesToDisplay = BooleanArray(127)
        notesToDisplayCount = 0

        // The drum notes that the project's note pads play on the percussion channel (index 9).
        mainActivity?.midiProject?.maps?.forEach { map ->
            map.pads.flatten().filter { it.type == MidiProjectMapPadsPad.TYPE_NOTES }.flatMap { it.notes }.forEach { note ->
                if (note.channel == 9 && note.noteValue in notesToDisplay.indices) notesToDisplay[note.noteValue] = true
            }
        }

        for (i in notesToDisplay.indices) {
            if (notesToDisplay[i]) {
                notesToDisplayCount++
            }
        }
    }

    private fun refreshNoDrumNoteTextView() {
        val tv = requireView().findViewById<TextView>(R.id.noDrumNoteTextView)
        // Shows the notice when no note pad plays a drum note, and removes it from the layout
        // otherwise.
        tv.visibility = if ((notesToDisplayCount <= 0)) View.VISIBLE else View.GONE
    }

    private fun loadFaders() {
        // Returns early when onCreateView found no container.
        if (fadersLayout == null) {
            return
        }

        // Clear display
        fadersLayout?.removeAllViews()

        // Get arrays
        val noteArray = resources.getStringArray(R.array.gm_drum_note_array)
        val noteInitialsArray = resources.getStringArray(R.array.gm_drum_note_initials_array)
        val notePictogramsResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)

        // Get the notes to display in the mixer
        displayedNotesValues = ArrayList()
        // Iterating the sorted list rather than the flag array makes the strip order follow
        // drumNotesValuesSorted, not ascending note number.
        for (i in drumNotesValuesSorted) {
            if (notesToDisplay[i]) {
                displayedNotesValues.add(i)
            }
        }

        // LayoutInflater
        val inflater =
            mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (note in displayedNotesValues) {
            // Inflate
            val newFader = inflater.inflate(
                R.layout.fragment_mixer_percussions_percussion,
                fadersLayout,
                false
            ) as LinearLayout

            // Label
            val noteTitleTextView =
                newFader.findViewById<TextView>(R.id.noteTitleTextView)
            // The two string arrays and the pictogram id list are indexed directly by MIDI note
            // value, so each needs an entry for every note that can be displayed.
            noteTitleTextView?.text = noteInitialsArray[note]

            // Pictogram
            val pictogramImageView =
                newFader.findViewById<ImageView>(R.id.iconImageView)
            // Joins the note's name with its number, e.g. note 38 yields its name followed by "
            // (38)"; this text is used for both the description and the tooltip.
            val pictogramName = noteArray[note] + " (" + note + ")"
            pictogramImageView?.contentDescription =
                getString(R.string.separator_string_dash_string, getString(R.string.pictogram), pictogramName)
            // A null drawable leaves the layout's own image in place.
            val iconDrawable = ContextCompat.getDrawable(mainActivity!!, notePictogramsResourcesIds[note])
            if (iconDrawable != null) pictogramImageView?.setImageDrawable(iconDrawable)
            if (pictogramImageView != null) TooltipCompat.setTooltipText(pictogramImageView, pictogramName)

            // Add component
            fadersLayout?.addView(newFader)
        }
    }

    //*** PADS
    private fun setNoteMute(note: Int, mute: Boolean) {
        val faderIndex = displayedNotesValues.indexOf(note)
        if (faderIndex >= 0) {
            if ((fadersLayout != null) && (faderIndex < (fadersLayout?.childCount ?: 0))) {
                val childLayout = fadersLayout?.getChildAt(faderIndex)
                val muteButton = childLayout?.findViewById<View>(R.id.muteButton)
                muteButton?.isSelected = mute
            }
        }
    }

    private fun highlightNote(note: Int, enable: Boolean) {
        val faderIndex = displayedNotesValues.indexOf(note)
        if (fadersLayout != null) {
            // A note without a strip gives index -1, and getChildAt returns null for it, so
            // nothing changes.
            val layout = fadersLayout?.getChildAt(faderIndex)
            val preview = layout?.findViewById<ImageView>(R.id.noteOnImageView)
            // INVISIBLE keeps the indicator's space, so the strip does not shift as notes start
            // and stop.
            preview?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        }
    }

    // *** MIDI
    fun onSendMidiEvent(data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        // The data is dereferenced with !!, so callers must pass non-null bytes.
        val midiEvent = LeffMidiTools.getMidiEvent(data!!, offset, count, timestamp)
        if (midiEvent != null) {
            if (midiEvent is NoteOn) {
                val note = midiEvent.noteValue
                val velocity = midiEvent.velocity
                // A note-on with velocity 0 hides the indicator, following the MIDI rule that it
                // acts as a note-off. Events are matched by note value alone, whatever their
                // channel.
                highlightNote(note, velocity > 0)
            } else if (midiEvent is NoteOff) {
                val note = midiEvent.noteValue
                highlightNote(note, false)
            }
        }
    }

    // *** NAVIGATION
    private fun goToProgram() {
        // Opens the program screen for channel index 9, the percussion channel whose notes this
        // mixer lists.
        FragmentsUtils.showChannelProgramFragment(mainActivity, 9)
    }

    companion object {
        const val TAG = "mixer_percussion_fragment"
        fun newInstance(): MixerPercussionFragment {
            val fragment = MixerPercussionFragment()
            val args = Bundle()
            // The fragment is given an empty arguments Bundle.
            fragment.arguments = args
            return fragment
        }
    }
}
