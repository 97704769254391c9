/*
 * Shows a read-only text dump of the host activity's current MIDI project: global settings, then
 * each map's pad and slider sizes, then each sequence's timing fields. The text is rebuilt from
 * scratch in onStart, so it shows the project as it is each time the fragment becomes visible. An
 * options menu entry resets the CC values of every project channel. The fragment keeps the host
 * activity taken in onCreate and reads the project through it on every refresh and menu action.
 */
package net.raltenix.midi_controller.fragments.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

/**
 * Project report [Fragment] (for debug purpose)
 *
 */
class ProjectReportFragment : Fragment() {

    companion object {
        var TAG = "ProjectReportFragment"

        /**
         * Takes no arguments; all data is read from the host activity when the views refresh.
         */
        fun newInstance() =
                ProjectReportFragment()
    }

    private var rootView      : View? = null
    private var mainActivity  : MainActivity? = null
    private var menu          : Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a MainActivity, or null; any other activity type makes this cast throw.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without this, onCreateOptionsMenu is never called and the CC reset action does not
        // appear.
        setHasOptionsMenu(true)

        rootView = inflater.inflate(R.layout.fragment_project_report, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, not only the first, so coming back to the fragment shows current
        // values; the view already exists here because onCreateView runs before onStart.
        refreshViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_project_report, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.actionInitCc) {
            // With no activity or no project the count falls back to 0, so nothing is reset, but
            // the toast below still appears.
            for (i in 0 until (mainActivity?.midiProject?.channelCount ?: 0)) {
                mainActivity?.midiProject?.getChannel(i)?.initCc()
            }
            Toast.makeText(mainActivity, "CC reset", Toast.LENGTH_LONG).show()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun refreshViews() {

        refreshSequencesPatternLengthInTickViews()
    }

    private fun refreshSequencesPatternLengthInTickViews() {
        val midiProject = mainActivity?.midiProject

        var text = ""

        text += "midiProject.version: ${midiProject?.version}\n"
        text += "midiProject.resolution: ${midiProject?.resolution}\n"
        text += "midiProject.bpm: ${midiProject?.bpm}\n"
        text += "midiProject.quantize: ${midiProject?.quantize}\n"
        text += "midiProject.scaleRootNote: ${midiProject?.scaleRootNote}\n"
        text += "midiProject.scaleIntervals: ${midiProject?.scaleIntervals}\n"
        text += "midiProject.editMapIndex: ${midiProject?.editMapIndex}\n"
        text += "midiProject.editSequenceIndex: ${midiProject?.editSequenceIndex}\n"
        text += "midiProject.ccsTypesValuesToReload: ${midiProject?.ccsTypesValuesToReload}\n"
        text += "\n"
        // A missing project counts as having no maps, so this section is skipped. Indexes are
        // zero-padded to two digits: index 3 prints as 03, while 100 stays 100.
        for ((mapIndex, map) in (midiProject?.maps ?: emptyList()).withIndex()) {
            text += "- Map ${mapIndex.toString().padStart(2, '0')}\n"
            text += "    - label: ${map.label}\n"
            text += "\n"
            text += "    - Pads map\n"
            text += "      - padsWidth: ${map.mapPads.padsWidth}\n"
            text += "      - padsHeight: ${map.mapPads.padsHeight}\n"
            text += "\n"
            text += "    - Sliders map\n"
            text += "      - numberOfSlider: ${map.mapSliders.numberOfSlider}\n"
            text += "\n"
        }

        text += "\n"
        for ((sequenceIndex, sequence) in (midiProject?.sequences ?: emptyList()).withIndex()) {
            text += "- Sequence ${sequenceIndex.toString().padStart(2, '0')}\n"
            text += "    - label       : ${sequence.label}\n"
            text += "    - numerator   : ${sequence.numerator}\n"
            text += "    - denominator : ${sequence.denominator}\n"
            text += "    - numberOfBars : ${sequence.numberOfBars}\n"
            text += "    - lengthInTick: ${sequence.lengthInTick}\n"
            text += "    - division    : ${sequence.division}\n"
        }

        // Replaces the whole text view content; view!! throws if this runs before onCreateView or
        // after the view is destroyed.
        view!!.findViewById<TextView>(R.id.sequencesPatternLengthInTickTextView).text = text
    }

}
