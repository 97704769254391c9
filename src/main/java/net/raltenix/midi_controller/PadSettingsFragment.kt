/*
 * Edits one pad of one pad map in the main activity's MIDI project, chosen by the map index, row
 * and column passed to newInstance. Each onResume rebuilds the editor rows from the pad's current
 * notes, control changes, RPNs, programs, data entries, expanded and app settings. The widget
 * listeners write into the project, and edits that change the pad grid then call refreshPadsValues
 * so the PadsFragment redraws. Only the section matching the pad's type is visible, and the public
 * onChangeMapPad* methods refresh just the rows of the pad this fragment shows. Row listeners
 * capture their list index, so after an add or delete the whole list is rebuilt to keep indices
 * and child views aligned.
 */
package net.raltenix.midi_controller

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.material.textfield.TextInputEditText
import com.leff.midi.util.MidiUtil

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityInAppUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_controller.utils.ViewTouchLoop
import net.raltenix.midi_project.MidiProjectMapPadsPad
import net.raltenix.midi_project.MidiProjectMapPadsPadApp
import net.raltenix.midi_project.MidiProjectMapPadsPadExpanded

/**
 * A simple [Fragment] subclass.
 * Use the [PadSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class PadSettingsFragment : Fragment() {
	companion object {
		/**
		 * Packs the pad coordinates into the arguments bundle, where onCreate reads them back, so
		 * they are kept when the system recreates the fragment.
		 */
		fun newInstance(mapIndex: Int, row: Int, column: Int): PadSettingsFragment {
			val fragment = PadSettingsFragment()
			val args = Bundle()
			args.putInt(ARG_MAP_INDEX, mapIndex)
			args.putInt(ARG_ROW, row)
			args.putInt(ARG_COLUMN, column)
			fragment.arguments = args
			return fragment
		}

		/**
		 * Tag under which this fragment can be looked up in a fragment manager.
		 */
		const val TAG = "pad_settings_fragment"

		const val ARG_MAP_INDEX = "mapIndex"
		const val ARG_ROW = "row"
		const val ARG_COLUMN = "column"

		/**
		 * Pause in milliseconds between steps of the long-press CC repeat in RptUpdater; 50 gives
		 * about twenty steps per second. It is a var, so it can be changed while the app runs.
		 */
		var REPEAT_BUTTON_DELAY = 50L
	}

	/**
	 * Set once in onCreate; most methods reach the project through it and silently do nothing
	 * while it is null.
	 */
	private var mainActivity: MainActivity ?= null
	private var mapIndex: Int = 0
	private var row: Int = 0
	private var column: Int = 0

	/**
	 * Inflated in onCreateView; the four list containers below are looked up from it again on
	 * every onResume.
	 */
	private var rootView: ViewGroup ?= null
	private var notesLayout: ViewGroup ?= null
	private var ccsLayout: ViewGroup ?= null
	private var rpnsLayout: ViewGroup ?= null
	private var datasLayout: ViewGroup ?= null
	/**
	 * Kept so the next onResume can detach the label watcher it added before adding a new one.
	 */
	private var labelTextWatcher: TextWatcher ?= null

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the fragment, so
	 * RptUpdater runs on that thread.
	 */
	private val repeatUpdateHandler = Handler()
	/**
	 * Shared by every CC row: a long press sets one flag, the row's touch listener clears it on
	 * release, and RptUpdater keeps stepping while either flag is true.
	 */
	private var repeatAutoIncrement = false
	private var repeatAutoDecrement = false
	/**
	 * Index of the CC row whose value RptUpdater steps; overwritten by each new long press.
	 */
	private var repeatCcIndex: Int = 0

	/**
	 * Saved from onCreateOptionsMenu so refreshMenu can find the test button later.
	 */
	private var menu: Menu ?= null

	/**
	 * Twelve note names used as notesStrings[noteValue % 12] when labelling the key button.
	 */
	private var notesStrings: Array<String> = arrayOf()
	private var drumNotesStrings: Array<String> = arrayOf()
	/**
	 * Drum note numbers in the order shown by each drum spinner; a spinner position is converted
	 * back to a note number through this list.
	 */
	private var drumNotesValuesSorted: ArrayList<Int> = ArrayList()
	private var ccsTypeStrings: Array<String> = arrayOf()
	private var rpnsTypeStrings: Array<String> = arrayOf()
	private var programsStrings: Array<String> = arrayOf()
	/**
	 * One entry per pad type button, loaded from resources by getResourcesSpinnerArray.
	 */
	private var midiPadTypesArray: ArrayList<SpinnerArrayEntry> = ArrayList()

	/**
	 * Reads the pad coordinates and loads every string table once, so the row builders that run on
	 * each resume do not reload resources.
	 */
	override fun onCreate(savedInstanceState: Bundle ?) {
		super.onCreate(savedInstanceState)

		// Bundle.getInt returns 0 for a missing key, so the fallback of 1 only applies when there
		// are no arguments at all.
		mapIndex = arguments?.getInt(ARG_MAP_INDEX) ?: 1
		row = arguments?.getInt(ARG_ROW) ?: 1
		column = arguments?.getInt(ARG_COLUMN) ?: 1

		mainActivity = activity as MainActivity ?
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
		// A notes locale preference of 0, or no stored value, picks the English note names; any
		// other value picks the French ones.
		notesStrings = if (sharedPreferences.getInt(activity?.getString(R.string.prefs_notes_locale_index), 0) == 0) {
			resources.getStringArray(R.array.gm_notes_english)
		} else {
			resources.getStringArray(R.array.gm_notes_french)
		}
		drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
		drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
		ccsTypeStrings = resources.getStringArray(R.array.gm_controller_array)
		rpnsTypeStrings = resources.getStringArray(R.array.gm_controller_rpn_array)
		programsStrings = resources.getStringArray(R.array.gm_program_array)
		midiPadTypesArray = getResourcesSpinnerArray(R.array.midiPadTypesArray)
	}

	/**
	 * One pad type choice: id is the value handed to setMapPadType and compared with the pad's
	 * type, label becomes the button tooltip and labelShort the button text.
	 */
	class SpinnerArrayEntry(val id: Int, val label: String, val labelShort: String)

	/**
	 * Requests the options menu and inflates the layout with no parent; the widgets are wired in
	 * onResume, not here.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup ?, savedInstanceState: Bundle ?): View ? {
		setHasOptionsMenu(true)
		rootView = View.inflate(activity, R.layout.fragment_pad_settings, null) as ViewGroup
		return rootView
	}

	override fun onResume() {
		super.onResume()

		// Row and column are zero based internally, so the title shows them plus one: row 0,
		// column 2 appears as 1 and 3.
		MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.button__with_row_and_col, row + 1, column + 1))

		// The containers are looked up before the init calls below because the row builders add
		// their children to them.
		notesLayout = rootView?.findViewById(R.id.notesLayout)
		ccsLayout = rootView?.findViewById(R.id.ccsLayout)
		rpnsLayout = rootView?.findViewById(R.id.rpnsLayout)
		datasLayout = rootView?.findViewById(R.id.datasLayout)

		// Each init call clears and rebuilds its own section from the project, so coming back to
		// the fragment always shows the current pad state.
		initInputs()
		initPadLabelEditText()
		initPadTypeLayout()
		initMapEntryDatas()
		initPadNotesLayout()
		initPadCcs()
		initRpnsLayout()
		initMapEntryPrograms()
		initMapEntryExpanded()
		initMapEntryApp()
	}

	/**
	 * Wires the action view of the test item by touch rather than by click, because the pad
	 * message has to start on press and stop on release.
	 */
	@SuppressLint("ClickableViewAccessibility")
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.fragment_pad_settings, menu)
		super.onCreateOptionsMenu(menu, inflater)

		this.menu = menu

		// The test item uses a custom action view, so its button is found inside that view and not
		// through onOptionsItemSelected.
		val button = this.menu?.findItem(R.id.fragmentPadSettingsActionTest)?.actionView?.findViewById<View>(R.id.action_item_button)
		button?.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View ?, event: MotionEvent ?): Boolean {
				// Touch down sends the pad's mapping entry message with true and shows the button
				// pressed; touch up sends it with false.
				if (event !== null && event.action == MotionEvent.ACTION_DOWN) {
					mainActivity?.let {
						it.viewModel?.sendProjectPadMappingEntryMessage(mapIndex, row, column, true)
					}
					v?.isPressed = true
				} else if (event !== null && event.action == MotionEvent.ACTION_UP) {
					mainActivity?.let {
						it.viewModel?.sendProjectPadMappingEntryMessage(mapIndex, row, column, false)
					}
					v?.isPressed = false
					// Called on release to keep click and accessibility handling consistent with
					// the custom touch handling.
					v?.performClick()
				}
				// Hands the event on to the view's own handling; it reports the event as consumed
				// only when there is no view.
				return v?.onTouchEvent(event) ?: true
			}
		})

		// Sets the button text and selected state as soon as the menu exists.
		refreshMenu()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Shows the pad's toggle state on the test button: selected only when getToggleState returns
	 * true, not when it is false or the pad is missing.
	 */
	private fun refreshMenu() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		val button = this.menu?.findItem(R.id.fragmentPadSettingsActionTest)?.actionView?.findViewById<Button>(R.id.action_item_button)
		button?.text = "Test"
		button?.isSelected = pad?.getToggleState() == true
	}

	/**
	 * Fills the label field from the project and writes every keystroke back as the pad's label.
	 */
	private fun initPadLabelEditText() {
		val midiProject = mainActivity?.midiProject
		val mapPad = midiProject?.getMapPad(mapIndex, row, column)

		// The watcher of the previous resume is removed first, so watchers do not pile up.
		requireView().findViewById<TextInputEditText>(R.id.padLabelEditText)?.removeTextChangedListener(labelTextWatcher)
		requireView().findViewById<TextInputEditText>(R.id.padLabelEditText)?.setText(mapPad?.getLabel())
		requireView().findViewById<TextInputEditText>(R.id.padLabelEditText)?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence ?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				mainActivity?.let {
					// The label is written to the project's edit map index, or -1 when there is no
					// project, rather than to mapIndex.
					it.midiProject?.setMapPadLabel(it.midiProject?.getEditMapIndex() ?: -1, row, column, s.toString())
				}
			}

			override fun afterTextChanged(s: Editable ?) {}
		}.also { labelTextWatcher = it })

	}

	/**
	 * Rebuilds the row of pad type buttons, one per entry of midiPadTypesArray and in that order,
	 * then marks the current type.
	 */
	private fun initPadTypeLayout() {
		requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout)?.removeAllViews()

		for (padType in midiPadTypesArray) {
			initPadTypeButton(padType.id, padType.label, padType.labelShort)
		}

		refreshSelectedPadTypeButton()
	}

	/**
	 * Inflates one pad type button showing labelShort, with the full label as its tooltip.
	 */
	private fun initPadTypeButton(padType: Int, label: String, labelShort: String) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
		inflater?.let {
			// Inflated with the parent only for layout parameters (attachToRoot is false); the
			// next line adds it.
			val newView = it.inflate(R.layout.fragment_time_signature_division, requireView().findViewById(R.id.padTypeButtonsLayout), false) as Button?

			requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout)?.addView(newView)
			newView?.text = labelShort
			newView?.let {
				TooltipCompat.setTooltipText(it, label)
			}
			// Pad types 5 and 6 open the purchase dialog when premium is not enabled; every other
			// type is written to the project at once.
			newView?.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View ?) {
					// Pad types 5 and 6 need premium
					if ((padType == 5 || padType == 6) && !MainActivityInAppUtils.isPremiumEnable(mainActivity)) {
						FragmentsUtils.showPurchaseDialogFragment(mainActivity, getString(R.string.premium_message_rt_and_app))
					} else {
						mainActivity?.let {
							// Only the project is updated here; button selection and section
							// visibility are refreshed by onChangeMapPadType.
							it.midiProject?.setMapPadType(mapIndex, row, column, padType)
						}
					}
				}
			})
		}
	}

	/**
	 * Marks the pad type button whose entry id equals the pad's type and unmarks the rest; a
	 * missing pad counts as TYPE_NOTES. The pad is read from the project's edit map.
	 */
	private fun refreshSelectedPadTypeButton() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getEditMap()
		val pad = map?.getPad(row, column)
		val padType = pad?.getType() ?: MidiProjectMapPadsPad.TYPE_NOTES

		for ((index, padTypeEntry) in midiPadTypesArray.withIndex()) {
			// Child index equals entry index only because initPadTypeLayout adds one button per
			// entry in the same order.
			requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout)?.getChildAt(index)?.isSelected = padTypeEntry.id == padType
		}
	}

	/**
	 * Rebuilds the note rows; because of the default below, an opened pad always has at least one
	 * note, whatever its type.
	 */
	private fun initPadNotesLayout() {
		notesLayout?.removeAllViews()

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		if (pad?.getNotesCount() == 0) {
			// Add a note by default
			pad?.addNote(9, 36, 100)
		}

		// Note rows are added in list order, so child index i of notesLayout always belongs to
		// note i.
		for (i in 0 until (pad?.getNotesCount() ?: 0)) {
			initPadNoteLayout(i)
		}

		refreshMapEntryNotesVisibility()
	}

	/**
	 * Builds one note row (channel, key or drum key, velocity, delete) and appends it to
	 * notesLayout, so it must be called for indices in ascending order.
	 */
	@SuppressLint("InflateParams")
	private fun initPadNoteLayout(noteIndex: Int) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val notes = pad?.getNotes()
		val channel = notes?.get(noteIndex)?.channel ?: 0
		val noteValue = notes?.get(noteIndex)?.noteValue ?: 0
		val velocity = notes?.get(noteIndex)?.velocity ?: 0

		// Inflated with the container only for layout parameters and then added explicitly.
		val notesLayoutConstraintLayout = inflater.inflate(R.layout.fragment_pad_settings_note, notesLayout, false) as ViewGroup

		notesLayout?.addView(notesLayoutConstraintLayout)

		// CHANNEL
		val keyChannelSpinner = notesLayoutConstraintLayout.findViewById<Spinner>(R.id.channelSpinner)
		val keyChannelsList = ArrayList<String>()

		// Spinner labels are 1 to 16 while the stored channel is 0 to 15, so a spinner position is
		// a channel value directly.
		for (i in 0 until 16) {
			keyChannelsList.add((i + 1).toString())
		}

		val channelSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, keyChannelsList)

		channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		keyChannelSpinner?.adapter = channelSpinnerAdapter
		keyChannelSpinner?.setSelection(channel)

		keyChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				mainActivity?.let {
					// Writes the chosen channel; the row's key and drum inputs switch through
					// onChangeMapPadNoteChannel, not here.
					it.midiProject?.setMapPadNoteChannel(mapIndex, row, column, noteIndex, position)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// KEY
		notesLayoutConstraintLayout.findViewById<Button>(R.id.keyButton)?.setOnClickListener {
			// Opens the note picker dialog for this note row.
			val fragmentManager = activity?.supportFragmentManager
			val notesDialog = SelectNoteDialogFragment.newInstance(0, row, column, noteIndex)

			fragmentManager?.let {
				notesDialog.show(it, "select_note_dialog_fragment")
			}
		}

		// DRUM KEY
		val keyDrumButtonSpinner = notesLayoutConstraintLayout.findViewById<Spinner>(R.id.keySpinner)
		val drumNotesValuesList = ArrayList<String>()

		// Each entry reads "number. name", taking the name at that note number in
		// drumNotesStrings, in the sorted order of drumNotesValuesSorted.
		for (i in 0 until drumNotesValuesSorted.size) {
			drumNotesValuesList.add(
				getString(
					R.string.separator_decimal_dot_space_string, drumNotesValuesSorted[i], if (drumNotesValuesSorted[i] >= drumNotesStrings.size) {
						drumNotesStrings[drumNotesValuesSorted[i]]
					} else {
						drumNotesStrings[drumNotesValuesSorted[i]]
					}
				)
			)
		}

		val drumSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, drumNotesValuesList)

		drumSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		keyDrumButtonSpinner?.adapter = drumSpinnerAdapter
		// Selects the spinner entry whose note number equals the stored note value.
		keyDrumButtonSpinner?.setSelection(drumNotesValuesSorted.indexOf(noteValue))

		keyDrumButtonSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				mainActivity?.let {
					// Converts the spinner position back to a note number through the same sorted
					// list used to build the entries.
					it.midiProject?.setMapPadNoteValue(mapIndex, row, column, noteIndex, drumNotesValuesSorted[position])
				}
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// VELOCITY
		val velocitySeekBar = notesLayoutConstraintLayout.findViewById<SeekBar>(R.id.velocitySeekBar)

		velocitySeekBar?.contentDescription = getString(R.string.note_velocity__with_note_number, noteIndex)
		// Velocity 0 to 127 is shown as a 0 to 100 bar with integer division: velocity 100 gives
		// 10000 / 127 = 78. The progress is set before the listener is attached, so this initial
		// value writes nothing back.
		velocitySeekBar?.progress = (velocity * 100 / 127)
		velocitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			// Writes straight into the note object on every change, user made or not, without
			// calling refreshPadsValues: a bar at 78 stores 78 * 127 / 100 = 99.
			override fun onProgressChanged(seekBar: SeekBar ?, progress: Int, fromUser: Boolean) {
				// Seek bar works in percent, velocity is 0..127
				pad?.getNotes()?.get(noteIndex)?.velocity = progress * 127 / 100
			}

			override fun onStartTrackingTouch(seekBar: SeekBar ?) {}

			override fun onStopTrackingTouch(seekBar: SeekBar ?) {}
		})

		// Delete
		val deleteButton = notesLayoutConstraintLayout.findViewById<ImageButton>(R.id.deleteButton)

		// Deleting shifts the indices captured by later rows, so the whole note list is rebuilt
		// and the pad grid is told to refresh.
		deleteButton?.setOnClickListener {
			pad?.removeNote(noteIndex)
			initPadNotesLayout()
			refreshPadsValues()
		}

		// Run after addView, because both helpers find this row by its child index in notesLayout.
		refreshMapPadNoteInputsVisibility(noteIndex)
		refreshMapPadNoteValue(noteIndex)
	}

	/**
	 * Channel 9 (shown as 10) shows the drum note spinner and hides the key button; every other
	 * channel shows the key button instead.
	 */
	private fun refreshMapPadNoteInputsVisibility(noteIndex: Int) {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val notes = pad?.getNotes()
		val channel = notes?.get(noteIndex)?.channel ?: 0
		// The non-null cast requires the row for noteIndex to already be in notesLayout.
		val notesLayoutConstraintLayout = notesLayout?.getChildAt(noteIndex) as ViewGroup

		notesLayoutConstraintLayout.findViewById<View>(R.id.keyButton)?.visibility = if (channel == 9) View.GONE else View.VISIBLE
		notesLayoutConstraintLayout.findViewById<View>(R.id.keySpinner)?.visibility = if (channel != 9) View.GONE else View.VISIBLE
	}

	/**
	 * Labels the key button with the note name and octave: note value 60 gives notesStrings[60 %
	 * 12] = notesStrings[0] and octave 60 / 12 = 5.
	 */
	private fun refreshMapPadNoteValue(noteIndex: Int) {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val notes = pad?.getNotes()
		val notesLayoutConstraintLayout = notesLayout?.getChildAt(noteIndex) as ViewGroup
		val noteButton = notesLayoutConstraintLayout.findViewById<Button>(R.id.keyButton)
		val noteValue = notes?.get(noteIndex)?.noteValue ?: 0

		noteButton?.text = getString(R.string.separator_string_string, notesStrings[noteValue % 12], (noteValue / 12).toString())
	}

	/**
	 * The notes section is visible only for TYPE_NOTES pads; the other sections follow the same
	 * rule with their own type.
	 */
	private fun refreshMapEntryNotesVisibility() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		rootView?.findViewById<ViewGroup>(R.id.notesMainLayout)?.visibility = if (pad?.getType() == MidiProjectMapPadsPad.TYPE_NOTES) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Rebuilds the CC section: the behaviour spinner, the reverse switch and one row per CC.
	 */
	private fun initPadCcs() {
		ccsLayout?.removeAllViews()

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		// The behaviour spinner keeps the entries from its layout; the stored behaviour is used
		// directly as the position, 0 when there is no pad.
		requireView().findViewById<Spinner>(R.id.ccEntryBehaviourSpinner)?.setSelection(pad?.getCcsBehavior() ?: 0)
		requireView().findViewById<Spinner>(R.id.ccEntryBehaviourSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				mainActivity?.let {
					it.midiProject?.setMapPadCcsBehavior(mapIndex, row, column, position)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		requireView().findViewById<Switch>(R.id.ccEntryReverseSwitch)?.isChecked = pad?.getCcsReverse() ?: false
		// Writes the reverse flag directly on the pad fetched from the map captured when the
		// section was built.
		requireView().findViewById<Switch>(R.id.ccEntryReverseSwitch)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
			override fun onCheckedChanged(buttonView: CompoundButton ?, isChecked: Boolean) {
				val pad = map?.getPad(row, column)
				pad?.setCcsReverse(isChecked)
			}
		})

		// Like notes, an empty CC list gets one default entry, so the section never opens empty.
		if (pad?.getCcsCount() == 0) {
			// Add a CC by default
			pad?.addCc(0, 7, 127)
		}

		for (i in 0 until (pad?.getCcsCount() ?: 0)) {
			initMapEntryCc(i)
		}

		refreshMapEntryCcsVisibility()
	}

	/**
	 * Builds one CC row (channel, type, value stepper, delete) and appends it to ccsLayout; later
	 * lookups rely on the row index matching the child index.
	 */
	@SuppressLint("InflateParams")
	private fun initMapEntryCc(ccIndex: Int) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val ccs = pad?.getCcs()
		val channel = ccs?.get(ccIndex)?.channel ?: 0
		val type = ccs?.get(ccIndex)?.type ?: 0

		val ccsLayoutConstraintLayout = inflater.inflate(R.layout.fragment_pad_settings_cc, ccsLayout, false) as ViewGroup

		ccsLayout?.addView(ccsLayoutConstraintLayout)

		// CHANNEL
		val channelSpinner = ccsLayoutConstraintLayout.findViewById<Spinner>(R.id.channelSpinner)
		val channelsList = ArrayList<String>()

		for (i in 0 until 16) {
			channelsList.add((i + 1).toString())
		}

		val channelSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, channelsList)

		channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		channelSpinner?.adapter = channelSpinnerAdapter
		channelSpinner?.setSelection(channel)

		channelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				// The pad is fetched again from the captured map on each selection instead of
				// reusing the outer pad value.
				val pad = map?.getPad(row, column)
				pad?.setCcChannel(ccIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// TYPE
		val typeSpinner = ccsLayoutConstraintLayout.findViewById<Spinner>(R.id.typeSpinner)
		val typeList = ArrayList<String>()

		// Type entries read "index. name", so the spinner position is the stored CC type.
		for (i in 0 until ccsTypeStrings.size) {
			typeList.add(getString(R.string.separator_decimal_dot_space_string, i, ccsTypeStrings[i]))
		}

		val typeSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, typeList)

		typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		typeSpinner?.adapter = typeSpinnerAdapter
		typeSpinner?.setSelection(type)

		typeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				val pad = map?.getPad(row, column)
				pad?.setCcType(ccIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// VALUE
		val valueTitleTextView = ccsLayoutConstraintLayout.findViewById<View>(R.id.valueTitleTextView)

		// Only the first row shows the value heading, so it appears once above the list.
		valueTitleTextView?.visibility = if (ccIndex == 0) View.VISIBLE else View.GONE

		// Decrease CC value
		val decreaseValueButton = ccsLayoutConstraintLayout.findViewById<ImageButton>(R.id.decreaseValueButton)

		// A plain click steps the value once.
		decreaseValueButton?.setOnClickListener {
			decrementMapEntryCcValue(ccIndex)
		}
		// A long press records the row, raises the shared decrement flag and starts RptUpdater,
		// which keeps stepping until the flag drops.
		decreaseValueButton?.setOnLongClickListener {
			repeatCcIndex = ccIndex
			repeatAutoDecrement = true
			repeatUpdateHandler.post(RptUpdater())
			// Returning false leaves the long click unconsumed.
			false
		}
		decreaseValueButton?.setOnTouchListener { _, event ->
			if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
				// Release or cancel stops the repeat; returning false keeps the button's own
				// press, click and long-press handling working.
				if (repeatAutoDecrement) {
					repeatAutoDecrement = false
				}
			}
			false
		}

		// Increase CC value
		val increaseValueButton = ccsLayoutConstraintLayout.findViewById<ImageButton>(R.id.increaseValueButton)

		increaseValueButton?.setOnClickListener {
			incrementMapEntryCcValue(ccIndex)
		}
		increaseValueButton?.setOnLongClickListener {
			repeatCcIndex = ccIndex
			repeatAutoIncrement = true
			repeatUpdateHandler.post(RptUpdater())
			false
		}
		increaseValueButton?.setOnTouchListener { _, event ->
			if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
				if (repeatAutoIncrement) {
					repeatAutoIncrement = false
				}
			}
			false
		}

		// Delete
		val deleteButton = ccsLayoutConstraintLayout.findViewById<ImageButton>(R.id.deleteButton)

		// Deleting shifts the indices captured by later rows, so the whole CC list is rebuilt and
		// the pad grid refreshed.
		deleteButton?.setOnClickListener {
			pad?.removeCc(ccIndex)
			initPadCcs()
			refreshPadsValues()
		}

		// Runs after addView, because refreshMapEntryCcValue finds the row by its child index in
		// ccsLayout.
		refreshMapEntryCcValue(ccIndex)
	}

	/**
	 * Copies the stored value of one CC into its row's text; the row for ccIndex must already
	 * exist in ccsLayout.
	 */
	private fun refreshMapEntryCcValue(ccIndex: Int) {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val ccs = pad?.getCcs()

		val newView = ccsLayout?.getChildAt(ccIndex) as ViewGroup
		val valueTextView = newView.findViewById<TextView>(R.id.valueTextView)

		valueTextView?.text = ccs?.get(ccIndex)?.value.toString()
	}

	private fun refreshMapEntryCcsVisibility() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		rootView?.findViewById<ViewGroup>(R.id.ccsMainLayout)?.visibility = if (pad?.getType() == MidiProjectMapPadsPad.TYPE_CONTROL_CHANGE) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Reads the stored value, 0 when missing, and writes it plus one through the project; no bound
	 * is applied here. The text is updated later through onChangeMapPadCcValue.
	 */
	fun incrementMapEntryCcValue(ccIndex: Int) {
		mainActivity?.let {
			it.midiProject?.let {
				val map = it.getMap(mapIndex)
				val pad = map?.getPad(row, column)
				val ccs = pad?.getCcs()
				val value = ccs?.get(ccIndex)?.value ?: 0

				it.setPadsMapEntryCcValue(mapIndex, row, column, ccIndex, value + 1)
			}
		}
	}

	/**
	 * Same as incrementMapEntryCcValue but writes the stored value minus one; used by single
	 * clicks and by RptUpdater.
	 */
	fun decrementMapEntryCcValue(ccIndex: Int) {
		mainActivity?.let {
			it.midiProject?.let {
				val map = it.getMap(mapIndex)
				val pad = map?.getPad(row, column)
				val ccs = pad?.getCcs()
				val value = ccs?.get(ccIndex)?.value ?: 0

				it.setPadsMapEntryCcValue(mapIndex, row, column, ccIndex, value - 1)
			}
		}
	}

	/**
	 * Wires the add button, rebuilds the RPN rows and sets section visibility; unlike the other
	 * lists, RPNs get no default entry, so this list can be empty.
	 */
	private fun initRpnsLayout() {
		initRpnsLayoutInputs()
		initRpnsLayouts()
		refreshPadRpnsVisibility()
	}

	private fun initRpnsLayoutInputs() {
		val addRpnButton = requireView().findViewById<ImageButton>(R.id.addRpnButton)

		addRpnButton?.setOnClickListener {
			val midiProject = mainActivity?.midiProject
			val pad = midiProject?.getMapPad(mapIndex, row, column)

			// Appends an RPN with all three arguments 0 and rebuilds the rows so the new one
			// appears last.
			pad?.addRpn(0, 0, 0)
			initRpnsLayouts()
			refreshPadsValues()
		}
	}

	private fun initRpnsLayouts() {
		rpnsLayout?.removeAllViews()

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		for (i in 0 until (pad?.getRpnsCount() ?: 0)) {
			initRpnLayout(i)
		}
	}

	@SuppressLint("InflateParams")
	private fun initRpnLayout(rpnIndex: Int) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val rpns = pad?.getRpns()
		val rpn = rpns?.get(rpnIndex)
		val channel = rpn?.channel ?: 0
		val type = rpn?.type ?: 0

		val rpnsConstraintLayoutView = inflater.inflate(R.layout.fragment_pad_settings_rpn, rpnsLayout, false) as ViewGroup

		rpnsLayout?.addView(rpnsConstraintLayoutView)

		// CHANNEL
		val channelSpinner = rpnsConstraintLayoutView.findViewById<Spinner>(R.id.channelSpinner)
		val channelsList = ArrayList<String>()

		for (i in 0 until 16) {
			channelsList.add((i + 1).toString())
		}

		val channelSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, channelsList)

		channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		channelSpinner?.adapter = channelSpinnerAdapter
		channelSpinner?.setSelection(channel)

		channelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				val pad = map?.getPad(row, column)
				pad?.setRpnChannel(rpnIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// TYPE
		val typeSpinner = rpnsConstraintLayoutView.findViewById<Spinner>(R.id.typeSpinner)
		val typeList = ArrayList<String>()

		for (i in 0 until rpnsTypeStrings.size) {
			typeList.add(getString(R.string.separator_decimal_dot_space_string, i, rpnsTypeStrings[i]))
		}

		val typeSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, typeList)

		typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		typeSpinner?.adapter = typeSpinnerAdapter
		// Unlike the other type spinners, the selection is set only when the stored type is within
		// the spinner's range.
		if (type >= 0 && type < (typeSpinner?.adapter?.count ?: 0)) {
			typeSpinner?.setSelection(type)
		}

		typeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				val pad = map?.getPad(row, column)
				pad?.setRpnType(rpnIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// VALUE
		val valueTitleTextView = rpnsConstraintLayoutView.findViewById<View>(R.id.valueTitleTextView)
		valueTitleTextView?.visibility = if (rpnIndex == 0) View.VISIBLE else View.GONE

		val decreaseValueButton = rpnsConstraintLayoutView.findViewById<View>(R.id.decreaseValueButton)

		// Each onLoop callback writes the value of the RPN object captured when this row was
		// built, minus one.
		ViewTouchLoop(decreaseValueButton, object : ViewTouchLoop.Listener {
			override fun onLoop() {
				mainActivity?.let {
					// The written value is not shown here; onChangeMapPadRpnValue updates the
					// text.
					it.midiProject?.setPadsMapEntryRpnValue(mapIndex, row, column, rpnIndex, (rpn?.value ?: 0) - 1)
				}
			}
		})

		val increaseValueButton = rpnsConstraintLayoutView.findViewById<View>(R.id.increaseValueButton)

		ViewTouchLoop(increaseValueButton, object : ViewTouchLoop.Listener {
			override fun onLoop() {
				mainActivity?.let {
					it.midiProject?.setPadsMapEntryRpnValue(mapIndex, row, column, rpnIndex, (rpn?.value ?: 0) + 1)
				}
			}
		})

		// DELETE
		val deleteButton = rpnsConstraintLayoutView.findViewById<ImageButton>(R.id.deleteButton)

		// Rebuilding calls initRpnsLayout, which also sets the add button listener again;
		// setOnClickListener replaces it, so listeners do not pile up.
		deleteButton?.setOnClickListener {
			pad?.removeRpn(rpnIndex)
			initRpnsLayout()
			refreshPadsValues()
		}

		refreshMapEntryRpnValue(rpnIndex)
	}

	/**
	 * getOrNull lets a missing RPN show without an index exception, though the row itself must
	 * exist in rpnsLayout.
	 */
	private fun refreshMapEntryRpnValue(rpnIndex: Int) {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val rpns = pad?.getRpns()
		val rpn = rpns?.getOrNull(rpnIndex)

		val constraintLayout = rpnsLayout?.getChildAt(rpnIndex) as ViewGroup
		val valueTextView = constraintLayout.findViewById<TextView>(R.id.valueTextView)

		valueTextView?.text = rpn?.value.toString()
	}

	private fun refreshPadRpnsVisibility() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		rootView?.findViewById<ViewGroup>(R.id.rpnsMainLayout)?.visibility = if (pad?.getType() == MidiProjectMapPadsPad.TYPE_RPNS) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Rebuilds the program rows, adding one default program when the list is empty.
	 */
	private fun initMapEntryPrograms() {
		requireView().findViewById<LinearLayout>(R.id.programsLayout)?.removeAllViews()

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		if (pad?.getProgramsCount() == 0) {
			// Add a program by default
			pad?.addProgram(0, 0)
		}

		val programsCount = pad?.getProgramsCount() ?: 0

		for (i in 0 until programsCount) {
			initMapEntryProgram(i)
		}

		refreshMapEntryProgramsVisibility()
	}

	@SuppressLint("InflateParams")
	private fun initMapEntryProgram(programIndex: Int) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val programs = pad?.getPrograms()
		val channel = programs?.get(programIndex)?.channel ?: 0
		val program = programs?.get(programIndex)?.program ?: 0

		val constraintLayout = inflater.inflate(R.layout.fragment_pad_settings_program, requireView().findViewById(R.id.programsLayout), false) as ViewGroup

		requireView().findViewById<LinearLayout>(R.id.programsLayout)?.addView(constraintLayout)

		// CHANNEL
		val channelSpinner = constraintLayout.findViewById<Spinner>(R.id.channelSpinner)
		val channelsList = ArrayList<String>()

		for (i in 0 until 16) {
			channelsList.add((i + 1).toString())
		}

		val channelSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, channelsList)

		channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		channelSpinner?.adapter = channelSpinnerAdapter
		channelSpinner?.setSelection(channel)

		channelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				val pad = map?.getPad(row, column)
				pad?.setProgramChannel(programIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// PROGRAM
		val programSpinner = constraintLayout.findViewById<Spinner>(R.id.programSpinner)
		val programsList = ArrayList<String>()

		for (i in 0 until programsStrings.size) {
			programsList.add(getString(R.string.separator_decimal_dot_space_string, i, programsStrings[i]))
		}

		val programSpinnerAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, programsList)

		programSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		programSpinner?.adapter = programSpinnerAdapter
		// Program entries read "index. name", so the stored program number is the spinner
		// position.
		programSpinner?.setSelection(program)

		programSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*> ?, view: View ?, position: Int, id: Long) {
				val pad = map?.getPad(row, column)
				pad?.setProgramProgram(programIndex, position)

				refreshPadsValues()
			}

			override fun onNothingSelected(parent: AdapterView<*> ?) {}
		}

		// DELETE
		val deleteButton = constraintLayout.findViewById<ImageButton>(R.id.deleteButton)

		// Deleting rebuilds every program row so the captured indices match the list again.
		deleteButton?.setOnClickListener {
			pad?.removeProgram(programIndex)
			initMapEntryPrograms()
			refreshPadsValues()
		}
	}

	private fun refreshMapEntryProgramsVisibility() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		rootView?.findViewById<ViewGroup>(R.id.programsMainLayout)?.visibility = if (pad?.getType() == MidiProjectMapPadsPad.TYPE_PROGRAMS) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Rebuilds the data rows, adding an empty default entry when the list is empty.
	 */
	private fun initMapEntryDatas() {
		datasLayout?.removeAllViews()

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		if (pad?.getDatasCount() == 0) {
			// Add a data by default
			pad?.addData(byteArrayOf(), 0, 3)
		}

		for (i in 0 until (pad?.getDatasCount() ?: 0)) {
			initMapEntryData(i)
		}

		refreshMapEntryDatasVisibility()
	}

	@SuppressLint("InflateParams")
	private fun initMapEntryData(dataIndex: Int) {
		val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		val constraintLayout = inflater.inflate(R.layout.fragment_pad_settings_data, datasLayout, false) as ViewGroup

		datasLayout?.addView(constraintLayout)

		// Value
		val valueEditText = constraintLayout.findViewById<EditText>(R.id.valueEditText)

		valueEditText?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence ?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				// Spaces are removed so "90 24 7F" and "90247F" give the same bytes.
				val data = s.toString().trim().replace(" ", "")
				val bytes = hexStringToByteArray(data)
				// Text that does not parse, such as an odd number of digits while typing, is
				// ignored and keeps the last stored bytes.
				if (bytes !== null) {
					mainActivity?.let {
						// Like the label, data is written to the project's edit map index, or -1
						// without a project, not to mapIndex.
						it.midiProject?.setPadsMapEntryDataOnData(it.midiProject?.getEditMapIndex() ?: - 1, row, column, dataIndex, bytes, 0, bytes.size)
					}
				}
			}

			override fun afterTextChanged(s: Editable ?) {}
		})

		// Off Value
		val offValueEditText = constraintLayout.findViewById<EditText>(R.id.offValueEditText)

		// Same parsing for the off bytes, stored with setPadsMapEntryDataOffData.
		offValueEditText?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence ?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				val data = s.toString().trim().replace(" ", "")
				val bytes = hexStringToByteArray(data)
				if (bytes !== null) {
					mainActivity?.let {
						it.midiProject?.setPadsMapEntryDataOffData(it.midiProject?.getEditMapIndex() ?: - 1, row, column, dataIndex, bytes, 0, bytes.size)
					}
				}
			}

			override fun afterTextChanged(s: Editable ?) {}
		})

		// Delete
		val deleteButton = constraintLayout.findViewById<ImageButton>(R.id.deleteButton)

		deleteButton?.setOnClickListener {
			pad?.removeData(dataIndex)
			initMapEntryDatas()
			refreshPadsValues()
		}

		// Runs after both watchers are attached, so the setText calls in refreshMapEntryDataValue
		// fire them and write the parsed bytes back once.
		refreshMapEntryDataValue(dataIndex)
	}

	/**
	 * Shows the stored on and off bytes as hex with spaces removed; a field whose bytes are null
	 * keeps its current text.
	 */
	private fun refreshMapEntryDataValue(dataIndex: Int) {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)
		val datas = pad?.getDatas()
		val data = datas?.get(dataIndex)

		val constraintLayout = datasLayout?.getChildAt(dataIndex) as ViewGroup
		val valueEditText = constraintLayout.findViewById<EditText>(R.id.valueEditText)

		if (data?.getOnData() !== null) {
			val dataText = MidiUtil.bytesToHex(data.getOnData()).replace(" ", "")
			valueEditText?.setText(dataText)
		}

		val offValueEditText = constraintLayout.findViewById<EditText>(R.id.offValueEditText)

		if (data?.getOffData() !== null) {
			val dataText = MidiUtil.bytesToHex(data.getOffData()).replace(" ", "")
			offValueEditText?.setText(dataText)
		}
	}

	private fun refreshMapEntryDatasVisibility() {
		val midiProject = mainActivity?.midiProject
		val map = midiProject?.getMap(mapIndex)
		val pad = map?.getPad(row, column)

		rootView?.findViewById<ViewGroup>(R.id.datasMainLayout)?.visibility = if (pad?.getType() == MidiProjectMapPadsPad.TYPE_DATA) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Returns null for an odd number of digits or any non-hex character after spaces are removed.
	 * Empty text passes both checks and gives an empty array, so clearing a field stores empty
	 * data.
	 */
	fun hexStringToByteArray(text: String): ByteArray ? {
		val hexString = text.trim().replace(" ", "")

		if (hexString.length % 2 != 0 || hexString.any { Character.digit(it, 16) < 0 }) {
			Log.d("Nimbus", "Nimbus PadSettingsFragment::hexStringToByteArray() '" + text + "' is not a valid event")
			return null
		}

		val data: ByteArray
		try {
			data = ByteArray(hexString.length / 2)

			var i = 0
			while (i < hexString.length) {
				// Each pair of digits makes one byte, high digit first: "7f" gives 7 * 16 + 15 =
				// 127, and "ff" gives 255, which becomes -1 as a signed byte.
				data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(hexString[i + 1], 16)).toByte()
				i += 2
			}
			return data
		} catch (e: Exception) {
			Log.d("Nimbus", "Nimbus PadSettingsFragment::hexStringToByteArray() e: " + e.message)
			return null
		}
	}

	/**
	 * Both expanded buttons set the pad's expanded type and then refresh the selection at once,
	 * since no outside notification is used here.
	 */
	@SuppressLint("SetTextI18n")
	private fun initMapEntryExpanded() {
		requireView().findViewById<Button>(R.id.expandedStartButton)?.setOnClickListener {
			mainActivity?.let {
				it.midiProject?.getMapPad(mapIndex, row, column)?.setExpandedType(MidiProjectMapPadsPadExpanded.TYPE_START)
			}
			refreshMapEntryExpandedValue()
		}

		requireView().findViewById<Button>(R.id.expandedContinueButton)?.setOnClickListener {
			mainActivity?.let {
				it.midiProject?.getMapPad(mapIndex, row, column)?.setExpandedType(MidiProjectMapPadsPadExpanded.TYPE_CONTINUE)
			}
			refreshMapEntryExpandedValue()
		}

		refreshMapEntryExpandedValue()
		refreshMapEntryExpandedVisibility()
	}

	/**
	 * Selects the button matching the expanded type; neither is selected when the pad or its
	 * expanded settings are missing.
	 */
	private fun refreshMapEntryExpandedValue() {
		val midiProject = mainActivity?.midiProject
		val mapPad = midiProject?.getMapPad(mapIndex, row, column)
		val expanded = mapPad?.getExpanded()

		rootView?.findViewById<Button>(R.id.expandedStartButton)?.isSelected = expanded?.getType() == MidiProjectMapPadsPadExpanded.TYPE_START
		rootView?.findViewById<Button>(R.id.expandedContinueButton)?.isSelected = expanded?.getType() == MidiProjectMapPadsPadExpanded.TYPE_CONTINUE
	}

	/**
	 * The expanded section is visible only for TYPE_EXPANDED pads.
	 */
	private fun refreshMapEntryExpandedVisibility() {
		val midiProject = mainActivity?.midiProject
		val mapPad = midiProject?.getMapPad(mapIndex, row, column)

		rootView?.findViewById<ViewGroup>(R.id.expandedsMainLayout)?.visibility = if (mapPad?.getType() == MidiProjectMapPadsPad.TYPE_EXPANDED) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Wires the two app type buttons the same way as the expanded buttons: set the type, then
	 * refresh the selection right away.
	 */
	private fun initMapEntryApp() {
		requireView().findViewById<Button>(R.id.appMetronomeButton)?.setOnClickListener {
			mainActivity?.let {
				it.midiProject?.getMapPad(mapIndex, row, column)?.setAppType(MidiProjectMapPadsPadApp.TYPE_METRONOME)
			}
			refreshMapEntryAppValue()
		}

		requireView().findViewById<Button>(R.id.appMetronomeDivisionButton)?.setOnClickListener {
			mainActivity?.let {
				it.midiProject?.getMapPad(mapIndex, row, column)?.setAppType(MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME)
			}
			refreshMapEntryAppValue()
		}

		refreshMapEntryAppValue()
		refreshMapEntryAppVisibility()
	}

	/**
	 * Marks the metronome or division metronome button to match the pad's app type.
	 */
	private fun refreshMapEntryAppValue() {
		val midiProject = mainActivity?.midiProject
		val mapPad = midiProject?.getMapPad(mapIndex, row, column)
		val app = mapPad?.getApp()

		rootView?.findViewById<Button>(R.id.appMetronomeButton)?.isSelected = app?.getType() == MidiProjectMapPadsPadApp.TYPE_METRONOME
		rootView?.findViewById<Button>(R.id.appMetronomeDivisionButton)?.isSelected = app?.getType() == MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME
	}

	/**
	 * The app section is visible only for TYPE_APP pads.
	 */
	private fun refreshMapEntryAppVisibility() {
		val midiProject = mainActivity?.midiProject
		val mapPad = midiProject?.getMapPad(mapIndex, row, column)

		rootView?.findViewById<ViewGroup>(R.id.appsMainLayout)?.visibility = if (mapPad?.getType() == MidiProjectMapPadsPad.TYPE_APP) {
			View.VISIBLE
		} else {
			View.GONE
		}
	}

	/**
	 * Wires the add buttons of the data, note, CC and program sections; each appends an entry,
	 * rebuilds that list and tells the pad grid to refresh.
	 */
	private fun initInputs() {
		// Add data button
		rootView?.findViewById<ImageButton>(R.id.addDataButton)?.setOnClickListener {
			val midiProject = mainActivity?.midiProject
			val pad = midiProject?.getMap(mapIndex)?.getPad(row, column)

			pad?.addData(byteArrayOf(), 0, 3)
			initMapEntryDatas()
			refreshPadsValues()
		}

		// Add note button
		rootView?.findViewById<ImageButton>(R.id.addNoteButton)?.setOnClickListener {
			val midiProject = mainActivity?.midiProject
			val pad = midiProject?.getMap(mapIndex)?.getPad(row, column)

			pad?.addNote(9, 36, 127)
			initPadNotesLayout()
			refreshPadsValues()
		}

		// Add CC button
		rootView?.findViewById<ImageButton>(R.id.addCcButton)?.setOnClickListener {
			val midiProject = mainActivity?.midiProject
			val pad = midiProject?.getMap(mapIndex)?.getPad(row, column)

			pad?.addCc(0, 7, 127)
			initPadCcs()
			refreshPadsValues()
		}

		// Add program button
		rootView?.findViewById<ImageButton>(R.id.addProgramButton)?.setOnClickListener {
			val midiProject = mainActivity?.midiProject
			val pad = midiProject?.getMap(mapIndex)?.getPad(row, column)

			// The first argument is the current program count.
			pad?.addProgram(pad?.getProgramsCount() ?: 0, 0)
			initMapEntryPrograms()
			refreshPadsValues()
		}
	}

	/**
	 * Asks the PadsFragment to redraw its pads; nothing happens when no fragment has that tag.
	 */
	private fun refreshPadsValues() {
		val padsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag(PadsFragment.TAG) as PadsFragment?

		padsFragment?.onChangePadsValues()
	}

	/**
	 * Called after the pad type changes: moves the button selection and shows only the section for
	 * the new type. The rows themselves are not rebuilt.
	 */
	fun onChangeMapPadType() {
		refreshSelectedPadTypeButton()

		refreshMapEntryDatasVisibility()
		refreshMapEntryNotesVisibility()
		refreshMapEntryCcsVisibility()
		refreshPadRpnsVisibility()
		refreshMapEntryProgramsVisibility()
		refreshMapEntryExpandedVisibility()
		refreshMapEntryAppVisibility()
	}

	/**
	 * Refreshes the test button only when the change belongs to the pad shown here.
	 */
	fun onChangeMapPadToggleState(mapIndex: Int, row: Int, column: Int) {
		if (mapIndex == this.mapIndex && row == this.row && column == this.column) {
			refreshMenu()
		}
	}

	fun onChangeMapPadDataOnData(mapIndex: Int, entryRow: Int, entryColumn: Int, dataIndex: Int) {
	}

	/**
	 * Switches the key button and drum spinner of one note row, only for this fragment's pad.
	 */
	fun onChangeMapPadNoteChannel(mapIndex: Int, row: Int, column: Int, noteIndex: Int) {
		if (mapIndex == this.mapIndex && row == this.row && column == this.column) {
			refreshMapPadNoteInputsVisibility(noteIndex)
		}
	}

	/**
	 * Relabels one note's key button, only for this fragment's pad.
	 */
	fun onChangeMapPadNoteValue(mapIndex: Int, row: Int, column: Int, noteIndex: Int) {
		if (mapIndex == this.mapIndex && row == this.row && column == this.column) {
			refreshMapPadNoteValue(noteIndex)
		}
	}

	/**
	 * Updates one CC row's value text, only for this fragment's pad; it pairs with
	 * incrementMapEntryCcValue and decrementMapEntryCcValue, which do not touch the text.
	 */
	fun onChangeMapPadCcValue(mapIndex: Int, entryRow: Int, entryColumn: Int, ccIndex: Int) {
		if (mapIndex == this.mapIndex && entryRow == this.row && entryColumn == this.column) {
			refreshMapEntryCcValue(ccIndex)
		}
	}

	/**
	 * Updates one RPN row's value text, only for this fragment's pad.
	 */
	fun onChangeMapPadRpnValue(mapIndex: Int, entryRow: Int, entryColumn: Int, rpnIndex: Int) {
		if (mapIndex == this.mapIndex && entryRow == this.row && entryColumn == this.column) {
			refreshMapEntryRpnValue(rpnIndex)
		}
	}

	/**
	 * Reads a typed array whose items are string array resource IDs; from each array, item 0 is
	 * parsed as the id, item 1 is the label and item 2 the short label, with 0 or "" for missing
	 * items.
	 */
	private fun getResourcesSpinnerArray(defaultStringsArrayID: Int): ArrayList<SpinnerArrayEntry> {
		val resArray = resources.obtainTypedArray(defaultStringsArrayID)
		val defaultStringsArrayIDsArrayCount = resArray.length()
		val result = ArrayList<SpinnerArrayEntry>()

		for (i in 0 until defaultStringsArrayIDsArrayCount) {
			val id = resArray.getResourceId(i, 0)
			// Items that are not resource references return the default 0 and are skipped.
			if (id > 0) {
				val localArray = resources.getStringArray(id)

				// toInt throws NumberFormatException when item 0 is not a whole number.
				val id = if (localArray.isNotEmpty()) localArray[0].toInt() else 0
				val label = if (localArray.size > 1) localArray[1] else ""
				val labelShort = if (localArray.size > 2) localArray[2] else ""

				result.add(
					SpinnerArrayEntry(
						id = id, label = label, labelShort = labelShort
					)
				)
			}
		}

		resArray.recycle() // Recycle the TypedArray after we are done
		return result // Return our custom Object ArrayList
	}

	/**
	 * One repeat step: it changes the recorded CC by one and posts a new runner after
	 * REPEAT_BUTTON_DELAY, so the loop ends on the first run after both flags are false.
	 */
	private inner class RptUpdater: Runnable {
		override fun run() {
			if (repeatAutoIncrement) {
				incrementMapEntryCcValue(repeatCcIndex)
				// Increment is checked first, so if both flags were set only increments would
				// happen.
				repeatUpdateHandler.postDelayed(RptUpdater(), REPEAT_BUTTON_DELAY)
			} else if (repeatAutoDecrement) {
				decrementMapEntryCcValue(repeatCcIndex)
				repeatUpdateHandler.postDelayed(RptUpdater(), REPEAT_BUTTON_DELAY)
			}
		}
	}
}
