/*
 * Shows a dialog of buttons for picking a sequence division from the values in the divisions_array
 * resource. onCreate reads the sequence index from the arguments and copies the resource values
 * into lists. onCreateDialog inflates the layout, and loadDivision builds one button per value
 * across two rows and then marks the current division. Tapping a value sends it with the sequence
 * index to the project's setSequenceDivision and dismisses the dialog. onResume wires the close
 * button.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatDialogFragment

class SequenceDivisionDialogFragment: AppCompatDialogFragment() {

    private var rootView: View? = null
    /**
     * Stays -1 when there are no arguments and is passed unchanged to setSequenceDivision.
     */
    private var sequenceIndex: Int = -1
    private var mainActivity: MainActivity? = null
    private var divisionValues = arrayListOf<Int>()
    private var divisionStrings = arrayListOf<String>()
    /**
     * Filled in divisionValues order, so an index into divisionValues finds the matching button
     * here.
     */
    private var buttonsLayouts = arrayListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt yields 0 if the Bundle lacks the key.
        sequenceIndex = if(arguments != null) arguments!!.getInt(ARG_SEQUENCE_INDEX) else -1
        mainActivity = activity as MainActivity?
        divisionValues = ArrayList<Int>()
        divisionStrings = ArrayList<String>()
        // The order of the resource array sets the order in which buttons are added within each
        // row.
        val divisionsArray = resources.getIntArray(R.array.divisions_array)
        for(division in divisionsArray) {
            divisionValues.add(division)
            divisionStrings.add("" + division.toString())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val dialogView = View.inflate(activity, R.layout.dialog_fragment_sequence_division, null)
        rootView = dialogView
        builder.setView(dialogView)
        val dialog = builder.create()
        // Needs rootView, just assigned, and mainActivity from onCreate for the inflater; if the
        // inflater is null, no buttons are built.
        loadDivision()
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and sets the same dismiss listener again.
        initInputs()
    }

    private fun initInputs() {
        val divisionCloseButton = if (rootView != null) rootView!!.findViewById<View>(R.id.divisionCloseButton) else null
        divisionCloseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    private fun loadDivision() {
        buttonsLayouts = ArrayList()
        // If a row view is missing, its buttons are still created and tracked but never added to
        // the layout.
        val divisionsThirdLayout = if(rootView != null) rootView!!.findViewById<ViewGroup>(R.id.divisionsThirdLayout) else null
        val divisionsFourthLayout = if(rootView != null) rootView!!.findViewById<ViewGroup>(R.id.divisionsFourthLayout) else null
        val vi = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        vi?.let {
            for (value in divisionValues) {
                var b: Button?
                // Divisions that are multiples of 3 go to the third row, the others to the fourth
                if(value % 3 == 0) {
                    // For example, 12 % 3 == 0 puts 12 on the third row, while 8 % 3 == 2 puts 8
                    // on the fourth.
                    b = vi.inflate(R.layout.dialog_fragment_sequence_division_button, divisionsThirdLayout,
                            false) as Button
                    divisionsThirdLayout?.addView(b)
                } else {
                    b = vi.inflate(R.layout.dialog_fragment_sequence_division_button, divisionsFourthLayout,
                            false) as Button
                    divisionsFourthLayout?.addView(b)
                }
                // Appended whichever row the button joined, which keeps the index match with
                // divisionValues.
                buttonsLayouts.add(b)
                b.text = "" + value.toString()
                b.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity?.let {
                            it.midiProject?.setSequenceDivision(sequenceIndex, value)
                        }
                        dismiss()
                    }
                })
            }
        }
        refreshSelectedDivision()
    }

    private fun refreshSelectedDivision() {
        // Stays 0 without an edit sequence, so nothing is highlighted unless the array contains 0.
        var division = 0
        if(mainActivity != null && mainActivity?.midiProject != null && mainActivity?.midiProject?.editSequence != null) {
            division = mainActivity?.midiProject?.editSequence?.division!!
        }
        // indexOf returns the first match for a duplicate value and -1 for a value that is absent.
        var selection = divisionValues.indexOf(division)
        for (i in 0 until buttonsLayouts.size) {
            // Clears every button first so that at most one shows as pressed.
            buttonsLayouts[i].isPressed = false
        }
        // The bounds check covers -1 and the case where no buttons were built.
        if (selection >= 0 && selection < buttonsLayouts.size) {
            buttonsLayouts[selection].isPressed = true
        }
    }

    companion object {
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        const val TAG = "quantize_dialog_fragment"

        fun newInstance(sequenceIndex: Int) =
                SequenceDivisionDialogFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
                    }
                }
    }
}
