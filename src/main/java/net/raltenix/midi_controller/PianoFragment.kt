/*
 * Shows an on-screen piano keyboard for one MIDI channel and highlights the notes currently
 * sounding on that channel. Key touches are turned into note-on and note-off byte buffers and sent
 * to the activity's view model. Incoming notes reach the fragment through noteOnNoteOff and
 * noteOff, which update playingNotes. loadPlayingScales then matches those notes to a scale and
 * repaints the keys. The keyboard can only be built after setLowestHighestNote has set the note
 * range and notesPositions, and only once pianoLayout has a measured width, so onResume posts that
 * step to run after layout.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNoteLocale
import net.raltenix.androidmusicscaletool.MusicScaleToolTunedScale
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_controller.utils.MidiBufferUtils
import net.raltenix.midi_controller.utils.MidiNotesPianoPositions

class PianoFragment : Fragment() {

    // region CONSTANTS

    companion object {
        const val TAG = "piano_fragment"
        /**
         * Semitones per octave; `% NUMBER_OF_NOTES` gives a note's pitch class (0 is C), e.g. 61 %
         * 12 = 1.
         */
        const val NUMBER_OF_NOTES = 12
        /**
         * Highest MIDI note number, so arrays indexed by note hold 128 entries.
         */
        const val MAX_NOTE_VALUE = 127
        
        fun newInstance(): PianoFragment {
            return PianoFragment()
        }
    }

    // endregion
    
    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var menu: Menu? = null

    private var octaveStart: Int = 0
    private var octaveEnd: Int = 0
    private var octaveCount: Int = 0

    /**
     * Displayed note range, widened by setLowestHighestNote to whole octaves: lowestNote always
     * has pitch class 0, and highestNote normally has pitch class 11.
     */
    private var lowestNote: Int = 0
    private var highestNote: Int = MAX_NOTE_VALUE
    private var numberOfNotes: Int = 0
    /**
     * Holds per-note x positions and key widths for the current octave range; loadPianoLayout
     * dereferences it with !!, so setLowestHighestNote must assign it first.
     */
    private var notesPositions: MidiNotesPianoPositions? = null
    /**
     * Reset on every resume and set by the posted block, so the block builds the keyboard at most
     * once per post.
     */
    private var pianoLayoutRefreshed: Boolean = false
    /**
     * When true, incoming note values are folded to indices 0..11, so a note in any octave lights
     * the key of the same pitch class.
     */
    private var singleOctave: Boolean = false
    
    /**
     * Notes held on the listened channel; a repeated note-on adds a duplicate, and each note-off
     * removes only one occurrence.
     */
    private var playingNotes: ArrayList<Int> = arrayListOf()
    private var playingScales: ArrayList<MusicScaleToolTunedScale?> = arrayListOf()
    /**
     * Root of playingScale, or -1 while no scale has been chosen; refreshPianoPlayingNotes
     * compares it with each note's pitch class.
     */
    private var playingScaleNote: Int = 0
    private var playingScale: MusicScaleToolTunedScale? = null
    private var enumNoteLocale: MusicScaleToolEnumNoteLocale? = null

    /**
     * Zero-based channel taken from the spinner position (0..15). A negative value would mean
     * listening to every channel except index 9, and key touches send only while it is zero or
     * more.
     */
    private var selectedChannel: Int = 0
    /**
     * Key views indexed by MIDI note number; entries outside the displayed range stay null, and
     * loadPianoLayout replaces the whole array.
     */
    private var pianoNotesLayouts: Array<RelativeLayout?> = arrayOfNulls(MAX_NOTE_VALUE + 1)

    /**
     * General MIDI program names indexed by program number, used to label the channel spinner.
     */
    private var programsStrings: Array<String> = arrayOf()

    //region ---------------------------------- LIFECYCLE --------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity

        programsStrings = resources.getStringArray(R.array.gm_program_array)

        // music scale tool options
        enumNoteLocale = MusicScaleToolEnumNoteLocale.values()[0]

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Required so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)

        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_piano, container, false)


        return rootView
    }

    override fun onResume() {
        super.onResume()
        
        // These run on every resume, so spinner labels pick up program changes made while another
        // screen was shown.
        initChannelSpinner()
        initDivisionButton()

        initMetronomeButton()
        
        pianoLayoutRefreshed = false
        // post() defers the build until after the layout pass, when pianoLayout has a real width.
        // MidiNotesPianoPositions and the black-key margins both scale from that width.
        requireView().findViewById<RelativeLayout>(R.id.pianoLayout).post(object : Runnable {
            override fun run() {
                if (!pianoLayoutRefreshed) {
                    // With the rounding in setLowestHighestNote, 24..49 becomes 24..59: three
                    // octaves (2 to 4) and 36 keys.
                    setLowestHighestNote(24, 49)
                    pianoLayoutRefreshed = true
                }
            }
        })

        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, null)

    }

    //endregion

    //region ------------------------------------- MENU ----------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.fragment_piano, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept so refreshMenu can update the BPM label later; it stays null until the menu is
        // created.
        this.menu = menu

        // custom menu bpm item
        val bpmMenuItem = menu.findItem(R.id.fragmentPianoActionBpm)
        val bpmActionView = bpmMenuItem?.actionView
        val bpmMenuButton = bpmActionView?.findViewById<Button>(R.id.action_item_button)
        // The action view is a custom button, so it needs its own click listener rather than
        // onOptionsItemSelected.
        bpmMenuButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                FragmentsUtils.showProjectBpmFragment(mainActivity)
            }
        })
        // The item title becomes the button's long-press tooltip.
        bpmMenuButton?.let { TooltipCompat.setTooltipText(it, bpmMenuItem?.title) }

        // refresh menu
        refreshMenu()
    }

    /**
     * Returning true consumes the item; any other id goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.fragmentPianoActionMidiConnections -> {
                FragmentsUtils.showMidiConnectionsFragment(mainActivity)
                return true
            }

            R.id.fragmentPianoActionMixer -> {
                FragmentsUtils.showMixerFragment(mainActivity)
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }

        }
    }

    /**
     * Does nothing before onCreateOptionsMenu has stored the menu. The BPM is truncated with
     * toInt, so 120.7 shows as 120.
     */
    fun refreshMenu() {

        menu?.also {

            val bpmMenuItem = it.findItem(R.id.fragmentPianoActionBpm)
            val bpmActionView = bpmMenuItem?.actionView
            val bpmMenuButton = bpmActionView?.findViewById<Button>(R.id.action_item_button)
            bpmMenuButton?.text = getString(R.string.bpm_with_value_cr, mainActivity?.midiProject?.bpm?.toInt())

        }

    }

    //endregion

    //region -------------------------------- MIDI NOTE ON/OFF -------------------------------------------------------------------------

    fun noteOnNoteOff(channelNumber: Int, noteValue: Int, velocity: Int) {

        // A note-on with velocity 0 counts as a note-off, following the MIDI convention.
        if (velocity > 0) { // ----------------------------------------------------------------- note on
            // Accepts the note if its channel is the selected one, or if selectedChannel is
            // negative and the channel is not index 9. Only the lower bound of noteValue is
            // checked here, and refreshPianoPlayingNotes later skips values above 127.
            if (((selectedChannel < 0 && channelNumber != 9) || channelNumber == selectedChannel) && noteValue >= 0) {

                // The key is highlighted by the refresh inside loadPlayingScales, not here.
                playingNotes.add(noteValue)
                loadPlayingScales()
            }

        } else { // ---------------------------------------------------------------------------- note off

            noteOff(channelNumber, noteValue)

        }

    }

    fun noteOff(channelNumber: Int, noteValue: Int) {

        // Uses the same channel filter as note-on, but also rejects notes above 127.
        if (((selectedChannel < 0 && channelNumber != 9) || channelNumber == selectedChannel) && noteValue in 0..MAX_NOTE_VALUE) {

            // remove(element) takes out the first matching value, not the item at an index. If a
            // duplicate is left, the refresh below selects the key again.
            playingNotes.remove(noteValue)
            // Uses the same folded index as refreshPianoPlayingNotes; getOrNull ignores keys that
            // are not displayed.
            pianoNotesLayouts.getOrNull(if (singleOctave) noteValue % NUMBER_OF_NOTES else noteValue)?.isSelected = false
            loadPlayingScales()

        }
    }

    fun allNoteOff() {

        // playingNotes is not cleared, and the refresh runs before the loop. As a result every key
        // ends unselected, but the next refresh selects the held notes again.
        loadPlayingScales()

        pianoNotesLayouts.also { it ->
            it.forEach {note ->
                note?.isSelected = false
                // Also hides the scale-root marker that refreshPianoPlayingNotes may have shown.
                note?.findViewById<View>(R.id.secondBackgroundLayout)?.visibility = View.GONE
            }
        }

    }

    private fun loadPlayingScales() {
        
        // Matches the held notes against known scales; this recomputes on every note event.
        playingScales = MusicScaleToolTunedScale.getMatchPerfect(playingNotes, false, true)
        // On an empty result, playingScale keeps its earlier value.
        if(playingScales.size>0){
            playingScale = playingScales[0]
        }
        // A null playingScale gives -1, which no pitch class equals, so no root marker is shown.
        playingScaleNote = playingScale?.rootNote ?: -1
        
        refreshPianoPlayingNotes()
    }

    // endregion

    // region ----------------------------------- CHANNEL SPINNER -------------------------------------------------

    private fun initChannelSpinner(){

        if(mainActivity==null) {
            return
        }

        val spinnerArray: ArrayList<String> = ArrayList()
        // One entry per MIDI channel, labeled one-based: index 0 shows as 1.
        for (i in 0..15) {
            // Index 9 (channel 10) is labeled as drums instead of with a program name.
            val programString = if (i == 9) {
                getString(R.string.drums)
            } else {
                val program = mainActivity?.midiProject?.getChannel(i)?.program ?: 0
                // A missing project or channel gives program 0, the first name; an out-of-range
                // program gives an empty label.
                if (program >= 0 && program < programsStrings.size) programsStrings[program] else ""
            }
            spinnerArray.add(getString(R.string.separator_decimal_dot_space_string, i + 1, programString))
        }

        val spinnerArrayAdapter = ArrayAdapter(mainActivity!!, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.channelSpinner)?.adapter = spinnerArrayAdapter
        // Setting the selection after the adapter restores the channel chosen before the fragment
        // paused.
        requireView().findViewById<Spinner>(R.id.channelSpinner)?.setSelection(selectedChannel)

        requireView().findViewById<Spinner>(R.id.channelSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The spinner position is used directly as the zero-based channel, so it is never
                // negative here.
                selectedChannel = position
                // Each selection rebuilds the keyboard at the default range and clears all
                // highlights. It also runs when the spinner reports its initial selection.
                setLowestHighestNote(24, 49)
                allNoteOff()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}

        }

    }

    // endregion

    // region ----------------------------------- DIVISION BUTTON -------------------------------------------------

    private fun initDivisionButton(){

        val button = requireView().findViewById<ImageButton>(R.id.divisionImageButton)
        // The content description doubles as the tooltip text.
        val buttonDesc =  requireView().findViewById<ImageButton>(R.id.divisionImageButton)?.contentDescription
        TooltipCompat.setTooltipText(button, buttonDesc)

        requireView().findViewById<ImageButton>(R.id.divisionImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Passes -1 as the sequence index when there is no project.
                FragmentsUtils.showSequenceDivisionDialogFragment(mainActivity, mainActivity?.midiProject?.editSequenceIndex ?: -1)
            }
        })

    }

    // endregion

    // region ----------------------------------- METRONOME BUTTON -------------------------------------------------

    private fun initMetronomeButton(){

        val button = requireView().findViewById<ImageButton>(R.id.metronomeImageButton)
        val buttonDesc =  requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.contentDescription
        TooltipCompat.setTooltipText(button, buttonDesc)

        requireView().findViewById<ImageButton>(R.id.metronomeImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // If the view model is null nothing is toggled, but the button is still refreshed
                // below.
                mainActivity?.viewModel?.also {
                    // This flips the view model's metronome flag; refreshMetronomeButton shows it.
                    it.setMetronome(mainActivity!=null && it!=null && !it.getMetronome())
                }
                refreshMetronomeButton()
            }
        })

        // Syncs the button with the current metronome state before any click happens.
        refreshMetronomeButton()

    }

    private fun refreshMetronomeButton(){

        requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.also{

            // The button is selected only when both the activity and the view model exist and the
            // metronome is on.
            it.isSelected = mainActivity!=null && mainActivity?.viewModel!=null && mainActivity?.viewModel!!.getMetronome()

        }

    }

    // endregion

    // region ----------------------------------- PIANO LAYOUT -------------------------------------------------

    private fun setLowestHighestNote(lowestNote: Int, highestNote: Int) {

        // Rounds down to the octave's first note, e.g. 30 becomes 24.
        this.lowestNote = lowestNote - lowestNote % NUMBER_OF_NOTES

        // The test reads the field's previous value, while the rounding uses the argument. Both
        // the initial 127 and 59 give a nonzero remainder, so 49 becomes 49 + (12 - 1 - 1) = 59.
        this.highestNote = if (this.highestNote % NUMBER_OF_NOTES != 0) {
            highestNote + (NUMBER_OF_NOTES - highestNote % NUMBER_OF_NOTES - 1)
        } else {
            highestNote
        }

        // For 24..59 this gives 36 notes, octaveStart 2, octaveEnd 4, octaveCount 3.
        numberOfNotes = this.highestNote - this.lowestNote + 1
        octaveStart = this.lowestNote / NUMBER_OF_NOTES
        octaveEnd = this.highestNote / NUMBER_OF_NOTES
        octaveCount = octaveEnd - octaveStart + 1

        // Width is 0 if pianoLayout has not been laid out yet, which would place every white key
        // at position 0.
        notesPositions = MidiNotesPianoPositions(
            octaveStart,
            octaveEnd,
            requireView().findViewById<RelativeLayout>(R.id.pianoLayout)?.width ?: 0
        )

        // Must come after notesPositions is assigned, since loadPianoLayout reads it with !!.
        loadPianoLayout()

    }

    private fun loadPianoLayout() {

        if(requireView().findViewById<RelativeLayout>(R.id.pianoLayout) == null){
            return
        }

        if(activity==null) {
            return
        }

        // Returns null if the activity is gone, which would make the casts on the inflate results
        // throw.
        val inflater =  mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        requireView().findViewById<RelativeLayout>(R.id.pianoLayout)?.removeAllViews()

        // A fresh array drops the old key views together with their selected state.
        pianoNotesLayouts = arrayOfNulls(MAX_NOTE_VALUE + 1)

        //white layouts
        for (i in lowestNote..highestNote) {

            when (i % NUMBER_OF_NOTES) {

                // White-key pitch classes: C, D, E, F, G, A, B.
                0, 2, 4, 5, 7, 9, 11 -> {
                    // Inflating against the parent without attaching gives
                    // RelativeLayout.LayoutParams, which the positioning loop casts to.
                    val inflatedLayout = inflater?.inflate(
                            R.layout.fragment_piano_white_key,
                            requireView().findViewById<RelativeLayout>(R.id.pianoLayout),
                            false
                    ) as RelativeLayout
                    // Assigns each note only once and only within 0..127.
                    if(i>=0 && i<pianoNotesLayouts.size && pianoNotesLayouts[i]==null) {
                        pianoNotesLayouts[i] = inflatedLayout
                        val triggerNoteValue = i
                        // The listener sits on the key's first child. triggerNoteValue captures
                        // this loop's note for the closure.
                        inflatedLayout.getChildAt(0).setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(view: View, event: MotionEvent): Boolean {
                                // Returning true on ACTION_DOWN is what makes the view receive the
                                // later UP or CANCEL events.
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    if (selectedChannel >= 0) {
                                        // Sends a note-on with fixed velocity 115 on the selected
                                        // channel, passing the whole buffer (offset 0, full size)
                                        // to the view model.
                                        val noteOnBuffer = MidiBufferUtils.getNoteOnBuffer(
                                                triggerNoteValue,
                                                selectedChannel,
                                                115,
                                        )
                                        mainActivity?.viewModel?.receiveFromUiInputs(noteOnBuffer, 0, noteOnBuffer.size, 0)
                                    }
                                    view.isPressed = true
                                    return true
                                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                    if (selectedChannel >= 0) {
                                        val noteOffBuffer: ByteArray = MidiBufferUtils.getNoteOffBuffer(triggerNoteValue, selectedChannel)
                                        mainActivity?.viewModel?.receiveFromUiInputs(noteOffBuffer, 0, noteOffBuffer.size, 0)
                                    }
                                    view.isPressed = false
                                    return true
                                }
                                // Other actions, such as MOVE, are not consumed.
                                return false
                            }
                        })
                    }
                }

            }

        }

        //set white layouts position
        for (i in lowestNote..highestNote) {

            when (i % NUMBER_OF_NOTES) {

                // White keys are added before black keys because later children of a
                // RelativeLayout draw on top, which keeps black keys visible.
                0, 2, 4, 5, 7, 9, 11 -> {
                    if(i>=0 && i<pianoNotesLayouts.size) {

                        val inflatedLayout = pianoNotesLayouts[i]

                        requireView().findViewById<RelativeLayout>(R.id.pianoLayout)?.addView(inflatedLayout)

                        val params = inflatedLayout!!.layoutParams as RelativeLayout.LayoutParams
                        // Left margin is an absolute pixel x position taken from notesPositions
                        // for this note.
                        params.setMargins(notesPositions!!.xPositions[i], 0, 0, 0)
                        params.width = notesPositions!!.whiteNoteWidth
                        inflatedLayout.layoutParams = params
                        inflatedLayout.minimumWidth = params.width

                    }

                }

            }

        }

        //black layouts
        for (i in lowestNote..highestNote) {

            when (i % NUMBER_OF_NOTES) {

                // Black-key pitch classes: C#, D#, F#, G#, A#.
                1, 3, 6, 8, 10 -> {
                    // Unlike the white loop, this inflates before the null and range check.
                    val inflatedLayout = inflater?.inflate(R.layout.fragment_piano_black_key, requireView().findViewById(R.id.pianoLayout), false) as RelativeLayout
                    if(i>=0 && i<pianoNotesLayouts.size && pianoNotesLayouts[i]==null) {
                        pianoNotesLayouts[i] = inflatedLayout
                        val triggerNoteValue = i
                        // Same touch handling as the white keys: velocity 115 on down, note-off on
                        // up or cancel.
                        inflatedLayout.getChildAt(0).setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(view: View, event: MotionEvent): Boolean {
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    if (selectedChannel >= 0) {
                                        val noteOnBuffer = MidiBufferUtils.getNoteOnBuffer(
                                                triggerNoteValue,
                                                selectedChannel,
                                                115,
                                        )
                                        mainActivity?.viewModel?.receiveFromUiInputs(noteOnBuffer, 0, noteOnBuffer.size, 0)
                                    }
                                    view.isPressed = true
                                    return true
                                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                    if (selectedChannel >= 0) {
                                        val noteOffBuffer: ByteArray = MidiBufferUtils.getNoteOffBuffer(triggerNoteValue, selectedChannel)
                                        mainActivity?.viewModel?.receiveFromUiInputs(noteOffBuffer, 0, noteOffBuffer.size, 0)
                                    }
                                    view.isPressed = false
                                    return true
                                }
                                return false
                            }
                        })
                    }
                }

            }
        }

        //set black layouts position
        for (i in lowestNote..highestNote) {

            when (i % NUMBER_OF_NOTES) {

                1, 3, 6, 8, 10 -> {
                    if(i>=0 && i<pianoNotesLayouts.size) {
                        val inflatedLayout = pianoNotesLayouts[i]
                        requireView().findViewById<RelativeLayout>(R.id.pianoLayout)?.addView(inflatedLayout)
                        val params = inflatedLayout!!.layoutParams as RelativeLayout.LayoutParams
                        // The x position is a fraction of the current layout width, e.g. 0.05 of
                        // 1000 px gives a 50 px margin.
                        val marginLeft: Int =
                            (requireView().findViewById<RelativeLayout>(
                                R.id.pianoLayout
                            ).width * notesPositions!!.xPositionsPercent[i]).toInt()
                        // The bottom margin is 40% of the keyboard height, e.g. 80 px for a 200 px
                        // keyboard.
                        params.setMargins(marginLeft, 0, 0,
                            (requireView().findViewById<RelativeLayout>(R.id.pianoLayout).height * 0.4f).toInt())
                        params.width = notesPositions!!.blackNoteWidth
                        inflatedLayout.layoutParams = params
                        inflatedLayout.minimumWidth = params.width
                    }
                }

            }

        }

    }

    // endregion

    // region ----------------------------------- REFRESH UI -------------------------------------------------

    private fun refreshPianoPlayingNotes(){

        // Only adds highlights. Keys for released notes are cleared by noteOff or allNoteOff.
        playingNotes.forEach { it ->
            if(it in 0 until pianoNotesLayouts.size){
                // Notes above 127 are skipped, and folding applies only when singleOctave is set.
                val noteValue = if(singleOctave) it%NUMBER_OF_NOTES else it
                //if it's a key in current octave displayed by piano
                if(pianoNotesLayouts[noteValue]!=null) {
                    // Notes outside the displayed range have null entries and are left alone.
                    pianoNotesLayouts[noteValue]?.isSelected = true
                    // Shows the root marker when the note's pitch class equals playingScaleNote,
                    // e.g. note 60 with root 0, since 60 % 12 = 0.
                    if(noteValue%NUMBER_OF_NOTES==playingScaleNote) { // playing in tonality
                        pianoNotesLayouts[noteValue]?.findViewById<View>(R.id.secondBackgroundLayout)?.visibility = View.VISIBLE
                    } else {
                        pianoNotesLayouts[noteValue]?.findViewById<View>(R.id.secondBackgroundLayout)?.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * The percentage uses integer division, e.g. index 1 of 4 divisions gives 2*100/4 = 50, and
     * the last index gives 100. Zero divisions throw ArithmeticException.
     */
    fun refreshProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int){

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.also { it ->
            it.progress = (sequenceDivisionIndex+1)*100/sequenceNumberOfDivisions
        }

    }

    // endregion

}
