/*
 * Edits one slider of the map being edited in the MIDI project held by MainActivity: its label,
 * its type, a list of control-change entries with one shared behavior, and a list of pitch-bend
 * channels. The map and slider indices come in through the fragment arguments. onCreate loads the
 * slider types and CC behaviors from resource arrays. Every onResume rebuilds all inputs from the
 * current project state. Each listener writes straight into the project, through midiProject or
 * the slider object, and then rebuilds the rows it affected. Type buttons only write the new type;
 * the selected button and the section visibility follow through onChangeMapSlidersSliderType, a
 * public method this class never calls itself.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText

import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityInAppUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectMapSlidersSlider
import net.raltenix.midi_project.MidiProjectMapSlidersSliderApp

/**
 * The suppression covers the Fragment options-menu API used here, setHasOptionsMenu and
 * onCreateOptionsMenu, which Android marks deprecated.
 */
@Suppress("DEPRECATION")
class SliderSettingsFragment : Fragment() {

    companion object {
        const val TAG = "slider_settings_fragment"

        const val ARG_MAP_INDEX = "mapIndex"
        const val ARG_SLIDER_INDEX = "sliderIndex"

        /**
         * Puts both indices in the arguments bundle, so they survive when the system recreates the
         * fragment; onCreate reads them back. Indices are zero-based: sliderIndex 0 appears as
         * slider 1 in the toolbar title.
         */
        fun newInstance(mapIndex: Int, sliderIndex: Int): SliderSettingsFragment {
            val fragment = SliderSettingsFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_MAP_INDEX, mapIndex)
            bundle.putInt(ARG_SLIDER_INDEX, sliderIndex)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * One entry read from midiSliderTypesArray. id is compared with the slider's stored type,
     * labelShort becomes the button text and label becomes its tooltip.
     */
    class SliderType(
        val id: Int,
        val label: String,
        val labelShort: String
    )

    /**
     * One entry read from midiSliderCcBehaviorsArray. id is the value stored as the slider's
     * ccsBehavior, and label is the text shown in the behavior spinner.
     */
    class SliderCcBehavior(
        val id: Int,
        val label: String
    )

    /**
     * Passed to the setMapSliders... calls on the project. Slider lookups go through editMap
     * instead, and the label goes through editMapIndex.
     */
    private var mapIndex = 0
    private var sliderIndex = 0
    /**
     * Controller names indexed by CC number. A name's position in this array is both the CC number
     * shown and the type value stored.
     */
    private var ccsTypeStrings: Array<String> = emptyArray()

    private var mainActivity: MainActivity? = null
    private var rootView: ViewGroup? = null
    private var ccsLayout: ViewGroup? = null
    private var pitchBendsLayout: ViewGroup? = null
    /**
     * Kept so the next initSliderLabelEditText can detach the watcher it added earlier.
     */
    private var labelTextWatcher: TextWatcher? = null
    private var menu: Menu? = null

    /**
     * The order of these lists sets the order of the type buttons and the mapping from spinner
     * position to behavior id.
     */
    private var midiSliderTypesArray: ArrayList<SliderType> = ArrayList()
    private var midiSliderCcBehaviorsArray: ArrayList<SliderCcBehavior> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all, both indices fall back to 1. A bundle that lacks a key returns
        // 0 from getInt instead.
        mapIndex = arguments?.getInt(ARG_MAP_INDEX) ?: 1
        sliderIndex = arguments?.getInt(ARG_SLIDER_INDEX) ?: 1

        // The cast gives null only when the fragment has no activity; any other activity class
        // throws ClassCastException.
        mainActivity = activity as MainActivity?
        ccsTypeStrings = resources.getStringArray(R.array.gm_controller_array)
        midiSliderTypesArray = getSliderTypes()
        midiSliderCcBehaviorsArray = getSliderCcBehaviors()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        rootView = View.inflate(activity, R.layout.fragment_slider_settings, null) as ViewGroup
        return rootView as View
    }

    override fun onResume() {
        super.onResume()
        // Passes sliderIndex + 1 as the displayed number, so index 0 shows as 1.
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.slider_with_number, sliderIndex + 1))

        // Both layouts must be looked up before initSliderCcs and initSliderPitchBends run,
        // because those methods add their rows into them.
        ccsLayout = rootView?.findViewById(R.id.ccsLayout)
        pitchBendsLayout = rootView?.findViewById(R.id.pitchBendsLayout)

        initInputs()

        // The type buttons are built before the CC, pitch-bend and app sections, and each of those
        // sections then sets its own visibility from the slider's type.
        initSliderTypeLayout()
        initSliderCcs()
        initSliderPitchBends()
        initSliderApp()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    private fun initInputs() {
        initSliderLabelEditText()
        initTestSlider()

        rootView?.findViewById<ImageButton>(R.id.addCcButton)?.setOnClickListener {
            // Adds a CC with the same arguments used for the default entry in initSliderCcs, then
            // rebuilds every row so the new entry gets its own views and listeners.
            mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)?.addCc(0, 7)
            initSliderCcs()
            refreshSliders()
        }
    }

    private fun initTestSlider() {
        refreshTestSlider(mapIndex, sliderIndex)
    }

    private fun initSliderLabelEditText() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        // The watcher of the previous resume is removed first, so watchers do not pile up and
        // filling in the label calls none.
        requireView()
            .findViewById<TextInputEditText>(R.id.sliderLabelEditText)
            ?.removeTextChangedListener(labelTextWatcher)
        requireView()
            .findViewById<TextInputEditText>(R.id.sliderLabelEditText)
            ?.setText(midiProjectMapSlider?.label)
        requireView().findViewById<TextInputEditText>(R.id.sliderLabelEditText)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Runs on every keystroke, so the project label always matches the field. If
                    // editMapIndex is null, -1 is passed as the map index.
                    mainActivity?.midiProject?.setMapSliderLabel(mainActivity?.midiProject?.editMapIndex ?: -1, sliderIndex, s.toString())
                }

                override fun afterTextChanged(s: Editable) {
                }
            }.also { labelTextWatcher = it })
    }

    private fun initSliderTypeLayout() {
        val sliderTypeValues = ArrayList<Int>()
        val sliderTypeLabels = ArrayList<String>()
        for (sliderType in midiSliderTypesArray) {
            sliderTypeValues.add(sliderType.id)
            sliderTypeLabels.add(sliderType.label)
        }

        // Clearing the container first stops a new set of buttons from piling up on each resume.
        requireView().findViewById<LinearLayout>(R.id.sliderTypeButtonsLayout).removeAllViews()
        for (sliderType in midiSliderTypesArray) {
            initSliderTypeButton(sliderType.id, sliderType.label, sliderType.labelShort)
        }
        refreshSelectedSliderTypeButton()
    }

    /**
     * Inflates one button per type. The parent is given only to resolve layout parameters;
     * attachToRoot is false and the button is added explicitly.
     */
    private fun initSliderTypeButton(sliderType: Int, label: String, labelShort: String) {
        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (layoutInflater != null) {
            val button = layoutInflater.inflate(
                R.layout.fragment_time_signature_division,
                requireView().findViewById<LinearLayout>(R.id.sliderTypeButtonsLayout),
                false
            ) as Button?
            requireView().findViewById<LinearLayout>(R.id.sliderTypeButtonsLayout)?.addView(button)
            button?.text = labelShort
            button?.let { TooltipCompat.setTooltipText(it, label) }
            // A click only stores the new type in the project. Nothing in this listener refreshes
            // the selection or the visible sections.
            button?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Slider type 2 needs the premium purchase
                    if (sliderType == 2 &&
                        MainActivityInAppUtils.isPremiumEnable(mainActivity) != true) {
                        FragmentsUtils.showPurchaseDialogFragment(mainActivity, getString(R.string.premium_message_rt_and_app))
                    } else {
                        mainActivity?.midiProject?.setMapSlidersSliderType(mapIndex, sliderIndex, sliderType)
                    }
                }
            })
        }
    }

    /**
     * Matches buttons to types by position: the i-th child corresponds to the i-th type because
     * initSliderTypeLayout adds them in list order. When the slider can't be found, TYPE_APP
     * counts as selected.
     */
    private fun refreshSelectedSliderTypeButton() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val selectedSliderType = midiProjectMapSlider?.type ?: MidiProjectMapSlidersSlider.TYPE_APP

        var i = 0
        for (sliderType in midiSliderTypesArray) {
            requireView().findViewById<LinearLayout>(R.id.sliderTypeButtonsLayout)
                ?.getChildAt(i)?.isSelected = (sliderType.id == selectedSliderType)
            i += 1
        }
    }

    /**
     * Rebuilds the behavior spinner and every CC row. A slider with zero CCs gets one default CC
     * added first, so this method can change the project. If the slider is null, the count check
     * fails and no rows are built.
     */
    private fun initSliderCcs() {
        initSliderCcsInputs()

        ccsLayout?.removeAllViews()
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)

        if (midiProjectMapSlider?.ccsCount == 0) {
            midiProjectMapSlider.addCc(0, 7)
        }

        for (i in 0 until (midiProjectMapSlider?.ccsCount ?: 0)) {
            initSliderCc(i)
        }
        refreshSliderCcsVisibility()
    }

    /**
     * Fills the behavior spinner from midiSliderCcBehaviorsArray and selects the position whose id
     * equals the slider's ccsBehavior; a missing behavior is looked up as id 0.
     */
    private fun initSliderCcsInputs() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)

        val midiSliderCcBehaviorValues = ArrayList<Int>()
        val midiSliderCcBehaviorLabels = ArrayList<String>()
        for (sliderCcBehavior in midiSliderCcBehaviorsArray) {
            midiSliderCcBehaviorValues.add(sliderCcBehavior.id)
            midiSliderCcBehaviorLabels.add(sliderCcBehavior.label)
        }

        val arrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, midiSliderCcBehaviorLabels)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.ccBehaviourSpinner)?.adapter = arrayAdapter

        requireView().findViewById<Spinner>(R.id.ccBehaviourSpinner)?.setSelection(
            midiSliderCcBehaviorValues.indexOf(midiProjectMapSlider?.ccsBehavior ?: 0)
        )
        // Spinner reports its selection after layout, so this listener also runs once for the
        // preset position and writes the stored behavior back.
        requireView().findViewById<Spinner>(R.id.ccBehaviourSpinner)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Spinner position maps to a behavior id through the list. For example, position 1
                // stores midiSliderCcBehaviorsArray[1].id.
                mainActivity?.midiProject?.setMapSlidersSliderCcBehavior(mapIndex, sliderIndex, midiSliderCcBehaviorsArray[position].id)
                refreshSliders()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Builds the row for one CC. Its listeners capture ccIndex, so after any removal every row is
     * rebuilt to keep the indices aligned with the slider's list.
     */
    private fun initSliderCc(ccIndex: Int) {
        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val ccs = midiProjectMapSlider?.ccs
        // The channel is stored as a spinner position from 0 to 15, while the spinner shows 1 to
        // 16. A stored 9 appears as "10".
        val selectedChannelIndex = ccs?.get(ccIndex)?.channel ?: 0
        val selectedTypeIndex = ccs?.get(ccIndex)?.type ?: 0

        val ccSlider = layoutInflater.inflate(R.layout.fragment_slider_settings_cc, ccsLayout, false) as ViewGroup
        ccsLayout?.addView(ccSlider)

        val channelSpinner = ccSlider.findViewById<Spinner>(R.id.channelSpinner)

        val mayBeUsedChannels = ArrayList<String>()
        // Sixteen entries, one per MIDI channel, so spinner position n stands for channel n + 1.
        for (channel in 1 .. 16) {
            mayBeUsedChannels.add(channel.toString())
        }
        val channelAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, mayBeUsedChannels)
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        channelSpinner?.adapter = channelAdapter
        channelSpinner?.setSelection(selectedChannelIndex)
        channelSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)?.setCcChannel(ccIndex, position)
                refreshSliders()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        val typeSpinner = ccSlider.findViewById<Spinner>(R.id.typeSpinner)

        val mayBeUsedCcs = ArrayList<String>()
        // Each label joins the index i and its name through separator_decimal_dot_space_string, so
        // spinner position i is CC number i.
        for (i in ccsTypeStrings.indices) {
            mayBeUsedCcs.add(getString(R.string.separator_decimal_dot_space_string, i, ccsTypeStrings[i]))
        }
        val typeAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, mayBeUsedCcs)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeSpinner?.adapter = typeAdapter
        typeSpinner?.setSelection(selectedTypeIndex)
        typeSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)?.setCcType(ccIndex, position)
                refreshSliders()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // removeCc acts on the slider captured when the row was built. If this leaves zero CCs,
        // the following initSliderCcs adds a default one back, which is how the last CC is kept.
        ccSlider.findViewById<ImageButton>(R.id.deleteButton)?.setOnClickListener {
            midiProjectMapSlider?.removeCc(ccIndex)
            initSliderCcs()
            refreshSliders()
        }
    }

    /**
     * The CC section is shown only for TYPE_CONTROL_CHANGE and is removed from layout for every
     * other type.
     */
    private fun refreshSliderCcsVisibility() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val layout = rootView?.findViewById<ViewGroup>(R.id.ccsMainLayout)
        layout?.visibility = if (midiProjectMapSlider?.type == MidiProjectMapSlidersSlider.TYPE_CONTROL_CHANGE) View.VISIBLE else View.GONE
    }

    private fun initSliderApp() {
        refreshSliderAppValue()
        refreshSliderAppVisibility()
    }

    /**
     * Marks the BPM button as selected only when the slider's app type is TYPE_BPM; a missing
     * slider or app leaves it unselected.
     */
    private fun refreshSliderAppValue() {
        val midiProjectMapSliderApp = mainActivity?.midiProject?.editMap
            ?.mapSliders
            ?.getSlider(sliderIndex)
            ?.app

        rootView?.findViewById<Button>(R.id.appBpmButton)?.isSelected = (midiProjectMapSliderApp?.type == MidiProjectMapSlidersSliderApp.TYPE_BPM)
    }

    /**
     * The app section is shown only for TYPE_APP.
     */
    private fun refreshSliderAppVisibility() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val layout = rootView?.findViewById<ViewGroup>(R.id.appsMainLayout)
        layout?.visibility = if (midiProjectMapSlider?.type == MidiProjectMapSlidersSlider.TYPE_APP) View.VISIBLE else View.GONE
    }

    /**
     * Unlike the CCs, no default is added here, so a slider with no pitch bends shows an empty
     * list.
     */
    private fun initSliderPitchBends() {
        pitchBendsLayout?.removeAllViews()
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)

        for (i in 0 until (midiProjectMapSlider?.pitchBendsCount ?: 0)) {
            initSliderPitchBend(i)
        }
        refreshSliderPitchBendsVisibility()
    }

    private fun initSliderPitchBend(pitchBendIndex: Int) {
        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val pitchBends = midiProjectMapSlider?.pitchBends

        // Builds nothing for an index outside the slider's pitchBends list.
        if (pitchBendIndex >= 0 && pitchBendIndex < (pitchBends?.size ?: 0)) {
            // As with the CC rows, the channel is stored as a 0-based spinner position.
            val selectedChannelIndex = pitchBends?.get(pitchBendIndex)?.channel ?: 0

            val pitchBendSlider = layoutInflater.inflate(R.layout.fragment_slider_settings_pitch_bend, pitchBendsLayout, false) as ViewGroup
            pitchBendsLayout?.addView(pitchBendSlider)

            val channelSpinner = pitchBendSlider.findViewById<Spinner>(R.id.channelSpinner)

            val mayBeUsedChannels = ArrayList<String>()
            for (channel in 1 .. 16) {
                mayBeUsedChannels.add(channel.toString())
            }
            val channelAdapter = ArrayAdapter(mainActivity as Context, android.R.layout.simple_spinner_item, mayBeUsedChannels)
            channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            channelSpinner?.adapter = channelAdapter
            channelSpinner?.setSelection(selectedChannelIndex)
            channelSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)?.setPitchBendChannel(pitchBendIndex, position)
                    refreshSliders()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

            pitchBendSlider.findViewById<ImageButton>(R.id.deleteButton)?.setOnClickListener {
                // As with the CCs, the last pitch bend is kept.
                midiProjectMapSlider?.pitchBends?.takeIf { it.size > 1 }?.removeAt(pitchBendIndex)
                // Rebuilding after a removal gives each remaining row its new, shifted index. For
                // example, after entry 0 is removed, the old entry 1 becomes row 0.
                initSliderPitchBends()
                refreshSliders()
            }
        }
    }

    /**
     * The pitch-bend section is shown only for TYPE_PITCH_BEND.
     */
    private fun refreshSliderPitchBendsVisibility() {
        val midiProjectMapSlider = mainActivity?.midiProject?.editMap?.mapSliders?.getSlider(sliderIndex)
        val layout = rootView?.findViewById<ViewGroup>(R.id.pitchBendsMainLayout)
        layout?.visibility = if (midiProjectMapSlider?.type == MidiProjectMapSlidersSlider.TYPE_PITCH_BEND) View.VISIBLE else View.GONE
    }

    /**
     * Re-reads the slider's type and updates the selected type button and all three type-specific
     * sections. It leaves the CC and pitch-bend rows unchanged.
     */
    fun onChangeMapSlidersSliderType() {
        refreshSelectedSliderTypeButton()
        refreshSliderCcsVisibility()
        refreshSliderAppVisibility()
        refreshSliderPitchBendsVisibility()
    }

    /**
     * Each item of the typed array refers to a string array laid out as id, label, short label.
     * Missing items default to 0 or "", items whose resource id is 0 are skipped, and a first item
     * that is not an integer makes toInt throw NumberFormatException.
     */
    private fun getSliderTypes(): ArrayList<SliderType> {
        val midiSliderTypesArray = resources.obtainTypedArray(R.array.midiSliderTypesArray)
        val midiSliderTypesArrayLength = midiSliderTypesArray.length()
        val midiSliderTypes = ArrayList<SliderType>()
        for (i in 0 until midiSliderTypesArrayLength) {
            val midiSliderTypeArrayId = midiSliderTypesArray.getResourceId(i, 0)
            if (midiSliderTypeArrayId > 0) {
                val midiSliderTypeArray = resources.getStringArray(midiSliderTypeArrayId)
                midiSliderTypes.add(SliderType(
                    id = if (midiSliderTypeArray.isNotEmpty()) midiSliderTypeArray[0].toInt() else 0,
                    label = if (midiSliderTypeArray.size > 1) midiSliderTypeArray[1] else "",
                    labelShort = if (midiSliderTypeArray.size > 2) midiSliderTypeArray[2] else ""))
            }
        }
        // The TypedArray is recycled only after every item has been read, since it must not be
        // used afterwards.
        midiSliderTypesArray.recycle()
        return midiSliderTypes
    }

    /**
     * Reads the same layout as getSliderTypes but without a short label: each referenced string
     * array holds an id and a label, with the same defaults and skipping rules.
     */
    private fun getSliderCcBehaviors(): ArrayList<SliderCcBehavior> {
        val midiSliderCcBehaviorsArray = resources.obtainTypedArray(R.array.midiSliderCcBehaviorsArray)
        val midiSliderCcBehaviorsArrayLength = midiSliderCcBehaviorsArray.length()
        val midiSliderCcBehaviors = ArrayList<SliderCcBehavior>()
        for (i in 0 until midiSliderCcBehaviorsArrayLength) {
            val midiSliderCcBehaviorArrayId = midiSliderCcBehaviorsArray.getResourceId(i, 0)
            if (midiSliderCcBehaviorArrayId > 0) {
                val midiSliderCcBehaviorArray = resources.getStringArray(midiSliderCcBehaviorArrayId)
                midiSliderCcBehaviors.add(SliderCcBehavior(
                    id = if (midiSliderCcBehaviorArray.isNotEmpty()) midiSliderCcBehaviorArray[0].toInt() else 0,
                    label = if (midiSliderCcBehaviorArray.size > 1) midiSliderCcBehaviorArray[1] else ""))
            }
        }
        // Recycled only once the loop has finished reading all items.
        midiSliderCcBehaviorsArray.recycle()
        return midiSliderCcBehaviors
    }

    private fun refreshSliders() {
    }

    private fun refreshTestSlider(drumPadsMapIndex: Int, sliderIndex: Int) {
    }
}
