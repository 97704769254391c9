/*
 * Shows and edits the time signature of the project's sequence being edited: numerator,
 * denominator, number of bars and division. Each setting has a decrease/increase button pair. A
 * click reads the current value from the edit sequence, moves it one step within a fixed range,
 * writes it back through the project's setter keyed by editSequenceIndex, and refreshes the
 * matching text view. Division also gets a row of preset buttons built from a resource int array,
 * and the button matching the current division is marked selected. The host activity is cast to
 * MainActivity once, and all project access goes through it with safe calls.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

class TimeSignatureFragment : Fragment() {

    /**
     * Set in onCreate. Every read and write of the project goes through this with safe calls, so
     * if it is null the buttons do nothing.
     */
    private var mActivity: MainActivity? = null

    private var rootView: ViewGroup? = null

    /**
     * Filled once from R.array.divisions_array in onCreate. Its order sets both the order of the
     * preset buttons and the index that refreshDivisionValues uses to pick the selected one.
     */
    private val divisionArrayList: ArrayList<Int> = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null host stays null here. A non-null host of another type makes this cast throw.
        mActivity = activity as MainActivity?

        resources.getIntArray(R.array.divisions_array).forEach { item ->
            divisionArrayList.add(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = View.inflate(activity, R.layout.fragment_time_signature, null) as ViewGroup
        return rootView
    }

    /**
     * The init calls use requireView(), so they depend on onCreateView having run. Each resume
     * sets the listeners again, which replaces the previous ones, and rebuilds the division
     * buttons, so the screen follows whatever the edit sequence holds now.
     */
    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.time_signature))

        initTimeSignatureNumeratorInputs()
        initTimeSignatureDenominatorInputs()
        initNumberOfBarInputs()
        initDivisionInputs()
    }

    /**
     * Steps the numerator by one within 0..10. For example, 4 becomes 3 on decrease and 5 on
     * increase. At a bound the same value is written again.
     */
    private fun initTimeSignatureNumeratorInputs() {
        requireView().findViewById<ImageButton?>(R.id.decreaseNumeratorImageButton)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Falls back to 0 when there is no project or edit sequence. An increase in that
                // case writes 1.
                var sequenceNumerator = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getNumerator() } ?: 0
                if (sequenceNumerator > 0) {
                    sequenceNumerator--
                }

                // The new value is stored through the project rather than the sequence object,
                // using the index re-read from the activity's project.
                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceNumerator(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceNumerator)
                    }
                }

                refreshTimeSignatureNumeratorValues()
            }
        })

        requireView().findViewById<ImageButton?>(R.id.increaseNumeratorImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceNumerator = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getNumerator() } ?: 0
                // The upper bound is 10, so at 10 a click rewrites 10 and the display does not
                // change.
                if (sequenceNumerator < 10) {
                    sequenceNumerator++
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceNumerator(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceNumerator)
                    }
                }

                refreshTimeSignatureNumeratorValues()
            }
        })

        refreshTimeSignatureNumeratorValues()
    }

    /**
     * Reads back from the project after the write, so the text shows the stored value rather than
     * the local one.
     */
    private fun refreshTimeSignatureNumeratorValues() {
        requireView().findViewById<TextView?>(R.id.numeratorTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getNumerator().toString()
    }

    /**
     * Same pattern as the numerator: a plain step of one within 0..10. For example, 4 becomes 5,
     * not 8.
     */
    private fun initTimeSignatureDenominatorInputs() {
        requireView().findViewById<ImageButton?>(R.id.decreaseDenominatorImageButton)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceDenominator = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getDenominator() } ?: 0
                if (sequenceDenominator > 0) {
                    sequenceDenominator--
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceDenominator(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceDenominator)
                    }
                }

                refreshTimeSignatureDenominatorValues()
            }
        })

        requireView().findViewById<ImageButton?>(R.id.increaseDenominatorImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceDenominator = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getDenominator() } ?: 0
                if (sequenceDenominator < 10) {
                    sequenceDenominator++
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceDenominator(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceDenominator)
                    }
                }

                refreshTimeSignatureDenominatorValues()
            }
        })

        refreshTimeSignatureDenominatorValues()
    }

    private fun refreshTimeSignatureDenominatorValues() {
        requireView().findViewById<TextView?>(R.id.denominatorTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getDenominator().toString()
    }

    /**
     * Number of bars uses the range 0..16. The text is set up front, then set again by
     * refreshNumberOfBarValues at the end.
     */
    private fun initNumberOfBarInputs() {
        requireView().findViewById<TextView?>(R.id.numberOfBarTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getNumberOfBars()?.toString()

        requireView().findViewById<ImageButton?>(R.id.decreaseNumberOfBarImageButton)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceNumberOfBars = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getNumberOfBars() } ?: 0
                if (sequenceNumberOfBars > 0) {
                    sequenceNumberOfBars--
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceNumberOfBars(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceNumberOfBars)
                    }
                }

                refreshNumberOfBarValues()
            }
        })

        requireView().findViewById<ImageButton?>(R.id.increaseNumberOfBarImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceNumberOfBars = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getNumberOfBars() } ?: 0
                // The bound is 16 here, not 10. So 15 becomes 16, and 16 stays 16.
                if (sequenceNumberOfBars < 16) {
                    sequenceNumberOfBars++
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceNumberOfBars(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceNumberOfBars)
                    }
                }

                refreshNumberOfBarValues()
            }
        })

        refreshNumberOfBarValues()
    }

    private fun refreshNumberOfBarValues() {
        requireView().findViewById<TextView?>(R.id.numberOfBarTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getNumberOfBars().toString()
    }

    /**
     * Division can change in two ways: the +/- buttons step it by one within 0..10, and the preset
     * row sets it to an exact value from divisionArrayList.
     */
    private fun initDivisionInputs() {
        Log.e("Volcano", "Volcano TimeSignatureFragment::initDivisionInputs()")

        requireView().findViewById<TextView?>(R.id.divisionTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getDivision()?.toString()

        requireView().findViewById<ImageButton?>(R.id.decreaseDivisionImageButton)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceDivision = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getDivision() } ?: 0
                if (sequenceDivision > 0) {
                    sequenceDivision--
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceDivision(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceDivision)
                    }
                }

                refreshDivisionValues()
            }
        })

        requireView().findViewById<ImageButton?>(R.id.increaseDivisionImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var sequenceDivision = mActivity?.midiProject?.getEditSequence()?.let { editSequence -> editSequence.getDivision() } ?: 0
                if (sequenceDivision < 10) {
                    sequenceDivision++
                }

                mActivity?.let { mActivity ->
                    mActivity.midiProject?.let { midiProject ->
                        midiProject.setSequenceDivision(mActivity?.midiProject?.editSequenceIndex ?: -1, sequenceDivision)
                    }
                }

                refreshDivisionValues()
            }
        })

        // Clearing the row first keeps repeated resumes from stacking duplicate buttons. This
        // lookup is non-null, so the layout must contain this id.
        requireView().findViewById<LinearLayout>(R.id.divisionButtonsLayout).removeAllViews()

        // Buttons are added in array order, so child i of the row stands for divisionArrayList[i].
        // refreshDivisionValues depends on that match.
        divisionArrayList.forEach { divisionValue ->
            initDivisionButton(divisionValue)
        }

        // Runs after the buttons exist so that the selection state can be applied to them.
        refreshDivisionValues()
    }

    /**
     * Inflates one button from its own layout. The row is passed as parent only for layout params
     * (attachToRoot false), and the button is then added to the row explicitly. The click listener
     * captures value for that button.
     */
    private fun initDivisionButton(value : Int) {
        Log.e("Volcano", "Volcano TimeSignatureFragment::initDivisionInputs() value: $value")

        val buttonInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        buttonInflater?.let {
            val button = it.inflate(R.layout.fragment_time_signature_division, requireView().findViewById<LinearLayout?>(R.id.divisionButtonsLayout), false) as Button?

            requireView().findViewById<LinearLayout?>(R.id.divisionButtonsLayout)?.addView(button)

            button?.text = value.toString()
            button?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    Log.e("Volcano", "Volcano TimeSignatureFragment::initDivisionButton() value: $value")

                    // Sets the division to exactly this button's value, not one step from the
                    // current one.
                    mActivity?.let { mActivity ->
                        mActivity.midiProject?.let { midiProject ->
                            midiProject.setSequenceDivision(mActivity?.midiProject?.editSequenceIndex ?: -1, value)
                        }
                    }
                }
            })

        }

    }

    /**
     * Updates the division text and marks which preset button matches the current division. For
     * example, if the current division equals the third array entry, child 2 is selected and every
     * other child is cleared.
     */
    private fun refreshDivisionValues() {
        requireView().findViewById<TextView?>(R.id.divisionTextView)?.text = mActivity?.midiProject?.getEditSequence()?.getDivision().toString()

        // indexOf gives -1 when the division is not in the array or there is no edit sequence.
        // Since no child index is -1, no button is selected in that case.
        val indexSelected = divisionArrayList.indexOf(mActivity?.midiProject?.getEditSequence()?.getDivision())

        // The count comes from the row's current children, so this loop visits exactly the buttons
        // that initDivisionButton added.
        for (i in 0 until (requireView().findViewById<LinearLayout?>(R.id.divisionButtonsLayout)?.childCount ?: 0)) {
            val linearLayout = requireView().findViewById<LinearLayout?>(R.id.divisionButtonsLayout)
            val divisionButton = linearLayout?.getChildAt(i)
            divisionButton?.isSelected = (i == indexSelected) // changerBackground
        }
    }

    /**
     * Refreshes the division display only when the changed sequence is the one being edited.
     * Changes to other sequences are ignored. This uses requireView(), so calling it while the
     * fragment has no view throws.
     */
    fun onChangeSequenceDivision(sequenceIndex: Int) {
        mActivity?.let { mActivity ->
            mActivity.midiProject?.let { midiProject ->
                if (sequenceIndex == midiProject?.editSequenceIndex ?: -1) {
                    refreshDivisionValues()
                }
            }
        }
    }

    companion object {
        const val TAG: String = "time_signature_fragment"

        /**
         * Takes no arguments. Everything the fragment shows is read from the host activity's
         * project.
         */
        fun newInstance(): TimeSignatureFragment {
            return TimeSignatureFragment()
        }
    }
}
