/*
 * Lets the user view and change the current project's bpm in four ways: minus and plus buttons,
 * press-and-hold repeats on those buttons, a tap button that feeds a TempoTap, and a seek bar.
 * Every input writes to the bpm of MainActivity's midiProject and does nothing when the activity
 * or project is null. The refreshBpmViews overloads push a bpm value into the text view, the tap
 * button's content description and the seek bar. The seek bar uses a counter so that a refresh
 * caused by the user dragging does not move the bar under the finger.
 */
package net.raltenix.midi_controller

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import net.raltenix.androitempotap.TempoTap
import net.raltenix.androitempotap.TempoTapInterface
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

/**
 * Main bpm project fragment. Contains tapBpm etc.
 */
class ProjectBpmFragment : Fragment() {

    /**
     * Set in onCreate; every bpm read and write goes through its midiProject.
     */
    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var tempoTap: TempoTap? = null
    /**
     * Hold-to-repeat flags. A long click sets one, ACTION_UP or ACTION_CANCEL clears it, and
     * RptUpdater keeps rescheduling itself only while one is true. Increment is checked first.
     */
    private var mAutoIncrement = false
    private var mAutoDecrement = false
    /**
     * Runs the RptUpdater chain, and every repeat is posted on it.
     */
    private val repeatUpdateHandler = Handler()
    /**
     * Counts user seek bar changes not yet matched by a refreshBpmSeekBar call. For example, two
     * drag steps raise it to 2. The next refresh lowers it to 1 and leaves the bar alone. The one
     * after lowers it to 0 and sets the progress.
     */
    var seekBarUserActionCount = 0

    //region INITIALIZE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
        tempoTap = TempoTap()
        // Readings below 10 are dropped, so the project bpm keeps its last value.
        tempoTap?.setOnBpmListener(object : TempoTapInterface.TempoTapInterfaceBpmListener {
            override fun onBpm(bpm: Float) {
                if (bpm >= 10) {
                    mActivity?.midiProject?.bpm = bpm
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_project_bpm, container, false)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.bpm))

        // Called on every resume, so the listeners are reattached and the views show the project's
        // current bpm each time the fragment returns.
        initInputs()
    }

    /**
     * Initializes main inputs:
     * - bpmButtons - minus and plus
     * ...
     */
    private fun initInputs() {
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnClickListener {
            decrementBpm()
        }
        // Returning true consumes the long press, so the click listener does not also step the bpm
        // when the finger lifts.
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            true
        }
        // Returns false so the button still gets the event and its click and long-click handling
        // keep working. This listener only stops the repeat.
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoDecrement) {
                    mAutoDecrement = false
                }
            }
            false
        }
        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnClickListener {
            incrementBpm()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            true
        }
        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoIncrement) {
                    mAutoIncrement = false
                }
            }
            false
        }

        // Each tap goes to tempoTap, which reports any computed bpm to the listener set up in
        // onCreate.
        requireView().findViewById<Button>(R.id.tapButton).setOnClickListener {
            tempoTap?.tap()
        }

        requireView().findViewById<AppCompatSeekBar>(R.id.projectBpmSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags write the bpm and raise the counter. Programmatic progress
                // changes from refreshBpmSeekBar are ignored here, so they cannot loop back into
                // the project.
                if (fromUser) {
                    // Counts user changes so that refreshBpmSeekBar does not reset the progress meanwhile
                    seekBarUserActionCount += 1
                    mActivity?.let { activity ->
                        activity.midiProject?.let { midiProject ->
                            midiProject.bpm = progress.toFloat()
                        }
                    }

                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        // Fills all three views from the project. A null activity or project sends null through,
        // which shows blank text and sets progress to 0.
        refreshBpmViews(mActivity?.midiProject?.bpm)
    }

    //endregion

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        var TAG = "bpm_fragment"
        var BPM_BUTTON_DELAY = 50L

        fun newInstance(): ProjectBpmFragment {
            return ProjectBpmFragment()
        }
    }

    //region BPM

    fun refreshBpmViews(bpm: Float?) {
        // Truncates rather than rounds, so 120.9 is shown as 120.
        refreshBpmViews(bpm?.toInt())
    }

    fun refreshBpmViews(bpm: Int?) {
        refreshBpmTextView(bpm)
        refreshTapButton(bpm)
        refreshBpmSeekBar(bpm)
    }

    private fun refreshBpmTextView(_bpm: Int?) {
        refreshBpmTextView(_bpm?.toString())
    }

    private fun refreshBpmTextView(bpmStr: String?) {
        requireView().findViewById<TextView>(R.id.bpmTextView)?.let { bpmTextView ->
            bpmTextView.text = bpmStr
        }
    }

    private fun refreshTapButton(bpm: Int?) {
        val tapButton = requireView().findViewById<Button>(R.id.tapButton)
        tapButton.contentDescription = getString(R.string.bpm_with_value, bpm)
    }

    private fun refreshBpmSeekBar(bpm: Int?) {
        // With no user changes pending, the counter is held at 0 and the bar is always updated.
        if (seekBarUserActionCount > 0) {
            seekBarUserActionCount--
        } else {
            seekBarUserActionCount = 0
        }
        if (seekBarUserActionCount == 0) {
            // A null bpm puts the bar at 0.
            requireView().findViewById<AppCompatSeekBar>(R.id.projectBpmSeekBar).progress = bpm ?: 0
        }
    }

    /**
     * Increments bpm of the current project.
     */
    fun incrementBpm() {
        mActivity?.let { activity ->
            activity.midiProject?.let { midiProject ->
                val bpm = mActivity?.midiProject?.bpm ?: 60f
                midiProject.bpm = (bpm + 1f)
            }
        }
    }

    /**
     * Decrements bpm of the current project.
     */
    fun decrementBpm() {
        mActivity?.let { activity ->
            activity.midiProject?.let { midiProject ->
                val bpm = mActivity?.midiProject?.bpm ?: 60f
                midiProject.bpm = (bpm - 1f)
            }
        }
    }

    /**
     * Each run steps the bpm once and posts a new instance after BPM_BUTTON_DELAY (50 ms), which
     * is about 20 steps per second. The chain ends at the first run that finds both flags false.
     */
    private inner class RptUpdater : Runnable {
        override fun run() {
            if (mAutoIncrement) {
                incrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), ProjectBpmFragment.BPM_BUTTON_DELAY)
            } else if (mAutoDecrement) {
                decrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), ProjectBpmFragment.BPM_BUTTON_DELAY)
            }
        }
    }

    //endregion


}
