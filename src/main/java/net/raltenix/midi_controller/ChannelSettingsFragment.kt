/*
 * Shows the settings for one channel: a program button with a bank label, a volume seek bar bound
 * to controller 7, and a text dump of the channel's fields. newInstance stores the channel index,
 * and onCreate caches the activity, its project and the program names. Each onResume sets the
 * title, wires the button and seek bar again, and rebuilds the dump. The button passes the same
 * index to FragmentsUtils.showChannelProgramFragment. The seek bar writes CC 7 back to the
 * project, and onChangeChannelCc refreshes the volume number when it is told that this channel's
 * CC 7 changed.
 */
package net.raltenix.midi_controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject

class ChannelSettingsFragment : Fragment() {

    companion object {
        const val ARG_CHANNEL_INDEX = "channelIndex"
        const val TAG = "channel_settings_fragment"

        fun newInstance(channelIndex: Int): ChannelSettingsFragment {
            val fragment = ChannelSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_CHANNEL_INDEX, channelIndex)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var rootView: View
    private var menu: Menu? = null

    private var mainActivity: MainActivity? = null
    private var channelIndex: Int = -1
    /**
     * Cached once in onCreate and read only by refreshDebugView; the other methods fetch
     * mainActivity.midiProject again on each call.
     */
    private var midiProject: MidiProject? = null
    private var programsStrings: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        channelIndex = arguments?.getInt(ARG_CHANNEL_INDEX) ?: -1
        mainActivity = activity as MainActivity?
        midiProject = mainActivity?.midiProject
        programsStrings = resources.getStringArray(R.array.gm_program_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_channel_settings, container,
            false
        )
        return rootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(
            mainActivity,
            getString(R.string.channel_with_number, channelIndex + 1)
        )

        initProgramButton()
        initVolumeSeekbar()

        refreshDebugView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This action id is reported as consumed by returning true; every other item returns false
        // so that other handlers can process it.
        if (item.itemId == R.id.fragmentSequenceSettingsActionDuplicate) {
            return true
        }

        return false
    }

    private fun initProgramButton() {
        requireView().findViewById<Button>(R.id.programButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                FragmentsUtils.showChannelProgramFragment(mainActivity as FragmentActivity, channelIndex)
            }
        })

        refreshProgramButton()
    }

    private fun refreshProgramButton() {
        val _midiProject = mainActivity?.midiProject
        val _channel = _midiProject?.getChannel(channelIndex)

        val _fluidSynthService = mainActivity?.fluidSynthService
        val _fluidSynthServiceChannelPreset = _fluidSynthService?.getChannelPreset(channelIndex)

        // The number comes from the project's channel, while the name comes from the synth
        // service's preset for the same index.
        requireView().findViewById<Button>(R.id.programButton).text =
            getString(R.string.separator_decimal_dot_space_string, _channel?.program, _fluidSynthServiceChannelPreset?.name)

        // If the channel is missing, Kotlin's toString on a null bank number gives the text null.
        requireView().findViewById<TextView>(R.id.bankNumTextView).text =
            getString(R.string.separator_string_colon_string, getString(R.string.bank), _channel?.programBanknum.toString())
    }

    private fun initVolumeSeekbar() {
        val _midiProject = mainActivity?.midiProject
        val _midiProjectChannel = _midiProject?.getChannel(channelIndex)

        // A missing channel or CC counts as volume 0; for example, a stored 64 shows as 6400/127 =
        // 50 on the bar.
        val cc7Value = (_midiProjectChannel?.getCc(7) ?: 0)

        // CC 7 (channel volume) ranges 0..127, the seek bar 0..100
        requireView().findViewById<SeekBar>(R.id.volumeSeekBar).progress = cc7Value * 100 / 127

        // A listener from an earlier resume can still be attached when the progress is set, and
        // the fromUser check below is what keeps that call from writing.
        requireView().findViewById<SeekBar>(R.id.volumeSeekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user changes are written back, so setting the progress from the stored
                    // value on a resume does not round it down. For example, progress 50 writes
                    // 50*127/100 = 63, and progress 78 writes 99, not 100.
                    if (fromUser) {
                        // The number label is not set here; only initVolumeSeekbar and
                        // onChangeChannelCc refresh it.
                        mainActivity?.midiProject?.setChannelCc(channelIndex, 7, progress * 127 / 100, true)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            }
        )

        refreshVolumeSeekbarText()
    }

    /**
     * Shows the raw CC value from 0 to 127, not the seek bar's 0 to 100 scale.
     */
    private fun refreshVolumeSeekbarText() {
        val _midiProject = mainActivity?.midiProject
        val _midiProjectChannel = _midiProject?.getChannel(channelIndex)

        requireView().findViewById<TextView>(R.id.volumeTextView).text =
            (_midiProjectChannel?.getCc(7) ?: 0).toString()
    }

    /**
     * Only controller 7 on this fragment's own channel triggers a refresh, and every other change
     * is ignored.
     */
    fun onChangeChannelCc(channelNumber: Int, type: Int) {
        if ((type == 7) && (channelNumber == channelIndex)) {
            refreshVolumeSeekbarText()
        }
    }

    private fun refreshDebugView() {
        Log.d("Volcano", "Volcano TrackSettingsFragment::refreshDebugView()")

        val _channel = midiProject?.getChannel(channelIndex)

        val controllerNames = resources.getStringArray(R.array.gm_controller_array)

        var debugString = ""
        debugString += "- id: " + _channel?.id + "\n"
        debugString += "- number: " + _channel?.number + "\n"

        debugString += "- label: " + _channel?.label + "\n"
        debugString += "- type: " + _channel?.type + "\n"
        debugString += "- programSoundFontPath: " + _channel?.programSoundFontPath + "\n"
        debugString += "- programBankNum: " + _channel?.programBanknum + "\n"
        debugString += "- program: " + _channel?.program + "\n"
        debugString += "- mute: " + _channel?.mute + "\n"
        debugString += "\n"
        debugString += "- Ccs:" + "\n"
        // controllerNames is indexed by CC number, so it must be at least as long as ccs. From the
        // second entry on, each entry is preceded by ", " and a line break, giving "[0] = a
        // (name0), " followed by "[1] = b (name1)" on the next line.
        for (i in 0 until (_channel?.ccs?.size ?: 0)) {
            if (i > 0) {
                debugString += ", "
            }
            debugString += "\n"
            debugString += "  [$i] = " + _channel?.ccs?.get(i) + " (" + controllerNames[i] + ")"
        }
        debugString += "\n"

        debugString += "\r"

        requireView().findViewById<TextView>(R.id.debugTextView)?.text = debugString
    }
}
