package net.raltenix.midi_controller

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_controller.utils.MidiBufferUtils
import net.raltenix.midi_controller.utils.MidiNotesPianoPositions

/**
 * Keyboard picker for one note of a pad, addressed by row, column and noteIndex in the project's
 * edit map. Pressing a key plays it and stores it as that note's value.
 */
class SelectNoteDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_ROW = "row"
        private const val ARG_COLUMN = "column"
        private const val ARG_NOTE_INDEX = "noteIndex"
        /**
         * Highest MIDI note number; per-note arrays are sized MAX_NOTE_VALUE + 1 so that notes
         * 0..127 index directly.
         */
        const val MAX_NOTE_VALUE = 127
        /**
         * Semitones per octave, used for every note % NUMBER_OF_NOTES and octave division.
         */
        const val NUMBER_OF_NOTES = 12

        const val TAG = "select_note_dialog_fragment";
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SelectNoteDialogFragment.
         */
        fun newInstance(type: Int, row: Int, column: Int, noteIndex: Int): SelectNoteDialogFragment {
            return SelectNoteDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TYPE, type)
                    putInt(ARG_ROW, row)
                    putInt(ARG_COLUMN, column)
                    putInt(ARG_NOTE_INDEX, noteIndex)
                }
            }
        }
    }

    // Views
    private var rootView: View? = null
    private var dialogObject: Dialog? = null
    private var pianoScrollLayout: RelativeLayout? = null

    // Inputs data
    private var type = 0
    private var row = 0
    private var column = 0
    private var noteIndex = 0

    // Various settings
    var keyWidthInPixels = 0
    var keyboardWidthInPixels = 0
    private var lowestNote = 0
    private var highestNote = MAX_NOTE_VALUE
    private var numberOfNotes = 0
    private var octaveStart = 0
    private var octaveEnd = 0
    private var octaveCount = 0
    private var pianoNotesLayouts: Array<RelativeLayout?> = arrayOfNulls(MAX_NOTE_VALUE + 1)
    private var notesPositions = MidiNotesPianoPositions(0, 5, 0)
    private var notesStrings = arrayOf<String>()

    // Data
    private var pianoLayoutRefreshed = false
    /**
     * Semitone offsets within an octave that get white keys; blackIntervals holds the other five.
     */
    private val whiteIntervals = listOf(0, 2, 4, 5, 7, 9, 11)
    private val blackIntervals = listOf(1, 3, 6, 8, 10)
    private var padNoteChannel = 0
    private var lastSelectedNoteValue = -1
    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the main activity
        mainActivity = activity as MainActivity

        // Get the note name locale
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val pref = defaultSharedPreferences.getInt(activity?.getString(R.string.prefs_notes_locale_index), 0)

        // Read the creation inputs
        arguments?.let {
            type = it.getInt(ARG_TYPE)
            row = it.getInt(ARG_ROW)
            column = it.getInt(ARG_COLUMN)
            noteIndex = it.getInt(ARG_NOTE_INDEX)
        }

        // Get the currently selected note
        val midiProject = mainActivity?.midiProject
        val padNote = midiProject?.editMap?.getPad(row, column)?.getNote(noteIndex)
        padNoteChannel = padNote?.channel ?: 0
        // With no stored note this starts at 0, so the first scroll goes to the keyboard start.
        lastSelectedNoteValue = padNote?.noteValue ?: 0

        // Initialize the note names
        notesStrings = if (pref == 0) resources.getStringArray(R.array.gm_notes_english) else resources.getStringArray(R.array.gm_notes_french)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setHasOptionsMenu(true)

        // Initialize the dialog view
        rootView = View.inflate(activity, R.layout.dialog_fragment_select_note, null)
        this.pianoScrollLayout = this.rootView?.findViewById<RelativeLayout>(R.id.pianoScrollLayout)

        // Build the dialog with the bottom dialog theme
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.DialogBottomTheme)
        val builder = AlertDialog.Builder(contextThemeWrapper)
        builder.setView(rootView)
        dialogObject = builder.create()

        // Show the dialog at the bottom of the screen
        val params = dialogObject?.window?.attributes
        // Without a window there is nothing to position, and the dialog keeps its default gravity.
        if (null != params) {
            params.gravity = Gravity.BOTTOM
        }

        // Return the dialog object
        return dialogObject as Dialog
    }

    override fun onResume() {
        super.onResume()

        // Initialize the fragments inputs
        initInputs()

        // Initialize the highest and lowest notes
        setLowestHighestNote(12, 72)

        // Compute the sizes of the piano keys (must be done only once)
        pianoLayoutRefreshed = false
        // Runs after the next layout pass, when pianoScrollLayout and pianoKeysLayout report real
        // sizes. Before that the black keys' 40% bottom margin and the scroll centring work from a
        // width or height of 0. The flag makes the post act once per resume.
        rootView?.findViewById<ViewGroup>(R.id.pianoKeysLayout)?.post {
            if (!pianoLayoutRefreshed) {
                refreshPianoOctavesLayoutsSizes()
                refreshPianoKeysSizeAndPosition()
                scrollToLastSelectedNoteValue()
                pianoLayoutRefreshed = true
            }
        }

        // Set the application title
        MainActivityToolbarUtils.setTitleWithProjectName(this.mainActivity, null)
    }

    fun initInputs() {

        // Close the dialog
        val closeButton = rootView?.findViewById<ImageButton>(R.id.fragmentSelectNoteCloseButton)
        closeButton?.setOnClickListener {
            dismiss()
        }

        // Scroll position
        val seekBar = rootView?.findViewById<SeekBar>(R.id.seekBar)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress 0..100 maps linearly onto the part of the keyboard wider than the
                    // visible area, e.g. progress 50 shows the middle of that overflow.
                    scrollTo((keyboardWidthInPixels - (pianoScrollLayout?.width ?: 0)) * progress / 100, false)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

        })
    }

    fun scrollTo(x: Int, refreshSeekBar: Boolean) {
        // A negative left padding moves the keys left by x pixels; x is 0 at the left edge of the
        // keyboard.
        pianoScrollLayout?.setPadding(-x, 0, 0, 0)
        if (refreshSeekBar) {
            val pianoPadding = keyboardWidthInPixels - (pianoScrollLayout?.width ?: 0)
            // Converts x back to 0..100 so the seek bar follows scrolls the user did not start.
            rootView?.findViewById<SeekBar>(R.id.seekBar)?.progress = x * 100 / pianoPadding
        }
    }

    private fun scrollToLastSelectedNoteValue() {
        scrollToNote(lastSelectedNoteValue)
    }

    private fun scrollToNote(noteValue: Int) {
        Log.d("Keystone", "Keystone SelectNoteDialogFragment::scrollToNote() noteValue: $noteValue")

        // Uses the key's left margin; a note outside 0..127, or one with no layout, scrolls from
        // 0.
        val keyLeftMargin = if ((noteValue < 0) || (pianoNotesLayouts.size <= noteValue)) 0 else ((pianoNotesLayouts[noteValue]?.layoutParams as RelativeLayout.LayoutParams?)?.leftMargin ?: 0)
        // Puts the key's left edge at the middle of the visible area; negative results clamp to 0,
        // and there is no clamp at the right end.
        val position = keyLeftMargin - (pianoScrollLayout?.width ?: 0) / 2
        scrollTo(if (position < 0) 0 else position, true)
    }

    // Define the lowest and highest buttons. Those values will be recomputed to
    // include up to the entire octaves base on the constant NUMBER_OF_NOTES
    private fun setLowestHighestNote(_lowestNote: Int, _highestNote: Int) {

        // Compute the lowest note
        lowestNote = _lowestNote - _lowestNote % NUMBER_OF_NOTES

        // Compute the highest note
        highestNote = if (highestNote % NUMBER_OF_NOTES == 0) _highestNote else _highestNote + (NUMBER_OF_NOTES - _highestNote % NUMBER_OF_NOTES - 1)

        // Compute the number of notes, octaves
        numberOfNotes = highestNote - lowestNote + 1
        // With setLowestHighestNote(12, 72) this gives notes 12..83, numberOfNotes 72, octaves
        // 1..6, octaveCount 6, and a keyboard 42 key widths wide.
        octaveStart = lowestNote / NUMBER_OF_NOTES
        octaveEnd = highestNote / NUMBER_OF_NOTES
        octaveCount = octaveEnd - octaveStart + 1
        keyWidthInPixels = resources.getDimension(R.dimen.touchTargetHeightMd).toInt()
        keyboardWidthInPixels = keyWidthInPixels * 7 * octaveCount
        notesPositions = MidiNotesPianoPositions(octaveStart, octaveEnd, keyboardWidthInPixels)

        // Reinitialize the piano keys layout
        initPianoKeysLayout()

        // Reinitialize the piano octaves layout
        initPianoOctavesLayout()

    }

    private fun initPianoKeysLayout() {

        // Initialize the root layout to insert the piano keys views
        val pianoKeysLayout = rootView?.findViewById<ViewGroup?>(R.id.pianoKeysLayout)

        // Create the layouts dynamically
        val activity = mainActivity ?: return
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Clear all the piano key views
        pianoKeysLayout?.removeAllViews()
        // A fresh array per rebuild, so the null check below accepts each note once.
        pianoNotesLayouts = arrayOfNulls(MAX_NOTE_VALUE + 1)

        // Add all the piano keys views from the lowest to highest notes
        var noteValue = lowestNote
        while (noteValue <= highestNote) {
            val _noteValue = noteValue

            // Create the layout corresponding to the note
            val layout: RelativeLayout? = if (whiteIntervals.contains(_noteValue % NUMBER_OF_NOTES)) layoutInflater.inflate(R.layout.dialog_fragment_select_note_white_key, pianoKeysLayout, false) as RelativeLayout? else layoutInflater.inflate(R.layout.dialog_fragment_select_note_black_key, pianoKeysLayout, false) as RelativeLayout?

            // Initialize the note name
            val noteNameTextView = layout?.findViewById<TextView>(R.id.noteNameTextView)
            // Name lookup wraps on the array length, so with 12 names the octave number plays no
            // part.
            noteNameTextView?.text = notesStrings[_noteValue % notesStrings.size]

            // Add it to the notes piano layout list
            if (noteValue >= 0 && noteValue < pianoNotesLayouts.size && pianoNotesLayouts[noteValue] == null) {
                pianoNotesLayouts[noteValue] = layout

                // Set up the listeners
                layout?.getChildAt(0)?.setOnTouchListener { view, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        if (padNoteChannel >= 0) {
                            // Note-on at velocity 115. The same key is then saved as the pad
                            // note's value and highlighted, so selection follows the last key
                            // pressed.
                            val midiMessageBuffer = MidiBufferUtils.getNoteOnBuffer(_noteValue, padNoteChannel, 115)
                            mainActivity?.viewModel?.send(midiMessageBuffer, 0, midiMessageBuffer.size, 0, false)

                            // Set the note value
                            mainActivity?.midiProject?.setMapPadNoteValue(mainActivity?.midiProject?.editMapIndex ?: -1, row, column, noteIndex, _noteValue)

                            // Mark the note as selected
                            setSelectedNote()
                        }
                        view.isPressed = true
                        return@setOnTouchListener true
                    } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                        if (padNoteChannel >= 0) {
                            // Note-off for the same note and channel, so each key press sends a
                            // matched note-on and note-off.
                            val midiMessageBuffer = MidiBufferUtils.getNoteOffBuffer(_noteValue, padNoteChannel)
                            mainActivity?.viewModel?.send(midiMessageBuffer, 0, midiMessageBuffer.size, 0, false)
                        }
                        view.isPressed = false
                        return@setOnTouchListener true
                    }
                    return@setOnTouchListener false
                }
            }

            // Next note value
            if (noteValue == highestNote) break else noteValue++
        }

        // Add all the white keys layouts to the piano
        noteValue = lowestNote
        while (noteValue <= highestNote) {
            if (whiteIntervals.contains(noteValue % NUMBER_OF_NOTES) && noteValue >= 0 && noteValue < pianoNotesLayouts.size) pianoKeysLayout?.addView(pianoNotesLayouts[noteValue])
            if (noteValue == highestNote) break else noteValue++
        }

        // Add all the black keys layouts to the piano
        noteValue = lowestNote
        while (noteValue <= highestNote) {
            if (blackIntervals.contains(noteValue % NUMBER_OF_NOTES) && noteValue >= 0 && noteValue < pianoNotesLayouts.size) pianoKeysLayout?.addView(pianoNotesLayouts[noteValue])
            if (noteValue == highestNote) break else noteValue++
        }

        // Must run after the keys are added; it reads the pianoNotesLayouts entries that were
        // filled above.
        refreshPianoKeysSizeAndPosition()

        setSelectedNote()

        scrollToLastSelectedNoteValue()
    }

    private fun refreshPianoKeysSizeAndPosition() {

        // Initialize the root layout to insert the piano keys views
        val pianoKeysLayout = rootView?.findViewById<ViewGroup?>(R.id.pianoKeysLayout)

        // Position and size the white keys
        var noteValue = lowestNote
        while (noteValue <= highestNote) {
            if (whiteIntervals.contains(noteValue % NUMBER_OF_NOTES) && noteValue >= 0 && noteValue < pianoNotesLayouts.size) {
                // Every in-range white or black note in lowestNote..highestNote was given a layout
                // by initPianoKeysLayout, which this relies on.
                val layout = pianoNotesLayouts[noteValue]!!
                val layoutParams = layout.layoutParams as RelativeLayout.LayoutParams

                layoutParams.setMargins(notesPositions.xPositions[noteValue].toInt(), 0, 0, 0)
                layoutParams.width = notesPositions.whiteNoteWidth

                layout.layoutParams = layoutParams

                layout.minimumWidth = layoutParams.width
            }
            if (noteValue == highestNote) break else noteValue++
        }

        // Position and size the black keys, raised above the bottom of the keyboard
        noteValue = lowestNote
        while (noteValue <= highestNote) {
            if (blackIntervals.contains(noteValue % NUMBER_OF_NOTES) && noteValue >= 0 && noteValue < pianoNotesLayouts.size) {
                val layout = pianoNotesLayouts[noteValue]!!
                val layoutParams = layout.layoutParams as RelativeLayout.LayoutParams

                // The bottom margin lifts black keys by 40% of the keyboard height; this is 0
                // until the layout has been measured.
                layoutParams.setMargins(notesPositions.xPositions[noteValue].toInt(), 0, 0, (0.40F * (pianoKeysLayout?.height ?: 0)).toInt())
                layoutParams.width = notesPositions.blackNoteWidth

                layout.layoutParams = layoutParams

                layout.minimumWidth = layoutParams.width
            }
            if (noteValue == highestNote) break else noteValue++
        }
    }

    private fun setSelectedNote() {
        val editMap = mainActivity?.midiProject?.editMap
        val padNote = editMap?.getPad(row, column)?.getNote(noteIndex)
        // A missing pad or note clears the selection without selecting another key.
        setSelectedNote(padNote?.noteValue ?: -1)
    }

    /**
     * -1 means no selection. The old key is cleared before the new one is set, so at most one key
     * is selected.
     */
    private fun setSelectedNote(noteValue: Int) {

        // Reset the previously selected note
        if (lastSelectedNoteValue >= 0 && pianoNotesLayouts.size > lastSelectedNoteValue) {
            pianoNotesLayouts[lastSelectedNoteValue]?.isSelected = false
            lastSelectedNoteValue = -1
        }

        // Select the new note
        if (noteValue >= 0 && pianoNotesLayouts.size > noteValue) {
            pianoNotesLayouts[noteValue]?.isSelected = true
            lastSelectedNoteValue = noteValue
        }
    }

    private fun initPianoOctavesLayout() {

        // Create the layouts dynamically
        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Initialize the root layout to insert the octave views
        val pianoOctavesLayout = rootView?.findViewById<ViewGroup?>(R.id.pianoOctavesLayout)

        // Clear all the octave views
        pianoOctavesLayout?.removeAllViews()

        // Create all the octave layout
        for (octaveValue in octaveStart..octaveEnd) {

            // Create the view
            val octaveTextView = layoutInflater.inflate(R.layout.dialog_fragment_select_note_octave, pianoOctavesLayout, false) as TextView?
            octaveTextView?.text = octaveValue.toString()

            // Add it to the root layout
            pianoOctavesLayout?.addView(octaveTextView)
        }

        // Set the sizes of the octaves
        refreshPianoOctavesLayoutsSizes()
    }

    /**
     * Child index octaveCounter matches octave octaveStart + octaveCounter, as added by
     * initPianoOctavesLayout.
     */
    private fun refreshPianoOctavesLayoutsSizes() {

        // Initialize the root layout to insert the octave views
        val pianoOctavesLayout = rootView?.findViewById<ViewGroup?>(R.id.pianoOctavesLayout)

        var octaveCounter = 0
        for (octaveValue in octaveStart..octaveEnd) {

            // Compute the size of the octave so that 7 keys can fit inside
            val octaveLayout = pianoOctavesLayout?.getChildAt(octaveCounter) as TextView?
            val octaveLayoutParams = octaveLayout?.layoutParams as LinearLayout.LayoutParams?
            octaveLayoutParams?.width = notesPositions.whiteNoteWidth * 7
            octaveLayout?.layoutParams = octaveLayoutParams
            octaveLayout?.minimumWidth = octaveLayoutParams?.width ?: 0

            octaveCounter++
        }
    }
}
