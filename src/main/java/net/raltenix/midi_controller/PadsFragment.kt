/*
 * Drives the live controller screen of a MIDI project: a strip of map buttons plus three
 * controller areas (note, CC, RPN, program, real-time and app pads; two-axis XY pads; sliders),
 * all built from whichever map the project marks as its edit map. onResume wires the toolbar
 * buttons, then rebuilds the map strip and the controller areas, keeping each area's inflated
 * views in lists indexed by row and column or by slider index that the refresh methods look up by
 * position. Touches become pad-mapping calls or raw control change and pitch bend buffers handed
 * to the activity's view model. The public on... callbacks let the activity push project, MIDI and
 * clock changes back in, so the matching views are refreshed in place or rebuilt. One editMode
 * flag shows or hides the edit buttons on every controller and swaps which toolbar items are
 * visible.
 */
package net.raltenix.midi_controller

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend

import net.raltenix.customseekbar.CustomSeekbar
import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.general_midi_images_instruments.GeneralMidiImagesInstrumentsUtils
import net.raltenix.general_midi_images_instruments.IconsGeneralMidiControlChangeUtils
import net.raltenix.midi_controller.model.MainActivityViewModel
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.LeffMidiTools
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_controller.utils.MidiBufferUtils
import net.raltenix.midi_controller.utils.NightModeUtils
import net.raltenix.midi_controller.utils.ShowCaseUtils
import net.raltenix.midi_project.MidiProjectMapPadsPad
import net.raltenix.midi_project.MidiProjectMapPadsPadApp
import net.raltenix.midi_project.MidiProjectMapPadsPadExpanded
import net.raltenix.midi_project.MidiProjectMapSlidersSlider
import net.raltenix.midi_project.MidiProjectMapSlidersSliderApp
import net.raltenix.midi_project.MidiProjectMapXyPadsPad

/**
 * Almost every init and refresh method reaches its containers through requireView, so they can
 * only run between onCreateView and the destruction of the view; onResume is the first caller.
 */
class PadsFragment : Fragment() {

    /* Edit mode */

    private var editMode = false

    /**
     * Re-applies the new flag to all three controller areas and to the toolbar, so each view that
     * shows edit controls agrees with editMode; toggled both by the edit image button and by the
     * close-edit-mode menu item.
     */
    private fun setEditMode(enable: Boolean) {
        editMode = enable
        refreshPadsEditMode()
        refreshXyPadsEditMode()
        refreshSlidersEditMode()
        refreshMenu()
    }

    /* Context */

    var mActivity: MainActivity? = null

    /* Menu */

    private var menu: Menu? = null

    /* View */

    internal var rootView: View? = null

    /**
     * Rebuilt from scratch on each initPadsLayout; entries can be null when no inflater is
     * available, and refresh methods bounds-check the row and column before indexing because the
     * map's grid size may differ from what was built.
     */
    private var padsLayouts = ArrayList<ArrayList<ViewGroup?>>() // Contains : Rows > Pads

    /**
     * One slot per MIDI note number 0..127 pointing at the pad to highlight when that note plays;
     * filled while pads are created and reset to all nulls on each rebuild.
     */
    private var padsLayoutsByNote : Array<ViewGroup?> = arrayOfNulls(128)

    /**
     * Same row-then-column layout as padsLayouts but for XY pads; initXyPadLayout always appends
     * to the last row list, so a row list must be added before its pads are created.
     */
    private var xyPadsLayouts = ArrayList<ArrayList<ViewGroup>>() // Contains : Rows > Pads

    /* Notes */

    private var drumNoteLabels: Array<String> = arrayOf()

    /**
     * Indexed directly by note number and only read for notes on channel index 9; each read checks
     * the index against the array size first.
     */
    private var drumNoteInitials: Array<String> = arrayOf()

    /**
     * Drum icons indexed by note number, used for the first note of a pad on channel index 9 when
     * the note is within the list's size.
     */
    private var drumImageResourcesIds: ArrayList<Int> = ArrayList()

    /**
     * Icons indexed by control change number; an entry of 0 or less makes refreshPadValues fall
     * back to the generic mixer icon.
     */
    private var ccIconsResourcesIds: ArrayList<Int> = ArrayList()

    /**
     * Twelve pitch-class names indexed by note % 12; note 61 gives index 1 and octave 61 / 12 = 5.
     */
    private var notesNames : Array<String> = arrayOf()

    /* Programs change */

    private var programsResourcesIds : ArrayList<Int> = ArrayList()

    /* Sliders */

    private var slidersLayouts = ArrayList<ViewGroup?>()

    /* LifeCycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the fragment can add its BPM, mixer and
        // edit-mode items to the toolbar.
        setHasOptionsMenu(true)

        // The hosting activity is kept as a nullable MainActivity; every later access goes through
        // ?. so calls made while detached fall back to defaults instead of failing.
        mActivity = activity as MainActivity?

        // Settings
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        // The stored index picks the language of notesNames below; any value other than 0 selects
        // the second array.
        val settingNotesLocaleIndex = sharedPref.getInt(activity?.getString(R.string.prefs_notes_locale_index), 0)

        // GM drums notes names
        drumNoteLabels = resources.getStringArray(R.array.gm_drum_note_array)
        drumNoteInitials = resources.getStringArray(R.array.gm_drum_note_initials_array)
        drumImageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
        programsResourcesIds = GeneralMidiImagesInstrumentsUtils.getImageResourcesIds(resources)
        ccIconsResourcesIds = IconsGeneralMidiControlChangeUtils.getImageResourcesIds(resources)

        // Notes names
        notesNames = if(settingNotesLocaleIndex == 0) resources.getStringArray(R.array.gm_notes_english) else resources.getStringArray(R.array.gm_notes_french); // english or french
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pads, container, false)

        return rootView
    }

    /**
     * Everything is rebuilt on every resume, so changes made to the project in other screens (grid
     * sizes, labels, the edit map) show up when the user returns here.
     */
    override fun onResume() {
        super.onResume()

        // Update action bar title
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, null)

        // Update the view model playing type
        mActivity?.viewModel?.setPlayingType(
            MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT,
            mActivity?.midiProject?.editSequenceIndex ?: -1
        )

        // Inputs
        initInputs()

        // Maps
        initMapsLayout()

        // Controllers
        initControllersLayout()
    }

    /**
     * Leaving the screen always turns recording off in the view model, so a recording cannot
     * continue while the pads are hidden.
     */
    override fun onStop() {
        super.onStop()

        // If the record were active, stop it
        mActivity?.viewModel?.setRecord(false)
    }

    /* Menu */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu resource is inflated before the items are looked up below; the BPM item carries
        // a custom action view whose inner button receives the click.
        inflater.inflate(R.menu.fragment_pads, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // BPM
        this.menu = menu
        // The menu is stored first because refreshMenu and refreshMenuBpm look items up through
        // this field; before this callback they do nothing.
        val padsBpmMenuItem = menu.findItem(R.id.fragmentDrumPadsActionBpm)
        padsBpmMenuItem?.actionView?.findViewById<Button>(R.id.action_item_button)?.setOnClickListener {
            FragmentsUtils.showProjectBpmFragment(mActivity);
        }
        // The tooltip reuses the menu item's title, since the inner button replaces the item's
        // normal long-press label.
        padsBpmMenuItem?.actionView?.findViewById<Button>(R.id.action_item_button)?.let { TooltipCompat.setTooltipText(it, padsBpmMenuItem.title) }

        // Applies the current editMode and BPM to the freshly inflated items, which otherwise show
        // their resource defaults.
        refreshMenu()
        // Started from here rather than from onResume so the toolbar menu exists; it still reads
        // the fragment's view through requireView.
        initShowCase()
    }

    /**
     * Each handled item only opens another screen, toggles edit mode or switches theme; none
     * changes the pad views directly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.fragmentDrumPadsActionMixer -> {
                FragmentsUtils.showMixerFragment(mActivity)
            }
            R.id.fragmentDrumPadsActionMidi -> {
                FragmentsUtils.showMidiConnectionsFragment(mActivity)
            }
            R.id.fragmentDrumPadsActionCloseEditMode -> {
                setEditMode(!editMode)
            }
            R.id.fragmentPadsActionTimeSignature -> {
                FragmentsUtils.showTimeSignatureFragment(mActivity)
            }
            R.id.fragmentPadsActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mActivity)
            }
            R.id.fragmentPadsActionBatch -> {
                FragmentsUtils.showBatchDialogFragment(mActivity)
            }
        }

        // Always returns false, including for the handled items, so the framework keeps
        // dispatching the selection to other handlers.
        return false
    }

    /**
     * Normal-play items (BPM, mixer, time signature, night mode, connections) show only outside
     * edit mode, while batch and close-edit-mode show only inside it, so the two groups never
     * appear together.
     */
    fun refreshMenu() {
        // BPM
        this.menu?.findItem(R.id.fragmentDrumPadsActionBpm)?.isVisible = !editMode

        // Mixer
        this.menu?.findItem(R.id.fragmentDrumPadsActionMixer)?.isVisible = !editMode

        // Time signature
        this.menu?.findItem(R.id.fragmentPadsActionTimeSignature)?.isVisible = !editMode

        // Night mode
        this.menu?.findItem(R.id.fragmentPadsActionSwitchNightMode)?.isVisible = !editMode

        // Connections
        this.menu?.findItem(R.id.fragmentDrumPadsActionMidi)?.isVisible = !editMode

        // Batch
        this.menu?.findItem(R.id.fragmentPadsActionBatch)?.isVisible = editMode

        // Exit edit mode
        this.menu?.findItem(R.id.fragmentDrumPadsActionCloseEditMode)?.isVisible = editMode

        // Also refreshes the BPM button text, so a menu refresh after a record or BPM change shows
        // the current tempo.
        refreshMenuBpm()
    }

    /**
     * Sets the BPM action button text from the project's tempo truncated to an integer, e.g. 120.7
     * is shown as 120.
     */
    private fun refreshMenuBpm() {
        val padsBpmMenuItem = this.menu?.findItem(R.id.fragmentDrumPadsActionBpm)
        padsBpmMenuItem?.isVisible = !editMode
        padsBpmMenuItem?.actionView?.findViewById<Button>(R.id.action_item_button)?.text = getString(R.string.bpm_with_value_cr, mActivity?.midiProject?.bpm?.toInt());
    }

    /* Inputs */

    private fun initInputs() {
        /*
         * Maps settings
         */
        // Menu options
        initPadsMapOptionMenuButton()
        // Edit maps
        if(requireView().findViewById<ImageButton>(R.id.mapEditImageButton) != null) {
            requireView().findViewById<ImageButton>(R.id.mapEditImageButton).let { TooltipCompat.setTooltipText(it as View, requireView().findViewById<ImageButton>(R.id.mapEditImageButton)?.contentDescription) }  // set tooltip from contentDescription
        }
        // Opens the map settings dialog in update mode, i.e. for the map that already exists
        // rather than a new one.
        requireView().findViewById<ImageButton>(R.id.mapEditImageButton)?.setOnClickListener {
            FragmentsUtils.showMapSettingsDialogFragment(mActivity, MapSettingsDialogFragment.ACTION_UPDATE)
        }

        // Edit mode
        if(requireView().findViewById<ImageButton>(R.id.editImageButton) != null) {
            requireView().findViewById<ImageButton>(R.id.editImageButton).let { TooltipCompat.setTooltipText(it as View, requireView().findViewById<ImageButton>(R.id.editImageButton)?.contentDescription) }  // set tooltip from contentDescription
        }
        // The same toggle as the close-edit-mode menu item, so either control can enter or leave
        // edit mode.
        requireView().findViewById<ImageButton>(R.id.editImageButton)?.setOnClickListener {
            setEditMode(!editMode)
        }
    }

    /* Map ------------------------------------------------------------------------------------ *\
     * ---------------------------------------------------------------------------------------- */

    private fun initMapsLayout() {
        // Clear
        requireView().findViewById<LinearLayout>(R.id.mapsLayout)?.removeAllViews()

        // Init
        val maps = mActivity?.midiProject?.maps ?: emptyList()
        // One button is created per map in list order, so the child at position i of mapsLayout
        // always belongs to map i; refreshMapLayout and highlightMap rely on this by calling
        // getChildAt(mapIndex).
        for ((mapIndex, _) in maps.withIndex()) {
            initMapLayout(mapIndex)
        }

        // Highlight the edit map
        highlightEditMap(mActivity?.midiProject?.editMapIndex ?: -1)
    }

    /**
     * Inflates one map button, appends it to the strip and fills its label; buttons must be added
     * in index order for the child-position lookups to match.
     */
    private fun initMapLayout(mapIndex: Int) {
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        // Inflate map layout in maps layout
        val mapButton = layoutInflater?.inflate(R.layout.fragment_pads_map, requireView().findViewById<LinearLayout>(R.id.mapsLayout), false) as Button?
        mapButton?.let { TooltipCompat.setTooltipText(it as View, it.contentDescription) }  // set tooltip from contentDescription

        // Map button click
        mapButton?.setOnClickListener {
            // The index captured when the button was built is rechecked against the current map
            // count, so a click that arrives after maps were removed does nothing; a valid click
            // only tells the view model to change the edit map.
            if (mapIndex >= 0 && mapIndex < (mActivity?.midiProject?.mapCount ?: 0)) {
                mActivity?.viewModel?.setEditMapIndex(mapIndex)
            }
        }

        // Add the map to the maps layout
        requireView().findViewById<LinearLayout>(R.id.mapsLayout)?.addView(mapButton)

        // First refresh map layout
        refreshMapLayout(mapIndex)
    }

    private fun refreshMapLayout(mapIndex: Int) {
        val map = mActivity?.midiProject?.getMap(mapIndex)
        // Looks the button up by child position, which matches the map index because
        // initMapsLayout adds them in order; an out-of-range index gives null and nothing is
        // changed.
        val mapButton = requireView().findViewById<LinearLayout>(R.id.mapsLayout)?.getChildAt(mapIndex) as Button?

        // Label
        mapButton?.text =
            if (map?.label?.length ?: 0 > 0)
            // Set the specific label if exists
                map?.label
            else
            // Set default label by its number
                getString(R.string.map__short_with_number, mapIndex+1)

        // Content description
        mapButton?.contentDescription = getString(R.string.map__with_number, mapIndex+1)

        // Tooltip
        mapButton?.let { TooltipCompat.setTooltipText(it as View,mapButton.contentDescription as CharSequence ) }  // set tooltip from contentDescription
    }

    /**
     * The selected state drives the button's highlighted background; only the edit map's button is
     * set to true by highlightEditMap.
     */
    private fun highlightMap(mapIndex: Int, highlight: Boolean) {
        val mapButton = requireView().findViewById<LinearLayout>(R.id.mapsLayout)?.getChildAt(mapIndex) as Button?

        // Background
        mapButton?.isSelected = highlight
    }

    /**
     * Walks every map so exactly the button matching selectedMapIndex is selected and all others
     * are cleared; a value of -1 clears them all.
     */
    private fun highlightEditMap(selectedMapIndex: Int) {
        val maps = mActivity?.midiProject?.maps ?: emptyList()

        for ((mapIndex, _) in maps.withIndex()) {
            highlightMap(mapIndex, mapIndex == selectedMapIndex)
        }
    }

    /* Map options */

    // Button

    private fun initPadsMapOptionMenuButton() {
        if(requireView().findViewById<ImageButton>(R.id.padsMapMenuImageButton) != null) {
            requireView().findViewById<ImageButton>(R.id.padsMapMenuImageButton).let { TooltipCompat.setTooltipText(it as View, requireView().findViewById<ImageButton>(R.id.padsMapMenuImageButton).contentDescription) }  // set tooltip from contentDescription
        }
        // The click listener is a separate class given this fragment, so it can call back into the
        // fragment's refresh methods.
        requireView().findViewById<ImageButton>(R.id.padsMapMenuImageButton)?.setOnClickListener(
            PadsMapOptionMenuClickListener(this)
        )
    }

    /* Controllers ---------------------------------------------------------------------------- *\
     * ---------------------------------------------------------------------------------------- */

    private fun initControllersLayout() {
        // Clear
        requireView().findViewById<LinearLayout>(R.id.padsLayout)?.removeAllViews()
        // Only pads and XY pads are cleared here; the sliders container is cleared inside
        // initSlidersLayout, so the width pass below still sees the previous sliders.
        requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.removeAllViews()

        // Layouts widths
        refreshControllersLayoutWidth()

        // Sliders
        initSlidersLayout()

        // Pads
        initPadsLayout()

        // Xy pads
        initXyPadsLayout()
    }

    // Weight

    private fun refreshControllersLayoutWidth() {
        // XY pads
        refreshXyPadsLayoutWidth()

        // Sliders
        refreshSlidersLayoutWidth()
    }

    /* Pads ------------------------------------------------------------------------------------*/

    private fun initPadsLayout() {
        // With no project or edit map the grid falls back to 2 rows by 4 columns; a size of 0 in
        // either direction hides the whole pads area.
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val editMap = mActivity?.midiProject?.getEditMap()
        val padsHeight = editMap?.mapPads?.padsHeight ?: 2
        val padsWidth = editMap?.mapPads?.padsWidth ?: 4

        // Init pads
        requireView().findViewById<LinearLayout>(R.id.padsLayout)?.removeAllViews()
        // Both the view list and the note registry are replaced so no view from the previous grid
        // can be looked up after a rebuild.
        padsLayouts = ArrayList()
        padsLayoutsByNote = arrayOfNulls(128)

        // Weight
        requireView().findViewById<LinearLayout>(R.id.padsLayout)?.visibility = if (padsHeight <= 0 || padsWidth <= 0) View.GONE else View.VISIBLE

        // Padrows
        val padRowsLayouts = ArrayList<LinearLayout>()
        // All row containers are inflated and added first, then filled in a second pass, so every
        // row exists before its pads are created.
        for (rowIndex in 0 until padsHeight) {
            val layout = layoutInflater.inflate(
                R.layout.fragment_pads_row,
                requireView().findViewById<LinearLayout>(R.id.padsLayout),
                false
            ) as LinearLayout
            requireView().findViewById<LinearLayout>(R.id.padsLayout)?.addView(layout)
            padRowsLayouts.add(layout)
        }

        // Pads
        for (rowIndex in 0 until padsHeight) {
            // A fresh row list is appended before the columns are created because initPadLayout
            // stores each pad into the last row list.
            padsLayouts.add(ArrayList())
            for (colIndex in 0 until padsWidth) {
                // Pads are created left to right, so the position in the row list equals the
                // column index used by the refresh methods.
                initPadLayout(rowIndex, colIndex, padRowsLayouts[rowIndex])
            }
        }
    }

    /**
     * Walks the map's current grid size, not the built one; refreshPadEditMode bounds-checks, so
     * cells beyond what was built are skipped.
     */
    private fun refreshPadsEditMode() {
        val editMap = mActivity?.midiProject?.getEditMap()
        val padsHeight = editMap?.mapPads?.padsHeight ?: 2
        val padsWidth = editMap?.mapPads?.padsWidth ?: 4

        for (rowIndex in 0 until padsHeight) {
            for (colIndex in 0 until padsWidth) {
                refreshPadEditMode(rowIndex, colIndex)
            }
        }
    }

    /**
     * Inflates one pad, records it in the grid and note registry, wires its edit and press
     * handling and then fills its labels, toggle state and edit controls.
     */
    private fun initPadLayout(rowIndex: Int, entryColIndex: Int, padsRowLayout: LinearLayout) {
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val editMap = mActivity?.midiProject?.getEditMap()
        val pad = editMap?.getPad(rowIndex, entryColIndex)

        // Inflate the pad layout in the row layout
        val padLayout = layoutInflater?.inflate(
            R.layout.fragment_pads_pad,
            padsRowLayout,
            false
        ) as ViewGroup?

        // Save the pad layout
        padsLayouts.get(padsLayouts.size-1).add(padLayout)

        // Register pad layout by note to highlight it on note receive
        if(pad?.type == MidiProjectMapPadsPad.TYPE_NOTES) { // Notes
            // Every note of a notes pad is registered; a note whose slot is already taken keeps
            // the earlier pad, so when two pads play note 36 only the first one created lights up.
            val padNotes = pad?.notes ?: emptyList()
            for (padNote in padNotes) {
                val note = padNote?.noteValue ?: -1
                // Notes of -1 (missing) or outside 0..127 are skipped so the registry index stays
                // in range.
                if(note >= 0 && note < padsLayoutsByNote.size && padsLayoutsByNote[note] == null) {
                    padsLayoutsByNote[note] = padLayout
                }
            }
        }

        // Add the pad in the row
        padsRowLayout.addView(padLayout)

        // Edit button
        padLayout?.findViewById<Button>(R.id.editButton)?.setOnClickListener {
            // The map index is read at click time rather than captured, so the settings screen
            // opens for whichever map is the edit map now.
            FragmentsUtils.showPadSettingsFragment(mActivity, mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex)
        }

        // Toggle state
        padLayout?.findViewById<View>(R.id.buttonLayout)?.setOnTouchListener { v, event ->
            // Press
            if(event.action == MotionEvent.ACTION_DOWN) {
                // A press sends the mapped messages for this cell with pressed = true; the view
                // model decides what to emit for the pad's type.
                mActivity?.viewModel?.sendProjectPadMappingEntryMessage(mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex, true)

                // Highlight
                v.isPressed = true

                // Returning true on ACTION_DOWN is what makes Android deliver the matching
                // ACTION_UP or ACTION_CANCEL to this listener.
                true
            }
            // Unpress
            else if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Cancel is treated like a release so a gesture stolen by a parent still sends the
                // release message and clears the pressed state.
                mActivity?.viewModel?.sendProjectPadMappingEntryMessage(mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex, false)

                // Unhighlight
                v.isPressed = false

                true
            }
            else {
                // Other actions such as moves are not consumed; the press state set on down is
                // left as it is.
                false
            }
        }

        // First refresh
        refreshPadValues(mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex)
        // Restores the pad's stored toggle state, which also picks the play, pause or stop icon
        // for transport pads.
        refreshPadToggleState(mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex)
        // Applied last so a pad built while edit mode is on shows its edit controls immediately.
        refreshPadEditMode(rowIndex, entryColIndex)
    }

    /**
     * Highlights or clears the pad registered for a note; notes with no registered pad or outside
     * 0..127 are ignored.
     */
    private fun setSelectedNote(channel: Int, note: Int, highlight: Boolean) {
        if (note >= 0 && note < padsLayoutsByNote.size && padsLayoutsByNote[note] != null) {
            padsLayoutsByNote[note]?.isSelected = highlight
        }
    }

    /**
     * Refreshes the labels of every cell in place without reinflating; the note registry in
     * padsLayoutsByNote is only rebuilt by initPadsLayout.
     */
    private fun refreshPadsValues() {
        val padsHeight = mActivity?.midiProject?.editMap?.mapPads?.padsHeight ?: 2
        val padsWidth = mActivity?.midiProject?.editMap?.mapPads?.padsWidth ?: 4

        for (padRowIndex in 0 until padsHeight) {
            for (padColIndex in 0 until padsWidth) {
                refreshPadValues(
                    mActivity?.midiProject?.editMapIndex ?: -1,
                    padRowIndex,
                    padColIndex
                )
            }
        }
    }

    /**
     * Builds three texts for one pad: a top text used as the big label when the pad has no label
     * of its own, a bottom label and a details text shown on the edit button; calls for a map
     * other than the edit map return early.
     */
    private fun refreshPadValues(mapIndex: Int, entryRowIndex: Int, entryColIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }
        // Only the row is checked here; the column is used directly, so callers pass columns
        // within the built grid.
        if (entryRowIndex < 0 || entryRowIndex >= padsLayouts.size) {
            return
        }
        val pad = mActivity?.midiProject?.getMapPad(mapIndex, entryRowIndex, entryColIndex)

        // An empty user label is treated as no label, so the generated note, channel or CC text
        // takes its place.
        var label: String? = pad?.label

        if (label?.isEmpty() == true) {
            label = null
        }

        val textTopLabel = StringBuilder()
        val textBottomLabel = StringBuilder()
        val textDetailsLabel = StringBuilder()

        // The details text starts with the user label in quotes and each mapped message is then
        // added on its own line.
        if(pad?.label != null) {
            textDetailsLabel.append("'" + (pad?.label ?: "") + "'")
        }

        val padsRowLayout = padsLayouts[entryRowIndex]
        val padLayout = padsRowLayout[entryColIndex]
        val padIconImageView = padLayout?.findViewById<ImageView>(R.id.iconImageView)
        val padLabelTextView = padLayout?.findViewById<TextView>(R.id.labelTextView)
        val padEditButton = padLayout?.findViewById<Button>(R.id.editButton)

        // A missing pad gives an empty type that matches no branch, so it ends up with empty
        // labels and its icon visible.
        val padType = pad?.type ?: ""
        if(padType == MidiProjectMapPadsPad.TYPE_DATA) { // User
            padIconImageView?.setImageResource(R.drawable.icon_user_ffffff)
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_NOTES) { // Notes
            val padNotes = pad?.notes ?: emptyList()
            var firstNote = -1
            var firstNoteChannel = -1
            for(padNote in padNotes) {
                val noteValue = padNote?.noteValue ?: -1
                val channel = padNote?.channel ?: -1

                if(firstNote == -1) {
                    firstNote = noteValue
                    firstNoteChannel = channel
                }

                // Example: note 61 on channel 0 gives octave 5 and notesNames[1], joined by the
                // separator string resource, added to the details as C1-...
                val octaveNumber = noteValue / 12
                val noteName = notesNames[noteValue % 12]

                // Default note name (one letter)
                var noteInitial =  getString(R.string.separator_string_string, noteName, octaveNumber.toString())

                // Drum note name (one or two letter)
                if(channel == 9 && noteValue < drumNoteInitials.size) {
                    // On channel index 9, the General MIDI percussion channel, the short drum name
                    // replaces the pitch name when the note has one.
                    noteInitial = drumNoteInitials[noteValue]
                }

                // Detail list of notes
                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-" + noteInitial)
            }

            // Only the first note of the pad drives the visible labels; the rest appear only in
            // the details text.
            if(firstNote >= 0) {

                if(firstNoteChannel == 9) {
                    // If drum channel, set the drum note initials
                    if(firstNote < drumNoteInitials.size) {
                        textBottomLabel.append(drumNoteInitials[firstNote])
                    }
                }
                else {
                    // If no label
                    if(label == null) {
                        val octaveNumber = firstNote / 12
                        val noteName = notesNames[firstNote % 12]
                        textTopLabel.append(getString(R.string.separator_string_string, noteName, octaveNumber.toString()))

                        // Set the channel
                        textBottomLabel.append(getString(R.string.channel__shortest_with_number, firstNoteChannel+1))
                    }
                }
            }

            // If drum channel, set the drum icon
            if(firstNoteChannel == 9 && firstNote >= 0 && firstNote < drumImageResourcesIds.size) {
                // A drum pad also gets the drum icon of its first note; other note pads keep the
                // icon from the layout.
                padIconImageView?.setImageResource(drumImageResourcesIds[firstNote])
            }
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_CONTROL_CHANGE) { // Control changes
            // For each CC, the bottom label lists channel and CC number joined by " + " unless a
            // user label exists; the non-breaking space keeps channel and CC together when the
            // text wraps.
            val padCcs = pad?.ccs ?: emptyList()
            var firstCcType = -1
            for((ccIndex, padCc) in padCcs.withIndex()) {
                val channel = padCc.channel ?: -1
                val ccType = padCc.type

                // If no label
                if(label == null) {
                    if(ccIndex > 0) textBottomLabel.append(" + ")
                    textBottomLabel.append(getString(R.string.channel__shortest_with_number, channel+1) + "\u00A0CC" + ccType)
                }

                if(firstCcType == -1) {
                    firstCcType = ccType
                }

                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-CC" + ccType)
            }

            // Set the first CC icon
            if(firstCcType >= 0 && ccIconsResourcesIds[firstCcType] > 0) {
                // The icon comes from the first CC number; e.g. a pad mapping CC 7 then CC 10 uses
                // the icon stored at index 7.
                padIconImageView?.setImageResource(ccIconsResourcesIds[firstCcType])
            }
            else {
                padIconImageView?.setImageResource(R.drawable.icon_mixer_ffffff)
            }

            // Show the icon
            padIconImageView?.visibility = View.VISIBLE
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_RPNS) { // RPN
            // If no label
            if(label == null) {
                textTopLabel.append(getString(R.string.gm_rpn))
            }

            // Each RPN adds channel, type and value to the bottom label (when no user label) and
            // to the details, e.g. channel index 0, type 0, value 2 gives C1-R0-V2.
            val padRpns = pad?.rpns ?: emptyList()
            for((rpnIndex, padRpn) in padRpns.withIndex()) {
                val channel = padRpn.channel ?: -1
                val ccType = padRpn.type
                val ccValue = padRpn.value

                // If no label
                if(label == null) {
                    if(rpnIndex > 0) textBottomLabel.append(" + ")
                    // The non-breaking spaces keep each channel, RPN and value group on one line
                    // in the bottom label.
                    textBottomLabel.append(getString(R.string.channel__shortest_with_number, channel+1) + "\u00A0R" + ccType + "\u00A0V" + ccValue)
                }

                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-R" + ccType + "-V" + ccValue)
            }
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_PROGRAMS) { // Programs
            // Each program change adds channel and program number to the bottom label (when no
            // user label) and to the details.
            val padPrograms = pad?.programs ?: emptyList()
            for((programIndex, padProgram) in padPrograms.withIndex()) {
                val channel = padProgram.channel
                val programNumber = padProgram.program

                // If no label
                if(label == null) {
                    if(programIndex > 0) textBottomLabel.append(" + ")
                    textBottomLabel.append(getString(R.string.channel__shortest_with_number, channel+1) + "\u00A0PGM" + programNumber)
                }

                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-P" + programNumber)
            }
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_EXPANDED) { // Real time message
            if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
            // This branch is only reached when pad is non-null, since a null pad yields the empty
            // type; the transport icon for these pads is set by refreshPadToggleState.
            val padExpanded: MidiProjectMapPadsPadExpanded = pad!!.expanded
            textDetailsLabel.append("RT-" + padExpanded.type).append("\n")
        }
        else if(padType == MidiProjectMapPadsPad.TYPE_APP) { // App
            // Set the label
            val padApp: MidiProjectMapPadsPadApp = pad!!.app
            var appLabel = ""

            // Only metronome and division metronome get an icon and a name; any other app type
            // leaves the details with an empty entry.
            if(padApp.type == MidiProjectMapPadsPadApp.TYPE_METRONOME) { // Metronome
                padIconImageView?.setImageResource(R.drawable.icon_metronome_ffffff)
                appLabel = getString(R.string.metronome)
            }
            else if(padApp.type == MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME) { // Division metronome
                padIconImageView?.setImageResource(R.drawable.icon_division_ffffff)
                appLabel = getString(R.string.division_metronome)
            }

            if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
            textDetailsLabel.append(appLabel)
        }

        // If no label
        if(label == null) {
            // If a top label available
            if(textTopLabel.length > 0) {
                // The generated top text only becomes the big label when the user gave none; only
                // the note branch fills it for non-drum channels, and the RPN branch fills it with
                // the RPN name.
                label = textTopLabel.toString()
            }
        }
        // Once the big label is settled, the icon is hidden when a label is shown and visible
        // otherwise, so icon and big label never overlap.
        if(label?.isEmpty() == true) {
            label = null
        }

        // Label
        padLayout?.findViewById<TextView>(R.id.labelBigTextView)?.text = label

        // If label is set, hide icon
        padIconImageView?.visibility = if (label != null) View.INVISIBLE else View.VISIBLE

        // Labels
        padLabelTextView?.text = textBottomLabel.toString()

        // Details
        padEditButton?.text = textDetailsLabel.toString()
    }

    /**
     * Out-of-range rows or columns resolve to a null layout, so the call does nothing for cells
     * that were never built.
     */
    private fun refreshPadEditMode(entryRowIndex: Int, entryColIndex: Int) {
        val padsRowLayout = if(entryRowIndex >= 0 && entryRowIndex < padsLayouts.size) padsLayouts[entryRowIndex] else ArrayList<ViewGroup?>()
        val padLayout = if(entryColIndex >= 0 && entryColIndex < padsRowLayout.size) padsRowLayout[entryColIndex] else null

        // Edit image
        padLayout?.findViewById<ImageView>(R.id.editImageView)?.visibility = if(editMode) View.VISIBLE else View.GONE
        // Edit button
        padLayout?.findViewById<View>(R.id.editButton)?.visibility = if(editMode) View.VISIBLE else View.GONE
    }

    /**
     * Reads the pad's stored toggle state, with false when the pad is missing, and passes it to
     * the four-argument version.
     */
    private fun refreshPadToggleState(mapIndex: Int, entryRowIndex: Int, entryColIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        val pad = mActivity?.midiProject?.getMapPad(mapIndex, entryRowIndex, entryColIndex)
        val entryToggleState = pad?.toggleState ?: false

        refreshPadToggleState(mapIndex, entryRowIndex, entryColIndex, entryToggleState)
    }

    /**
     * Marks the pad selected when the state is on and, for real-time pads, swaps the icon to show
     * the action a press would trigger next.
     */
    private fun refreshPadToggleState(mapIndex: Int, entryRowIndex: Int, entryColIndex: Int, state: Boolean) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        val pad = mActivity?.midiProject?.getMapPad(mapIndex, entryRowIndex, entryColIndex)
        val padsRowLayout = if(entryRowIndex >= 0 && entryRowIndex < padsLayouts.size) padsLayouts[entryRowIndex] else ArrayList<ViewGroup?>()
        val padLayout = if(entryColIndex >= 0 && entryColIndex < padsRowLayout.size) padsRowLayout[entryColIndex] else null
        val padIconImageView = padLayout?.findViewById<ImageView>(R.id.iconImageView)

        // Update pad selection
        padLayout?.isSelected = state

        // Transport commands toggle state
        if(pad != null && pad.type == MidiProjectMapPadsPad.TYPE_EXPANDED && pad.expanded?.type != null) {
            // Play/stop
            if(pad.expanded?.type == MidiProjectMapPadsPadExpanded.TYPE_START) {
                // A start pad shows play while off and stop while on.
                padIconImageView?.setImageResource(if(!state) R.drawable.icon_play_ffffff else R.drawable.icon_solid_multimedia_stop)
            }
            // Pause/continue
            else if(pad.expanded?.type == MidiProjectMapPadsPadExpanded.TYPE_CONTINUE) {
                // A continue pad shows pause while off and stop while on.
                padIconImageView?.setImageResource(if(!state) R.drawable.icon_solid_multimedia_pause else R.drawable.icon_solid_multimedia_stop)
            }
        }
    }

    /**
     * Clears only pads registered by note, i.e. the highlights set by incoming notes; toggle-state
     * selection of other pads is left unchanged.
     */
    private fun unSelectAllPads() {
        for (padLayout in padsLayoutsByNote) {
            padLayout?.isSelected = false
        }
    }

    /* XY Pads ---------------------------------------------------------------------------------*/

    private fun initXyPadsLayout() {
        // With no edit map the XY area falls back to one 1 by 1 pad; a size of 0 in either
        // direction hides the area.
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val editMap = mActivity?.midiProject?.getEditMap()
        val padsHeight = editMap?.xyPads?.padsHeight ?: 1
        val padsWidth = editMap?.xyPads?.padsWidth ?: 1

        // Init pads
        requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.removeAllViews()
        // The list is replaced so stale XY pad views from the previous map cannot be reached by
        // position.
        xyPadsLayouts = ArrayList()

        // Visibility
        requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.visibility = if (padsHeight <= 0 || padsWidth <= 0) View.GONE else View.VISIBLE

        // Padrows
        val padRowsLayouts = ArrayList<LinearLayout>()
        // Row containers reuse the pads row layout and are all added before the second pass fills
        // them.
        for (rowIndex in 0 until padsHeight) {
            val layout = layoutInflater.inflate(
                R.layout.fragment_pads_row,
                requireView().findViewById<LinearLayout>(R.id.xyPadsLayout),
                false
            ) as LinearLayout
            requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.addView(layout)
            padRowsLayouts.add(layout)
        }

        // Pads
        for (rowIndex in 0 until padsHeight) {
            // A row list is added before its pads because initXyPadLayout appends to the last row
            // list.
            xyPadsLayouts.add(ArrayList())
            for (colIndex in 0 until padsWidth) {
                initXyPadLayout(rowIndex, colIndex, padRowsLayouts[rowIndex])
            }
        }
    }

    /**
     * Uses the map's current XY grid size; cells that were not built are skipped by the bounds
     * checks in refreshXyPadEditMode.
     */
    private fun refreshXyPadsEditMode() {
        val editMap = mActivity?.midiProject?.getEditMap()
        val padsHeight = editMap?.xyPads?.padsHeight ?: 1
        val padsWidth = editMap?.xyPads?.padsWidth ?: 1

        for (rowIndex in 0 until padsHeight) {
            for (colIndex in 0 until padsWidth) {
                refreshXyPadEditMode(rowIndex, colIndex)
            }
        }
    }

    /**
     * Builds one XY pad, wires its edit button and drag handling and positions its cursor from the
     * project's current CC values once layout has run.
     */
    private fun initXyPadLayout(rowIndex: Int, entryColIndex: Int, padsRowLayout: LinearLayout) {
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val editMap = mActivity?.midiProject?.getEditMap()
        val pad = editMap?.getXyPad(rowIndex, entryColIndex)

        // Inflate the pad layout in the row layout
        val padLayout = layoutInflater?.inflate(
            R.layout.fragment_pads_xy_pad,
            padsRowLayout,
            false
        ) as ViewGroup

        // Save the pad layout
        xyPadsLayouts.get(xyPadsLayouts.size-1).add(padLayout)

        // Add the pad in the row
        padsRowLayout.addView(padLayout)

        // Edit button
        padLayout.findViewById<Button>(R.id.editButton)?.setOnClickListener {
            FragmentsUtils.showXyPadSettingsFragment(mActivity, mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex)
        }

        // Slide cursor layout + cursor
        val slideCursorLayout = padLayout.findViewById<View>(R.id.slideCursorLayout)
        // The pad captured here is the one present at build time; a change to the pad's settings
        // needs a rebuild before touches use it.
        slideCursorLayout?.setOnTouchListener { v, event ->
            // Change the axes value
            var valueX = (event.x.toInt() * 127 / v.width)
            // The touch x is scaled to 0..127 over the view width, e.g. x 150 on a 300 px pad
            // gives 150 * 127 / 300 = 63; drags past the edges are clamped.
            if (valueX > 127) valueX = 127 else if (valueX < 0) valueX = 0

            // Y is inverted so the top edge sends 127 and the bottom 0, e.g. y 0 gives 127 and y
            // equal to the height gives 0.
            var valueY = 127 - (event.y.toInt() * 127 / v.height)
            if (valueY > 127) valueY = 127 else if (valueY < 0) valueY = 0

            // Messages are only sent for control-change pads with at least two axes; every CC on
            // the X axis gets the X value and every CC on the Y axis gets the Y value.
            if(pad?.type == MidiProjectMapXyPadsPad.TYPE_CONTROL_CHANGE && pad.axes.size >= 2) {
                // X axe
                for (padCc in pad.getAxis(0)?.ccs ?: emptyList()) {
                    if(padCc != null) {
                        val ccMessage = MidiBufferUtils.getControllerBuffer(padCc.channel, padCc.type, valueX)
                        mActivity?.viewModel?.receiveFromUiInputs(ccMessage, 0, ccMessage.size, 0)
                    }
                }

                // Y axe
                for (padCc in pad.getAxis(1)?.ccs ?: emptyList()) {
                    if(padCc != null) {
                        val ccMessage = MidiBufferUtils.getControllerBuffer(padCc.channel, padCc.type, valueY)
                        mActivity?.viewModel?.receiveFromUiInputs(ccMessage, 0, ccMessage.size, 0)
                    }
                }
            }

            // Set the cursor view position
            refreshXyPadPosition(slideCursorLayout, event.x.toInt(), event.y.toInt())

            // Messages above are sent for every touch event, including down, move and up, before
            // the action is examined.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Highlight
                    v.isPressed = true
                    // Returning true on ACTION_DOWN keeps move and up events coming, so dragging
                    // keeps sending values.
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Unhighlight
                    v.isPressed = false
                    true
                }
                MotionEvent.ACTION_MOVE -> true
                else -> false
            }
        }

        // First refresh
        refreshXyPadValues(mActivity?.midiProject?.editMapIndex ?: -1, rowIndex, entryColIndex)


        // Edit controls are applied right away, while the cursor has to wait for layout because it
        // depends on the pad's measured size.
        refreshXyPadEditMode(rowIndex, entryColIndex)

        // Position the cursor once the pad is laid out
        padLayout.post(
            Runnable {
                // Posting runs after the view is laid out, when width and height are known; before
                // that both are 0 and the cursor would sit at the corner.
                refreshXyPadPosition(rowIndex, entryColIndex)
            }
        )
    }

    /**
     * Moves one XY pad's cursor to the values stored in the project for the first CC of each axis,
     * so the cursor follows changes made elsewhere.
     */
    private fun refreshXyPadPosition(rowIndex: Int, colIndex: Int) {
        if (rowIndex >= 0 && rowIndex < xyPadsLayouts.size) {
            val xyPadRowLayouts = xyPadsLayouts[rowIndex]

            if (colIndex >= 0 && colIndex < xyPadRowLayouts.size) {
                val xyPadLayout = xyPadRowLayouts[colIndex]
                val slideCursorLayout = xyPadLayout.findViewById<View>(R.id.slideCursorLayout)
                // -1 remains when an axis has no CC; the later clamp then puts the cursor at the
                // left edge for X and at the bottom for Y.
                var xValue = -1
                var yValue = -1

                // Compute the X and Y value with the first associated cc value
                val editMap =  mActivity?.midiProject?.editMap
                val xyPad = editMap?.getXyPad(rowIndex, colIndex)
                if(xyPad != null && xyPad.type == MidiProjectMapXyPadsPad.TYPE_CONTROL_CHANGE && xyPad.axes.size >= 2) {
                    // X
                    for (padCc in xyPad?.getAxis(0)?.ccs ?: emptyList()) {
                        // Only the first CC of each axis is read, and the loop breaks right after
                        // it.
                        xValue = mActivity?.midiProject?.getChannel(padCc?.channel ?: 0)?.getCc(padCc?.type ?: -1) ?: -1
                        break
                    }

                    // Y
                    for (padCc in xyPad?.getAxis(1)?.ccs ?: emptyList()) {
                        yValue = mActivity?.midiProject?.getChannel(padCc?.channel ?: 0)?.getCc(padCc?.type ?: -1) ?: -1
                        break
                    }
                }

                // Converts 0..127 back to pixels, e.g. X 64 on a 254 px wide pad gives 128, and Y
                // 127 gives pixel row 0 at the top.
                refreshXyPadPosition(slideCursorLayout, (slideCursorLayout?.width ?: 0) * xValue / 127, (slideCursorLayout?.height ?: 0) * (127 - yValue) / 127)
            }
        }
    }

    /**
     * Finds the cursor inside the given area and delegates; a null area is ignored.
     */
    private fun refreshXyPadPosition(slideCursorLayout: View?, x: Int, y: Int) {
        if(slideCursorLayout != null) {
            val cursor = slideCursorLayout?.findViewById<View>(R.id.cursorView)
            refreshXyPadPosition(slideCursorLayout, cursor, x, y)
        }
    }

    /**
     * Expects a non-null area and a cursor whose layout params are FrameLayout params; x and y are
     * pixel positions measured from the area's top-left.
     */
    private fun refreshXyPadPosition(slideCursorLayout: View?, cursor: View?, x: Int, y: Int) {
        var cursorLayoutParams = cursor?.layoutParams as FrameLayout.LayoutParams
        var leftMargin = x
        // Both coordinates are clamped into the area so the cursor centre never leaves it during a
        // drag beyond the edges.
        if (leftMargin < 0) leftMargin = 0 else if (leftMargin > slideCursorLayout?.width!!) leftMargin = slideCursorLayout?.width!!

        var bottomMargin = y
        if (bottomMargin < 0) bottomMargin = 0 else if (bottomMargin > slideCursorLayout?.height!!) bottomMargin = slideCursorLayout?.height!!

        // Margins centre the cursor on the point, e.g. a 20 px cursor at x 100 gets left margin
        // 90, and y 50 in a 200 px area gets bottom margin 200 - 50 - 10 = 140.
        cursorLayoutParams.setMargins(
            leftMargin - (cursor?.width ?: 0)/2,
            cursorLayoutParams.topMargin,
            cursorLayoutParams.rightMargin,
            slideCursorLayout?.height!! - bottomMargin - (cursor?.height ?: 0)/2
        )

        // Reassigning the params is what makes the view apply the new margins on the next layout
        // pass.
        cursor?.layoutParams = cursorLayoutParams
    }

    /**
     * Fills the big label, the per-axis labels and the edit button details of one XY pad; calls
     * for other maps or rows outside the built grid return early.
     */
    private fun refreshXyPadValues(mapIndex: Int, entryRowIndex: Int, entryColIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }
        if (entryRowIndex < 0 || entryRowIndex >= xyPadsLayouts.size) {
            return
        }

        val pad = mActivity?.midiProject?.getEditMap()?.getXyPad(entryRowIndex, entryColIndex)

        var label: String? = pad?.label

        if (label?.isEmpty() == true) {
            label = null
        }

        val axe1 = pad?.getAxis(0)
        val axe2 = pad?.getAxis(1)
        val textAxe1Label = StringBuilder()
        // Each axis label starts with the axis's own label; generated channel and CC text is only
        // added when that label is missing or empty.
        axe1?.label?.let { textAxe1Label.append(it) } // Default axe1 label
        val textAxe2Label = StringBuilder()
        axe2?.label?.let { textAxe2Label.append(it) } // Default axe2 label
        val textCloseEditModeLabel = StringBuilder()
        val textDetailsLabel = StringBuilder()
        // The details text starts with the pad's label in quotes and then lists the X-axis CCs, a
        // slash line and the Y-axis CCs.
        pad?.label?.let { textDetailsLabel.append("'" + it + "'") } // If a label

        val padRowLayout = xyPadsLayouts[entryRowIndex]
        val padlayout = padRowLayout[entryColIndex]
        val padEditButton = padlayout.findViewById<Button>(R.id.editButton)

        if(pad != null && pad.type == MidiProjectMapXyPadsPad.TYPE_CONTROL_CHANGE) {
            var firstCcType = -1

            // X axe
            for((ccIndex, padCc) in (axe1?.ccs ?: emptyList()).withIndex()) {
                val channel = padCc.channel ?: -1
                val ccType = padCc.type

                // If no axe1 label
                if(axe1?.label == null || axe1.label!!.isEmpty()) {
                    // Several CCs on one axis are joined with " + " and a line break, e.g. C1 CC1
                    // and C1 CC2 stack on two lines.
                    if(ccIndex > 0) textAxe1Label.append(" + \n")
                    textAxe1Label.append(getString(R.string.channel__shortest_with_number, channel+1) + "\u00A0CC" + ccType)
                }

                if(firstCcType == -1) {
                    firstCcType = ccType
                }

                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-CC" + ccType)
            }

            // The slash line always separates the X entries from the Y entries in the details,
            // even when one axis has no CCs.
            textDetailsLabel.append("\n/")

            // Y axe
            for((ccIndex, padCc) in (axe2?.ccs ?: emptyList()).withIndex()) {
                val channel = padCc.channel ?: -1
                val ccType = padCc.type

                // If no axe2 label
                if(axe2?.label == null || axe2.label!!.isEmpty()) {
                    if(ccIndex > 0) textAxe2Label.append(" + \n")
                    textAxe2Label.append(getString(R.string.channel__shortest_with_number, channel+1) + "\u00A0CC" + ccType)
                }

                if(firstCcType == -1) {
                    firstCcType = ccType
                }

                if(textDetailsLabel.length > 0) textDetailsLabel.append("\n")
                textDetailsLabel.append("C" + (channel+1) + "-CC" + ccType)
            }
        }

        // If no label
        if(label == null) {
            // If a close edit mode label available
            if(textCloseEditModeLabel.length > 0) {
                label = textCloseEditModeLabel.toString()
            }
        }
        if(label?.isEmpty() == true) {
            label = null
        }

        // Label
        padlayout.findViewById<TextView>(R.id.labelBigTextView)?.text = label
        padlayout.findViewById<TextView>(R.id.xLabelTextView)?.text = textAxe1Label.toString()
        padlayout.findViewById<TextView>(R.id.yLabelTextView)?.text = textAxe2Label.toString()

        // Details
        padEditButton?.text = textDetailsLabel.toString()
    }

    /**
     * Cells outside the built grid give a null layout and are skipped.
     */
    private fun refreshXyPadEditMode(entryRowIndex: Int, entryColIndex: Int) {
        val padsRowLayout = if(entryRowIndex >= 0 && entryRowIndex < xyPadsLayouts.size) xyPadsLayouts[entryRowIndex] else ArrayList<ViewGroup>()
        val padLayout = if(entryColIndex >= 0 && entryColIndex < padsRowLayout.size) padsRowLayout[entryColIndex] else null

        // Edit image
        padLayout?.findViewById<ImageView>(R.id.editImageView)?.visibility = if(editMode) View.VISIBLE else View.GONE
        // Edit button
        padLayout?.findViewById<View>(R.id.editButton)?.visibility = if(editMode) View.VISIBLE else View.GONE
    }

    /**
     * The XY area's layout weight equals its column count, so its share of the row grows with each
     * column.
     */
    private fun refreshXyPadsLayoutWidth() {
        val editMap = mActivity?.midiProject?.editMap
        val padsWidth = editMap?.xyPads?.padsWidth ?: 1

        val padsLayoutParams = requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.layoutParams
        val linearLayoutParams = padsLayoutParams as LinearLayout.LayoutParams?
        if (linearLayoutParams != null) {
            // Params are set back on the view so the parent redoes the layout with the new weight.
            linearLayoutParams.weight = padsWidth.toFloat()
            requireView().findViewById<LinearLayout>(R.id.xyPadsLayout)?.setLayoutParams(linearLayoutParams);
        }
    }

    /* Sliders ---------------------------------------------------------------------------------*/

    private fun initSlidersLayout() {
        // With no edit map there are zero sliders and the area is hidden.
        val mapSliders = mActivity?.midiProject?.getEditMap()?.mapSliders
        val numberOfSlider = mapSliders?.numberOfSlider ?: 0

        // Sliders layout
        requireView().findViewById<LinearLayout>(R.id.slidersLayout)?.removeAllViews()
        slidersLayouts = ArrayList()

        // Visibility
        requireView().findViewById<LinearLayout>(R.id.slidersLayout)?.visibility = if (numberOfSlider <= 0) View.GONE else View.VISIBLE

        // Sliders are created in index order, so slidersLayouts[i] and child i of the container
        // both belong to slider i.
        for (i in 0 until numberOfSlider) {
            initSliderLayout(i, requireView().findViewById<LinearLayout>(R.id.slidersLayout))
        }
    }

    /**
     * Inflates one slider, sizes it, wires its value handlers and edit button, then fills labels,
     * position and edit state.
     */
    private fun initSliderLayout(sliderIndex: Int, slidersLayout: LinearLayout?) {
        val layoutInflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate slider layout in sliders layout
        val sliderLayout = layoutInflater.inflate(
            R.layout.fragment_pads_slider,
            slidersLayout,
            false
        ) as ViewGroup?

        // Weight or size
        val padsWidth = mActivity?.midiProject?.getEditMap()?.mapPads?.getPadsWidth()
        val padsHeight = mActivity?.midiProject?.getEditMap()?.mapPads?.getPadsHeight()
        // The cell counts of the pads and XY grids decide the sizing: a 2 by 4 grid counts 8, and
        // 0 only when a dimension is 0 or there is no map.
        val pads = (padsWidth ?: 0)*(padsHeight ?: 0)
        val xyPadsWidth = mActivity?.midiProject?.getEditMap()?.xyPads?.getPadsWidth()
        val xyPadsHeight = mActivity?.midiProject?.getEditMap()?.xyPads?.getPadsHeight()
        val xyPads = (xyPadsWidth ?: 0)*(xyPadsHeight ?: 0)

        (sliderLayout?.layoutParams as LinearLayout.LayoutParams?)?.let {
            // Next to other controllers each slider has a fixed touch-target width; when sliders
            // are alone they share the width equally through weight 1.
            if(pads > 0 || xyPads > 0) it.width = resources.getDimension(R.dimen.touchTargetHeightLg).toInt()
            else {
                it.width = 0
                it.weight = 1f
            }
            sliderLayout?.layoutParams = it
        }

        // Slider
        sliderLayout?.findViewById<CustomSeekbar>(R.id.seekbar)?.let {
            it.contentDescription = getString(R.string.slider_with_number, sliderIndex+1)

            // The slider is looked up again on every change so edits to its settings apply without
            // rebuilding the slider.
            it.setOnChangeListener(object : CustomSeekbar.OnChangeListener {
                override fun OnChange(v: CustomSeekbar, valueX: Int, valueY: Int) {
                    val slider = mActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)

                    when(slider?.type) {
                        MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE -> { // Control changes
                            for(cc in slider?.ccs ?: emptyList()) {
                                // The slider works in 0..100 and CCs in 0..127, e.g. 100 sends 127
                                // and 50 sends 63.
                                val ccMessage = MidiBufferUtils.getControllerBuffer(cc.channel, cc.type, valueY * 127 / 100)
                                mActivity?.viewModel?.receiveFromUiInputs(ccMessage, 0, ccMessage.size, 0)
                            }
                        }
                        MidiProjectMapSlidersSlider.TYPE_APP -> { // App
                            if(slider?.app?.type == MidiProjectMapSlidersSliderApp.TYPE_BPM) {
                                // A BPM slider sets the tempo to twice its value, e.g. 60 gives
                                // 120 BPM; refreshSliderProgress halves it again.
                                mActivity?.midiProject?.bpm = valueY * 2f
                            }
                        }
                        MidiProjectMapSlidersSlider.TYPE_PITCH_BEND -> { // Pitch bends
                            for(pitchBend in slider?.pitchBends ?: emptyList()) {
                                // Scaled to the 14-bit pitch bend range 0..16383, e.g. 50 sends
                                // 8191 and 100 sends 16383.
                                val pitchBendMessage = MidiBufferUtils.getPitchBendBuffer(pitchBend.channel, valueY * 16383 / 100)
                                mActivity?.viewModel?.receiveFromUiInputs(pitchBendMessage, 0, pitchBendMessage.size, 0)
                            }
                        }
                    }
                }

                // Sends centre values when called: CC 64 for CC sliders with pitch-bend-wheel
                // behaviour and 8192, the pitch bend centre, for pitch bend sliders; other CC
                // sliders and BPM sliders keep their last value.
                override fun OnChanged(v: CustomSeekbar, valueX: Int, valueY: Int) {
                    val slider = mActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)

                    when(slider?.type) {
                        MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE -> { // Control changes
                            if(slider?.ccsBehavior == MidiProjectMapSlidersSlider.CC_BEHAVIOR_PITCH_BEND_WHEEL) {
                                for(cc in slider?.ccs ?: emptyList()) {
                                    val ccMessage = MidiBufferUtils.getControllerBuffer(cc.channel, cc.type, 64)
                                    mActivity?.viewModel?.receiveFromUiInputs(ccMessage, 0, ccMessage.size, 0)
                                }
                            }
                        }
                        MidiProjectMapSlidersSlider.TYPE_PITCH_BEND -> { // Pitch bends
                            // Reset the pitch bend to the 0 position
                            for(pitchBend in slider?.pitchBends ?: emptyList()) {
                                val pitchBendMessage = MidiBufferUtils.getPitchBendBuffer(pitchBend.channel,  8192)
                                mActivity?.viewModel?.receiveFromUiInputs(pitchBendMessage, 0, pitchBendMessage.size, 0)
                            }
                        }
                    }
                }
            })
        }

        // Edit
        sliderLayout?.findViewById<View>(R.id.editButton)?.contentDescription = getString(R.string.edit_slider__verb__with_slider_number, sliderIndex+1)
        // The tooltip reuses the numbered content description set just above.
        sliderLayout?.findViewById<View>(R.id.editButton)?.let { TooltipCompat.setTooltipText(it,sliderLayout?.findViewById<View>(R.id.editButton)?.contentDescription as CharSequence ) }  // set tooltip from contentDescription
        sliderLayout?.findViewById<View>(R.id.editButton)?.setOnClickListener {
            FragmentsUtils.showSliderSettingsFragment(mActivity, mActivity?.midiProject?.editMapIndex ?: -1, sliderIndex)
        }

        // Add the slider to the layout
        slidersLayout?.addView(sliderLayout)

        // Save the slider (at the position sliderIndex) layout
        slidersLayouts.add(sliderLayout)

        // Refresh slider and slider progress
        refreshSliderLayout(sliderIndex)
        // Positions the thumb from the project's current value so a rebuilt slider starts where
        // the controlled value is.
        refreshSliderProgress(sliderIndex)
        refreshSliderEditMode(sliderIndex)
    }

    /**
     * Uses the map's current slider count; indexes past the built list are skipped by
     * refreshSliderEditMode.
     */
    private fun refreshSlidersEditMode() {
        val numberOfSlider = mActivity?.midiProject?.getEditMap()?.mapSliders?.getNumberOfSlider() ?: 0

        for (sliderIndex in 0 until numberOfSlider) {
            refreshSliderEditMode(sliderIndex)
        }
    }

    /**
     * Refreshes only the text of each slider; thumb positions are left as they are.
     */
    private fun refreshSlidersLayoutsValues() {
        val numberOfSlider = mActivity?.midiProject?.getEditMap()?.mapSliders?.getNumberOfSlider() ?: 0

        for (sliderIndex in 0 until numberOfSlider) {
            refreshSliderLayout(sliderIndex)
        }
    }

    /**
     * Builds the top label, the small bottom label and the edit button details of one slider from
     * its type and its first CC or pitch bend entry.
     */
    private fun refreshSliderLayout(sliderIndex: Int) {
        val editMap =  mActivity?.midiProject?.editMap
        val slider = editMap?.mapSliders?.getSlider(sliderIndex)
        val sliderType = slider?.type ?: 0
        // The first CC and the first pitch bend are read up front for the default labels; slider
        // types without them give null entries and the fallbacks below.
        val cc = slider?.ccs?.get(0)
        val pitchBend = slider?.pitchBends?.get(0)
        val appType = slider?.app?.type ?: 0
        var label = slider?.label

        if(label?.isEmpty() == true) {
            label = null
        }

        // Indexes beyond the sliders built by initSlidersLayout are ignored.
        if(sliderIndex < (slidersLayouts.size ?: 0)) {
            val sliderLayout = slidersLayouts[sliderIndex]

            // Top label
            sliderLayout?.findViewById<TextView>(R.id.labelTextView)?.let {
                // Falls back in order from the user label to the first CC's channel, BPM, the
                // first pitch bend's channel and then empty text, e.g. a CC slider on channel
                // index 1 shows the channel string for 2.
                it.text = label ?:
                        if(sliderType == MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE) getString(R.string.channel__shortest_with_number, (cc?.channel ?: -1) + 1)
                        else if(sliderType == MidiProjectMapSlidersSlider.TYPE_APP && appType == MidiProjectMapSlidersSliderApp.TYPE_BPM) getString(R.string.bpm)
                        else if(sliderType == MidiProjectMapSlidersSlider.TYPE_PITCH_BEND) getString(R.string.channel__shortest_with_number, (pitchBend?.channel ?: -1) + 1)
                        else ""
            }

            // Bottom label
            sliderLayout?.findViewById<TextView>(R.id.smallLabelTextView)?.let {
                // The small label shows the CC short name plus the first CC number, or the pitch
                // bend name, and is empty for app sliders.
                it.text =
                    if(sliderType == MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE) getString(R.string.control_change_shortest) + (cc?.type ?: -1)
                    else if(sliderType == MidiProjectMapSlidersSlider.TYPE_PITCH_BEND) getString(R.string.pitch_bend)
                    else ""
            }

            // Edit button
            val listButtonDetail = StringBuilder()
            // Details list the quoted label and then one line per mapped channel and CC or pitch
            // bend channel, or the BPM name.
            slider?.label?.let { listButtonDetail.append("'" + it + "'") }

            when(slider?.type) {
                MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE -> { // Control changes
                    for(ccSlider in slider?.ccs ?: emptyList()) {
                        if(listButtonDetail.length > 0) listButtonDetail.append("\n")
                        listButtonDetail.append(getString(R.string.channel_cc__shortest_with_numbers, (ccSlider?.channel ?: 0) + 1, ccSlider?.type ?: -1))
                    }
                }
                MidiProjectMapSlidersSlider.TYPE_PITCH_BEND -> { // Pitch bends
                    // Label
                    listButtonDetail.append(getString(R.string.pitch_bend__shorter))

                    for(sliderPitchBend in slider?.pitchBends ?: emptyList()) {
                        if(listButtonDetail.length > 0) listButtonDetail.append("\n")
                        listButtonDetail.append(getString(R.string.channel__shortest_with_number, (sliderPitchBend?.channel ?: 0) + 1))
                    }
                }
                MidiProjectMapSlidersSlider.TYPE_APP -> { // App
                    if(slider?.app?.type == MidiProjectMapSlidersSliderApp.TYPE_BPM) {
                        if(listButtonDetail.length > 0) listButtonDetail.append("\n")
                        listButtonDetail.append(getString(R.string.bpm))
                    }
                    else listButtonDetail.append("")
                }
            }
            // The edit button shows the details text, visible only in edit mode.
            sliderLayout?.findViewById<Button>(R.id.editButton)?.let { it.text = listButtonDetail.toString() }
        }
    }

    /**
     * Converts the project's current value into the 0..100 seekbar range and applies it.
     */
    private fun refreshSliderProgress(sliderIndex: Int) {
        val slider = mActivity?.midiProject?.getEditMap()?.mapSliders?.getSlider(sliderIndex)
        val sliderType = slider?.type ?: 0
        val cc = slider?.ccs?.get(0)
        // The CC value is read from the project's channel state for the first CC, with 0 when
        // there is none.
        val ccValue = mActivity?.midiProject?.getChannel(cc?.channel ?: -1)?.getCc(cc?.type ?: -1) ?: 0
        val appType = slider?.app?.type ?: 0

        if(sliderIndex < (slidersLayouts.size ?: 0)) {
            // Value (between 0 and 100)
            var seekbarValue = 127
            // Example: CC value 127 gives 100, 64 gives 50; a BPM of 120 gives 60; a pitch bend
            // slider always starts in the middle at 50.
            if(sliderType == MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE) seekbarValue = ccValue * 100 / 127 // Cc value between 0 and 127
            else if(sliderType == MidiProjectMapSlidersSlider.TYPE_APP && appType == MidiProjectMapSlidersSliderApp.TYPE_BPM) seekbarValue = ((mActivity?.midiProject?.bpm?:60f) / 2).toInt()
            else if(sliderType == MidiProjectMapSlidersSlider.TYPE_PITCH_BEND) seekbarValue = 50 // Middle position for a pitch bend controller
            // Types that match none of the cases keep the starting value of 127.
            refreshSliderProgress(sliderIndex, seekbarValue)
        }
    }

    /**
     * Moves one slider's thumb without going through the project; used both for project values and
     * for incoming pitch bends.
     */
    private fun refreshSliderProgress(sliderIndex: Int, value: Int) {
        if(sliderIndex < (slidersLayouts.size ?: 0)) {
            val sliderLayout = slidersLayouts[sliderIndex]
            sliderLayout?.findViewById<CustomSeekbar>(R.id.seekbar)?.let {
                // The seekbar takes an X and a Y value; only Y carries the slider position, with X
                // fixed at 0.
                it.setSelection(0, value)
            }
        }
    }

    /**
     * Only the edit button is shown or hidden; sliders have no separate edit image.
     */
    private fun refreshSliderEditMode(sliderIndex: Int) {
        if(sliderIndex < (slidersLayouts.size ?: 0)) {
            val sliderLayout = slidersLayouts[sliderIndex]
            sliderLayout?.findViewById<View>(R.id.editButton)?.visibility = if(editMode) View.VISIBLE else View.GONE
        }
    }

    /**
     * Applies the same sizing rule as initSliderLayout to the whole sliders area and to every
     * slider currently in it.
     */
    private fun refreshSlidersLayoutWidth() {
        // Size
        val padsWidth = mActivity?.midiProject?.getEditMap()?.mapPads?.getPadsWidth()
        val padsHeight = mActivity?.midiProject?.getEditMap()?.mapPads?.getPadsHeight()
        val pads = (padsWidth ?: 0)*(padsHeight ?: 0)
        val xyPadsWidth = mActivity?.midiProject?.getEditMap()?.xyPads?.getPadsWidth()
        val xyPadsHeight = mActivity?.midiProject?.getEditMap()?.xyPads?.getPadsHeight()
        val xyPads = (xyPadsWidth ?: 0)*(xyPadsHeight ?: 0)

        // Sliders layout width
        val layoutParams = requireView().findViewById<LinearLayout>(R.id.slidersLayout)?.layoutParams
        layoutParams?.let {
            // The sliders area wraps its fixed-width sliders next to other controllers and fills
            // the width when it is alone.
            it.width = if(pads > 0 || xyPads > 0) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            requireView().findViewById<LinearLayout>(R.id.slidersLayout)?.layoutParams = it
        }

        // Sliders width for each sliders
        for (sliderIndex in 0 until (requireView().findViewById<LinearLayout>(R.id.slidersLayout)?.childCount ?: 0)) {
            // Children are read from the container by position; it is called before
            // initSlidersLayout clears the container, so new sliders get the same sizing in
            // initSliderLayout.
            val sliderLayout = requireView().findViewById<LinearLayout>(R.id.slidersLayout).getChildAt(sliderIndex)
            val sliderWeightLayoutParams = sliderLayout.layoutParams as LinearLayout.LayoutParams
            sliderWeightLayoutParams.let {
                if(pads > 0 || xyPads > 0) it.width = resources.getDimension(R.dimen.touchTargetHeightLg).toInt()
                else {
                    it.width = 0
                    it.weight = 1f
                }
                sliderLayout.layoutParams = it
            }
        }
    }

    /* Midi events -----------------------------------------------------------------------------*/

    fun onSendMidiEvent(data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        // Highlights pads for notes this app sends; other message types leave the pads unchanged.
        if(data != null) {
            val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)

            if(midiEvent != null) {
                if (midiEvent is NoteOn) {
                    // A note-on with velocity 0 clears the highlight, following the MIDI
                    // convention that it acts as a note-off.
                    setSelectedNote(midiEvent.channel, midiEvent.noteValue, midiEvent.velocity > 0)
                } else if (midiEvent is NoteOff) {
                    setSelectedNote(midiEvent.channel, midiEvent.noteValue, false)
                }
            }
        }
    }

    /**
     * Called when a channel's CC value changes: refreshes every XY pad and slider mapped to that
     * channel and CC number so their positions follow the new value.
     */
    fun onChangeChannelCc(channelIndex: Int, type: Int, value: Int) {
        val editMap =  mActivity?.midiProject?.editMap

        // X Y pads
        val xyPadsHeight =  editMap?.xyPads?.padsHeight ?: 1
        for (rowIndex in 0 until xyPadsHeight) {
            val xyPadsWidth =  editMap?.xyPads?.padsWidth ?: 1
            for (colIndex in 0 until xyPadsWidth) {
                var hasChanged = false

                // X axe
                for (ccPad in editMap?.getXyPad(rowIndex, colIndex)?.getAxis(0)?.ccs ?: ArrayList()) {
                    // A pad counts as changed when the CC is on either axis; it is then
                    // repositioned once.
                    if (ccPad.channel == channelIndex && ccPad.type == type) hasChanged = true
                }

                // Y axe
                for (ccPad in editMap?.getXyPad(rowIndex, colIndex)?.getAxis(1)?.ccs ?: ArrayList()) {
                    if (ccPad.channel == channelIndex && ccPad.type == type) hasChanged = true
                }

                // The position is read back from the project's channel state, so the project must
                // hold the new value before this is called.
                if (hasChanged) refreshXyPadPosition(rowIndex, colIndex)
            }
        }

        // Sliders
        val numberOfSlider =  editMap?.mapSliders?.numberOfSlider ?: 1
        // With no edit map the loop finds no slider and refreshes nothing.
        for (sliderIndex in 0 until numberOfSlider) {
            var hasChanged = false

            val slider = editMap?.mapSliders?.getSlider(sliderIndex)
            for (ccSlider in slider?.ccs ?: ArrayList()) {
                if(ccSlider.channel == channelIndex && ccSlider.type == type) hasChanged = true
            }

            // Only CC sliders can match, so BPM and pitch bend sliders are never repositioned
            // here.
            if(hasChanged) refreshSliderProgress(sliderIndex)
        }
    }

    /**
     * A new edit map can have a different layout and grid sizes, so the controller areas are
     * rebuilt rather than refreshed.
     */
    fun onChangeEditMapIndex() {
        // Controllers
        initControllersLayout()

        // Highlight the edit map
        highlightEditMap(mActivity?.midiProject?.editMapIndex ?: 0)
    }

    /**
     * Removing a map shifts the indices of the following maps, so both the map strip and the
     * controllers are rebuilt.
     */
    fun onDeleteControllersMap() {
        initMapsLayout()
        initControllersLayout()
    }

    /**
     * Adding a map only appends a button; the edit map and its controllers are unchanged.
     */
    fun onAddControllersMap() {
        initMapsLayout()
    }

    /**
     * Stopping the clock clears all note highlights, since note-offs for ringing notes may not
     * follow.
     */
    fun onMidiClockStop() {
        // Clear selected entries
        unSelectAllPads()
    }

    /**
     * Re-renders one pad's toggle state when it changes, but only while that map's pads are on
     * screen.
     */
    fun onChangePadsMapEntryToggleState(mapIndex: Int, entryRowIndex: Int, entryColIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        // Re-render the entry
        refreshPadToggleState(mapIndex, entryRowIndex, entryColIndex)
    }

    /**
     * Refreshes the text and icons of all pads in place without reinflating them.
     */
    fun onChangePadsValues() {
        refreshPadsValues()
    }

    /**
     * Only the button of the given map is relabelled; its position in the strip stays the same.
     */
    fun onChangeMapLabel(mapIndex: Int) {
        refreshMapLayout(mapIndex)
    }

    /**
     * Refreshes slider text only when the change is for the displayed map.
     */
    fun onChangeMapSlidersValues(mapIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        // Refresh the sliders layouts
        refreshSlidersLayoutsValues()
    }

    /**
     * The grid sizes changed, so all controller areas are rebuilt with their new sizes and widths.
     */
    fun onChangeMapNumberOfControllers() {
        // Init the controllers layout
        initControllersLayout()
    }

    /**
     * Only the sliders area is rebuilt, and only for the displayed map.
     */
    fun onChangeMapNumberOfSliders(mapIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        // Init the layout on number of sliders changes
        initSlidersLayout()
    }

    /**
     * Refreshes one slider's labels and edit button text for the displayed map.
     */
    fun onChangeMapSliderLabel(mapIndex: Int, sliderIndex: Int) {
        if (mapIndex != mActivity?.midiProject?.editMapIndex) {
            return
        }

        // Refresh the sliders label
        refreshSliderLayout(sliderIndex)
    }

    fun onChangeMapPadCcsBehavior(mapIndex: Int, row: Int, col: Int, behavior: Int) {
    }

    fun onChangeMapPadCcValue(mapIndex: Int, row: Int, col: Int) {
    }

    /**
     * A newly loaded project replaces all maps and controllers, so both the strip and the areas
     * are rebuilt.
     */
    fun onMidiProjectLoaded() {
        // Sequences, maps, entries
        initMapsLayout()

        // Areas
        initControllersLayout()
    }

    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        // Shows the finished share of the sequence, counting from 1, e.g. index 3 of 8 divisions
        // gives 4 * 100 / 8 = 50 and the last index gives 100.
        requireView().findViewById<ProgressBar>(R.id.sequenceDivisionProgressBar)?.progress = (sequenceDivisionIndex+1)*100/sequenceNumberOfDivisions
    }

    /**
     * Re-applies the edit-mode visibility and the BPM text to the toolbar items.
     */
    fun onRecordChange() {
        refreshMenu()
    }

    /**
     * Only the BPM button text changes; BPM sliders are refreshed elsewhere.
     */
    fun onBpmChange() {
        // Update the BPM menu item text
        refreshMenuBpm()
    }

    /**
     * Handles incoming pitch bends by moving every pitch bend slider listening on that channel;
     * other event types are ignored.
     */
    fun onReceive(midiEvent: MidiEvent) {
        if (midiEvent is PitchBend) {
            var editMap =  mActivity?.midiProject?.editMap
            var numberOfSlider = editMap?.getMapSliders()?.getNumberOfSlider() ?: 1

            // Update all linked Slider progress
            for (sliderIndex in 0 until numberOfSlider) {
                val slider = editMap?.getMapSliders()?.getSlider(sliderIndex)

                if(slider?.type == MidiProjectMapSlidersSlider.TYPE_PITCH_BEND) { // Pitch bends
                    for (pitchBend in slider?.pitchBends ?: ArrayList()) {
                        if(pitchBend.channel == midiEvent.channel) {
                            // 14-bit bend back to 0..100, e.g. 8192 gives 50, 16383 gives 100 and
                            // 0 gives 0.
                            refreshSliderProgress(sliderIndex, midiEvent.bendAmount * 100 / 16383)
                        }
                    }
                }
            }
        }
    }

    /* Show case -----------------------------------------------------------------------------------*/

    private fun initShowCase() {
        // Called from onCreateOptionsMenu so the toolbar buttons the showcase points at are in
        // place.
        initMapEditImageButtonShowCase()
    }

    /**
     * Adds showcase steps for the first map button, the map menu button, the map settings button
     * and the edit mode button, in that order, then starts the sequence.
     */
    private fun initMapEditImageButtonShowCase() {
        if (activity != null) {
            // Init showcase sequence
            val showcaseSequenceId = "showcase_toolbar_map_settings_and_edit_mode"
            // The same sequence id is used for every step below, so they belong to one showcase
            // sequence.
            var sequenceShowcase =  ShowCaseUtils.getSequence(activity as Activity?, showcaseSequenceId)

            // First map
            if(requireView().findViewById<LinearLayout>(R.id.mapsLayout).childCount > 0) {
                // The map step is only added when at least one map button exists; the other steps
                // are always added.
                ShowCaseUtils.initShowCaseItem(
                    mActivity as Activity?,
                    sequenceShowcase,
                    requireView().findViewById<LinearLayout>(R.id.mapsLayout).getChildAt(0),
                    R.string.controllers_maps,
                    R.string.select_controllers_map_description
                )
            }

            // Menu icon
            ShowCaseUtils.initShowCaseItem(
                mActivity as Activity?,
                sequenceShowcase,
                requireView().findViewById<ImageButton>(R.id.padsMapMenuImageButton),
                R.string.selected_controllers_map_options_description
            )

            // Map edit button
            ShowCaseUtils.initShowCaseItem(
                mActivity as Activity?,
                sequenceShowcase,
                requireView().findViewById<ImageButton>(R.id.mapEditImageButton),
                R.string.map_settings_description
            )

            // Edit mode button
            ShowCaseUtils.initShowCaseItem(
                mActivity as Activity?,
                sequenceShowcase,
                requireView().findViewById<ImageButton>(R.id.editImageButton),
                R.string.edit_mode_description
            )

            // Start
            sequenceShowcase.start()
        }
    }

    /* Constants -----------------------------------------------------------------------------------*/

    companion object {
        /**
         * Name used to find this fragment; it is a var in the companion object, so it is shared by
         * all instances.
         */
        var TAG = "pads_fragment"

        /**
         * Creates a fragment without arguments; it reads all its content from the hosting
         * MainActivity's project during its lifecycle callbacks.
         */
        fun newInstance(): PadsFragment {
            return PadsFragment()
        }
    }
}
