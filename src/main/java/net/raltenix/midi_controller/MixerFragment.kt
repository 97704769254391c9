/*
 * Shows a mixer strip for each of the first ten MIDI channels of the host activity's project, and
 * rebuilds the strips from scratch every time the fragment resumes. createFaders reads each
 * channel's program and controller 7 value into a strip. Fader moves are written back through the
 * project, and program icons open the channel program screen. Incoming MIDI bytes passed to
 * onSendMidiEvent light or clear a strip's note indicator, and refreshChannelViewMute sets a
 * strip's mute button. Both find the strip by the channel's position in channelsToDisplay, so they
 * rely on createFaders having run first.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.general_midi_images_instruments.GeneralMidiImagesInstrumentsUtils
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.LeffMidiTools
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

class  MixerFragment : Fragment() {

    // Menu
    private var menu: Menu? = null

    // Other
    private var mActivity: MainActivity? = null

    //Faders
    private var channelsToDisplay = ArrayList<Int>()

    // Channel program images
    private var programImageResourcesIds = ArrayList<Int>()

    //*** ANDROID METHOD OVERRIDE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The nullable cast still throws if the host is another activity type, so this fragment
        // must be hosted by MainActivity; every later project lookup goes through this reference.
        mActivity = activity as MainActivity?
        programImageResourcesIds = GeneralMidiImagesInstrumentsUtils.getImageResourcesIds(resources)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Initialize layout
        setHasOptionsMenu(true)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mixer, container, false)
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.mixer))
        // Rebuilding on every resume means that coming back from the program or percussion screens
        // shows the project's current programs and volumes.
        createFaders()
    }

    //*** TOOLBAR
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_mixer_percussions) {
            goToMixerPercussions()
        }

        return super.onOptionsItemSelected(item)
    }

    //*** FADERS
    fun createFaders() {
        // Only logged; the method carries on, and with no project every getChannel lookup below
        // yields null, so no strip is added.
        if (mActivity?.midiProject == null) {
            Log.d("Volcano", "Volcano MixerFragment::createFaders() midiProject IS NULL")
        }

        // Channels to display in the mixer
        channelsToDisplay = ArrayList()
        // Channels 0 to 9, shown to the user as 1 to 10; the order of this list sets the child
        // position where each channel's strip is expected.
        for (i in 0..9) {
            channelsToDisplay.add(i)
        }

        // Clears the strips from a previous call so that repeated resumes do not stack duplicate
        // strips.
        requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.removeAllViews()

        // LayoutInflater
        val inflater =
            mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (channelNumber in channelsToDisplay) {

            if (channelsToDisplay.contains(channelNumber)) {
                val channel = mActivity?.midiProject?.getChannel(channelNumber)
                if (channel != null) {
                    // Prevent a negative program value from being used as an index
                    var programIndex = channel.program
                    if (programIndex < 0) programIndex = 0

                    // Inflate
                    val newFader = inflater.inflate(
                        R.layout.fragment_mixer_channel,
                        requireView().findViewById<LinearLayout>(R.id.fadersLayout),
                        false
                    ) as LinearLayout?

                    // Label
                    val labelTextView =
                        newFader?.findViewById<TextView>(R.id.channelNumberTextView)
                    labelTextView?.text = (channelNumber + 1).toString()

                    // Program
                    val programImageView =
                        newFader?.findViewById<ImageView>(R.id.iconImageView)
                    programImageView?.contentDescription =
                        getString(R.string.channel_program__with_channel_number, channelNumber + 1)
                    if (programImageView != null) {
                        TooltipCompat.setTooltipText(
                            programImageView,
                            programImageView.contentDescription
                        )
                    }
                    // Channel index 9 is the General MIDI percussion channel, whose program
                    // selects a drum kit rather than an instrument, so it gets a fixed icon
                    // instead of a per-program one.
                    if (channelNumber != 9) {
                        programImageView?.setImageResource(programImageResourcesIds[programIndex])
                    } else {
                        programImageView?.setImageResource(R.drawable.icon_drum_kit_ffffff)
                    }

                    // channelNumber is captured on each iteration, so each icon opens the program
                    // screen for its own channel.
                    programImageView?.setOnClickListener {
                        FragmentsUtils.showChannelProgramFragment(
                            mActivity,
                            channelNumber
                        )
                    }

                    // Fader
                    val faderSeekbar =
                        newFader?.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
                    faderSeekbar?.contentDescription =
                        getString(R.string.channel_with_number, channelNumber + 1)
                    // Controller 7 is MIDI channel volume, 0..127, mapped onto the 0..100 seek
                    // bar; e.g. a value of 100 gives 100 / 127 * 100 = 78.74, truncated to 78.
                    val value = (channel.getCc(7) / 127.0f * 100.0f).toInt()
                    faderSeekbar?.progress = value
                    faderSeekbar?.setOnSeekBarChangeListener(object :
                        SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                            // Only user drags are written back, so setting progress from the
                            // project above sends no change.
                            if (fromUser) {
                                // Maps 0..100 back to 0..127 with truncation, e.g. 78 * 1.27 =
                                // 99.06 gives 99, while 100 gives 127.
                                val scaledValue = (progress * 1.27f).toInt()
                                mActivity?.midiProject?.setChannelCc(channelNumber, 7, scaledValue, true)
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })

                    // Add component
                    requireView().findViewById<LinearLayout>(R.id.fadersLayout)
                        ?.addView(newFader)

                    // Refresh view
                    refreshChannelViewMute(channelNumber, channel.mute)
                }
            }
        }
    }

//*** MIDI EVENTS
    fun onSendMidiEvent(data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        // Null data is ignored, and only note-on and note-off events are acted on; any other
        // parsed event falls through.
        if (data != null) {
            val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
            if (midiEvent is NoteOn) {
                val velocity = midiEvent.velocity
                val channel = midiEvent.channel
                onNoteOn(channel, velocity)
            } else if (midiEvent is NoteOff) {
                val channel = midiEvent.channel
                onNoteOff(channel)
            }
        }
    }

    private fun onNoteOn(channel: Int, velocity: Int) {
        // In MIDI, a note-on with velocity 0 is a note-off, so it clears the indicator in the same
        // way.
        if (velocity <= 0) {
            onNoteOff(channel)
        } else {
            setSelectedChannel(channel, true)
        }
    }

    private fun onNoteOff(channel: Int) {
        setSelectedChannel(channel, false)
    }

    // *** GRAPHICS
    fun refreshChannelViewMute(channelNumber: Int, mute: Boolean) {
        // The position in channelsToDisplay is used as the child index in fadersLayout; a channel
        // missing from the list gives -1, and nothing changes.
        val faderIndex = channelsToDisplay.indexOf(channelNumber)
        if (faderIndex >= 0) {
            // Skips the update when no strip has been added at that position yet.
            if (faderIndex < (requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.childCount ?: 0)) {
                val faderLayout =
                    requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.getChildAt(faderIndex)
                val muteButton =
                    faderLayout?.findViewById<View>(R.id.muteButton)
                muteButton?.isSelected = mute
            }
        }
    }

    private fun setSelectedChannel(channel: Int, enable: Boolean) {
        // Uses view? rather than requireView, so events that arrive while no view exists are
        // dropped. A channel outside channelsToDisplay gives index -1, and getChildAt returns null
        // for it, so nothing changes.
        val fader = view?.findViewById<LinearLayout>(R.id.fadersLayout)?.getChildAt(channelsToDisplay.indexOf(channel))
        // INVISIBLE rather than GONE keeps the indicator's space, so the strip's layout does not
        // shift as notes start and stop.
        fader?.findViewById<View>(R.id.noteOnImageView)?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    // *** NAVIGATION
    private fun goToMixerPercussions() {
        FragmentsUtils.showMixerPercussionFragment(mActivity)
    }

    companion object {
        const val TAG = "mixer_fragment"
        fun newInstance(): MixerFragment {
            return MixerFragment()
        }
    }
}
