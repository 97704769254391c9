/*
 * Shows and edits the settings of one XY pad in a MIDI project map: a row of pad type buttons, and
 * for each axis a label field plus a list of CC rows with channel, type and value. The map index,
 * row and column come from the arguments bundle that newInstance builds and onCreate reads. Each
 * edit is written straight into the project through mainActivity.midiProject, and onResume
 * rebuilds all views from that model. Views are found by position: child n of axesLayout belongs
 * to axis n, and row m of its ccsLayout belongs to CC m, so containers are cleared and refilled in
 * model order.
 */
package net.raltenix.midi_controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectMapXyPadsPad

class XyPadSettingsFragment : Fragment() {

    /**
     * These stay at 1 only when no arguments bundle is set; with a bundle, a missing key reads as
     * 0 from getInt.
     */
    private var mapIndex: Int = 1
    private var row: Int = 1
    private var column: Int = 1

    private var mainActivity: MainActivity? = null
    private var rootView: ViewGroup? = null
    private var menu: Menu? = null

    // CC type names for the type dropdowns
    private var ccsTypeStrings: Array<String> = arrayOf()

    /**
     * Pad type buttons in display order; entry i matches child i of padTypeButtonsLayout, which
     * refreshSelectedPadTypeButton relies on.
     */
    private var midiXyPadTypesArray: ArrayList<SpinnerArrayEntry> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mapIndex = it.getInt(ARG_MAP_INDEX)
            row = it.getInt(ARG_ROW)
            column = it.getInt(ARG_COLUMN)
        }
        // Null when detached; the cast throws if the host activity is of another type.
        mainActivity = activity as MainActivity?

        ccsTypeStrings = resources.getStringArray(R.array.gm_controller_array)
        midiXyPadTypesArray = getResourcesSpinnerArray(R.array.midiXyPadTypesArray)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        // Inflated without a parent; the container given by the fragment framework attaches it.
        rootView = View.inflate(activity, R.layout.fragment_xy_pad_settings, null) as ViewGroup
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Row and column are zero-based in the model but shown one-based, so row 0, column 2 is
        // titled with 1 and 3.
        MainActivityToolbarUtils.setTitleWithProjectName(
            mainActivity, getString(R.string.xy_pad__short_with_row_and_col, row + 1, column + 1))
        // Both builders clear their containers first, so each resume rebuilds from the project
        // instead of stacking duplicate rows.
        initPadTypeLayout()
        initAxesLayouts()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_xy_pad_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }



    // Pads type
    private fun initPadTypeLayout() {
        // Cleared before adding so that child index i again matches entry i.
        requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout).removeAllViews()

        for (midiXyPadTypeArrayEntry in midiXyPadTypesArray) {
            initPadTypeButton(
                midiXyPadTypeArrayEntry.id,
                midiXyPadTypeArrayEntry.label,
                midiXyPadTypeArrayEntry.labelShort
            )
        }

        refreshSelectedPadTypeButton()
    }

    private fun initPadTypeButton(type: Int, padTypeStr: String?, padTypeShortStr: String?) {
        // With no activity the inflater is null and no button is added.
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater != null) {
            @SuppressLint("InflateParams")
            val button: Button = inflater.inflate(R.layout.fragment_time_signature_division,
                requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout), false) as Button?
                ?: return
            val buttonsLayout: LinearLayout? = requireView().findViewById(R.id.padTypeButtonsLayout)
            buttonsLayout?.addView(button)
            button.text = padTypeShortStr
            TooltipCompat.setTooltipText(button, padTypeStr)

            // The click only writes the new type to the project; the highlight and the CC section
            // are updated by onChangeMapPadType, not here.
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val mainActivity = mainActivity ?: return
                    mainActivity.midiProject?.setMapXyPadType(mapIndex, row, column, type)
                }
            })
        }
    }

    private fun refreshSelectedPadTypeButton() {
        // Falls back to TYPE_CONTROL_CHANGE when there is no map or pad, so the control change
        // button, if listed, is highlighted.
        val map = mainActivity?.midiProject?.editMap
        var type = MidiProjectMapXyPadsPad.TYPE_CONTROL_CHANGE
        map?.getXyPad(row, column)?.let {
            type = it.type
        }

        var i = 0
        for (midiXyPadTypeArrayEntry in midiXyPadTypesArray) {
            // getChildAt returns null when fewer buttons were added than there are entries, and
            // the safe call skips those.
            val button = requireView().findViewById<LinearLayout>(R.id.padTypeButtonsLayout)
                .getChildAt(i)
            button?.isSelected = midiXyPadTypeArrayEntry.id == type
            i++
        }
    }

    

    // Axes
    private fun initAxesLayouts() {
        requireView().findViewById<LinearLayout>(R.id.axesLayout).removeAllViews()

        // One layout per axis, added in axis order so axis n sits at child n; with no map or pad
        // nothing is added.
        mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)?.getAxes()?.forEachIndexed { axisPosition, _ ->
            initAxisLayouts(axisPosition)
        }

        refreshCcsLayoutVisibility()
    }

    private fun initAxisLayouts(axisPosition: Int) {
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val axis = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)?.getAxes()?.get(axisPosition)

        @SuppressLint("InflateParams")
        val axisLayout: ViewGroup = inflater.inflate(R.layout.fragment_xy_pad_settings_axis,
            requireView().findViewById<LinearLayout>(R.id.axesLayout), false) as ViewGroup

        val label: TextInputLayout? = axisLayout.findViewById(R.id.axisTextInputLayout)
        // Axis 0 keeps the hint from the layout; only axis 1 switches to the Y axis name.
        if (axisPosition == 1) label?.hint = getString(R.string.y_axis_name)
        val labelEditText: EditText? = axisLayout.findViewById(R.id.axisEditText)
        // Filled before the watcher is attached, so loading the label does not write it back to
        // the project.
        labelEditText?.setText(axis?.label)
        labelEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Writes on every keystroke, keyed by the axis position captured when this layout
                // was built.
                mainActivity?.midiProject?.setMapXyPadAxisLabel(mapIndex, row, column, axisPosition, s.toString())
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        //----- Buttons
        axisLayout.findViewById<ImageButton>(R.id.addCcButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Appends a CC with these fixed arguments, then rebuilds this axis's CC rows so
                // the new one appears as the last row.
                axis?.addCc(0,7, 127)
                initAxisCcs(axisPosition)
            }
        })

        // Must be attached before initAxisCcs, which finds this layout through
        // getChildAt(axisPosition).
        requireView().findViewById<LinearLayout>(R.id.axesLayout).addView(axisLayout)
        initAxisCcs(axisPosition)
    }

    private fun initAxisCcs(axisPosition: Int) {
        Log.d("Volcano", "Volcano XyPadSettingsFragment::initAxisCcs() row: $row, column: $column")

        //----- Remove CC layouts
        val axisLayout = requireView().findViewById<LinearLayout>(R.id.axesLayout).getChildAt(axisPosition) as ViewGroup?
        axisLayout?.findViewById<ViewGroup>(R.id.ccsLayout)?.removeAllViews()

        //----- Init cc layouts
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        val axis = pad?.getAxis(axisPosition)
        // Rows are re-added in CC order after clearing, so row m is CC m again after an add or a
        // delete; a missing axis gives zero rows.
        for (i in 0 until (axis?.getCcsCount() ?: 0)) {
            initAxisCc(axisPosition, i)
        }
    }

    private fun initAxisCc(axisPosition: Int, ccNumber: Int) {
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val axisLayout = requireView().findViewById<LinearLayout>(R.id.axesLayout).getChildAt(axisPosition) as ViewGroup?
        val ccLayout: ViewGroup? = axisLayout?.findViewById(R.id.ccsLayout)

        //----- Find entry to get values
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        val axis = pad?.getAxis(axisPosition)
        val ccs = axis?.getCcs()
        // An index outside the list gives null, and the channel falls back to 0.
        val cc = if (ccNumber in 0 until (ccs?.count() ?: 0))
            ccs?.get(ccNumber) else null

        val ccChannel = cc?.channel ?: 0

        @SuppressLint("InflateParams")
        val entryLayout: ViewGroup = inflater.inflate(R.layout.fragment_xy_pad_settings_cc,
            ccLayout, false) as ViewGroup
        // Added before the helpers below run, since they find this row with getChildAt(ccNumber).
        ccLayout?.addView(entryLayout)

        //--- Set CC channel
        val channelSpinner: Spinner? = entryLayout.findViewById(R.id.channelSpinner)
        // Labels 1 to 16 stand for stored channels 0 to 15: channel 0 selects "1", and picking
        // "16" stores 15.
        val spinnerArray = ArrayList<String>()
        for (i in 1..16) {
            spinnerArray.add(i.toString())
        }
        val spinerAdapter = ArrayAdapter(
            mainActivity as Context,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        spinerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        channelSpinner?.adapter = spinerAdapter
        channelSpinner?.setSelection(ccChannel)
        // Attached after setSelection; a spinner can still report its initial selection once laid
        // out, which stores the same index again.
        channelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                axis?.setCcChannel(ccNumber, pos)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }

        //----- Hide value title
        entryLayout.findViewById<View>(R.id.valueTitleTextView)?.visibility =
            if (ccNumber == 0) View.VISIBLE else View.GONE

        //----- Buttons
        // Decrease value
        val decreaseValueButton: ImageButton? = entryLayout.findViewById(R.id.decreaseValueButton)
        // Increase value
        val increaseValueButton: ImageButton? = entryLayout.findViewById(R.id.increaseValueButton)

        // All three look up this row by index, so it must already be in ccsLayout.
        initAxisCcDeleteButton(axisPosition, ccNumber)
        initAxisCcTypeSpinner(axisPosition, ccNumber)
        refreshAxisCc(axisPosition, ccNumber)
    }

    private fun initAxisCcTypeSpinner(axisPosition: Int, ccNumber: Int) {
        //----- Find entry to get values
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        val axis = pad?.getAxis(axisPosition)
        val ccs = axis?.getCcs()
        val cc = if (ccNumber in 0 until (ccs?.count() ?: 0))
            ccs?.get(ccNumber) else null
        // Falls back to type 0 when the index has no CC.
        val ccType = cc?.type ?: 0

        val parentLayout: ViewGroup? = requireView().findViewById<LinearLayout>(R.id.axesLayout)
        val axisLayout = parentLayout?.getChildAt(axisPosition) as ViewGroup?
        val ccLayout: ViewGroup? = axisLayout?.findViewById<ViewGroup>(R.id.ccsLayout)?.getChildAt(ccNumber) as ViewGroup?
        val typeSpinner: Spinner? = ccLayout?.findViewById(R.id.typeSpinner)

        val spinnerArray = ArrayList<String>()
        // Position i in the list is type index i, so setSelection(ccType) and setCcType share one
        // numbering.
        for (i in ccsTypeStrings.indices) {
            spinnerArray.add(getString(R.string.separator_decimal_dot_space_string,
                i,
                ccsTypeStrings[i]
            ))
        }
        val spinerAdapter = ArrayAdapter(
            mainActivity as Context,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        spinerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeSpinner?.adapter = spinerAdapter
        typeSpinner?.setSelection(ccType)
        typeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                axis?.setCcType(ccNumber, pos)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    private fun initAxisCcDeleteButton(axisPosition: Int, ccNumber: Int) {
        //----- Find entry to get values
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        val axis = pad?.getAxis(axisPosition)

        //----- Set layout
        val parentLayout: ViewGroup? = requireView().findViewById<LinearLayout>(R.id.axesLayout)
        val axisLayout = parentLayout?.getChildAt(axisPosition) as ViewGroup?
        val ccLayout: ViewGroup? = axisLayout?.findViewById<ViewGroup>(R.id.ccsLayout)?.getChildAt(ccNumber) as ViewGroup?
        val deleteButton: ImageButton? = ccLayout?.findViewById(R.id.deleteButton)

        //----- Set clicks
        deleteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Removing shifts later CCs down by one while each row's listeners keep their old
                // index; rebuilding re-binds them, so after deleting CC 1 of 3 the old CC 2 is
                // shown and edited as index 1.
                axis?.removeCc(ccNumber)
                initAxisCcs(axisPosition)
            }
        })
    }

    private fun refreshAxisCc(axisPosition: Int, ccNumber: Int) {
        //----- Find entry to get values
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        val axis = pad?.getAxis(axisPosition)
        val ccs = axis?.getCcs()

        //----- Set layout
        val parentLayout: ViewGroup? = requireView().findViewById<LinearLayout>(R.id.axesLayout)
        val axisLayout = parentLayout?.getChildAt(axisPosition) as ViewGroup?
        val ccLayout: ViewGroup? = axisLayout?.findViewById<ViewGroup>(R.id.ccsLayout)?.getChildAt(ccNumber) as ViewGroup?

        //----- Set value
        val valueTextView: TextView? = ccLayout?.findViewById(R.id.valueTextView)
        // Writes only when the index is in range and the row has a value view; otherwise the
        // layout's own text stays.
        if (ccNumber in 0 until (ccs?.count() ?: 0) && valueTextView != null) {
            valueTextView.text = ccs?.get(ccNumber)?.value.toString()
        }
    }

    private fun refreshCcsLayoutVisibility() {
        val pad = mainActivity?.midiProject?.getMap(mapIndex)?.getXyPad(row, column)
        // The CC section is shown only for a pad that exists and has type TYPE_CONTROL_CHANGE; a
        // missing pad hides it.
        rootView?.findViewById<ViewGroup?>(R.id.ccsMainLayout)?.visibility =
            if (pad != null && pad.type == MidiProjectMapXyPadsPad.TYPE_CONTROL_CHANGE) View.VISIBLE else View.GONE
    }

    private fun refreshPads() {
        val mainActivity = mainActivity ?: return

        val padsFragment: PadsFragment? =
            mainActivity.supportFragmentManager.findFragmentByTag(PadsFragment.TAG) as PadsFragment?
    }

    /**
     * Refreshes only the type highlight and the CC section; axis rows are not rebuilt here.
     */
    fun onChangeMapPadType() {
        Log.d("Volcano", "Volcano XyPadSettingsFragment.onChangeMapPadType()")

        refreshSelectedPadTypeButton()
        refreshCcsLayoutVisibility()
    }

    // getResourcesSpinnerArray()
    private fun getResourcesSpinnerArray(resId: Int): ArrayList<SpinnerArrayEntry> {
        // The resource is an array of references to string arrays, one per pad type.
        val stringArrays: TypedArray = resources.obtainTypedArray(resId)
        val n: Int = stringArrays.length()
        val spinnerArray = ArrayList<SpinnerArrayEntry>()

        for (i in 0 until n) {
            val resId = stringArrays.getResourceId(i, 0)
            // A zero id means the item is not a resource reference, so it is skipped and yields no
            // entry.
            if (resId > 0) {
                val stringArray = resources.getStringArray(resId)

                // Inner layout is id, label, short label; missing parts fall back to 0 or empty,
                // so ["3", "Name"] gives id 3, label "Name" and an empty short label. A
                // non-numeric id makes toInt throw.
                val entryId: Int = if (stringArray.isNotEmpty()) stringArray[0].toInt() else 0
                val label = if (stringArray.size > 1) stringArray[1] else ""
                val labelShort = if (stringArray.size > 2) stringArray[2] else ""

                spinnerArray.add(SpinnerArrayEntry(entryId, label, labelShort))
            }
        }

        // Recycle the typed array
        stringArrays.recycle()
        // The typed array is recycled above and must not be read after this point; only the built
        // list escapes.
        return spinnerArray
    }

    /**
     * One pad type: the id compared with the pad's type, the full label used as tooltip, and the
     * short label shown on the button.
     */
    class SpinnerArrayEntry(val id: Int, val label: String, val labelShort: String)

    companion object {
        const val TAG: String = "xy_pad_settings_fragment"
        const val ARG_MAP_INDEX: String = "mapIndex"
        const val ARG_ROW: String = "row"
        const val ARG_COLUMN: String = "column"

        /**
         * Puts the coordinates in the arguments bundle so onCreate can read them, also when the
         * framework recreates the fragment.
         */
        fun newInstance(mapIndex: Int, row: Int, column: Int): XyPadSettingsFragment {
            val fragment = XyPadSettingsFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_MAP_INDEX, mapIndex)
            bundle.putInt(ARG_ROW, row)
            bundle.putInt(ARG_COLUMN, column)
            fragment.arguments = bundle
            return fragment
        }
    }
}
