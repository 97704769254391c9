/*
 * Routes raw MIDI bytes to up to three destinations: the local FluidSynth synth, the connected
 * ports of the connector service, and the virtual MIDI device. The byte-array send is the path
 * every other function here ends in; the others build buffers for program changes, all-notes-off
 * and per-channel settings, and may pass null for a destination to leave it out. Any null service
 * is simply skipped.
 */
package net.raltenix.midi_controller.model

import android.os.Build

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.ProgramChange

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_controller.synth.MidiVirtualDeviceService
import net.raltenix.midi_controller.utils.EnumMidiController
import net.raltenix.midi_controller.utils.MidiBufferUtils
import net.raltenix.midi_controller.utils.MidiTools
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midiconnector.MidiConnectorService

/**
 * MainActivityViewModel Midi send and utils functions
 *
 */
object MainActivityViewModelMidiSendUtils {

    fun send(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        data: ByteArray?,
        offset: Int,
        count: Int) {

        // The message is dropped silently when the requested range runs past the array: offset 1
        // with count 3 needs at least 4 bytes.
        if (null != data && (data.size >= offset + count)) {
            // Only 2- or 3-byte messages reach the synth; a 1-byte or 4-plus-byte message still
            // goes to the other two destinations.
            if (2 <= count && 3 >= count) {
                fluidSynthService?.send(data, offset, count)
            }

            midiConnectorService?.sendToConnectedInputs(data, offset, count)

            // The virtual device is only used on API 23 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                midiVirtualDeviceService?.send(data, offset, count, 0)
            }
        }
    }

    fun send(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, midiEvent: MidiEvent?) {
        var bytes: MidiTools.Buffer? = null

        // Only channel events are converted; any other event type, or null, sends nothing.
        if (midiEvent is ChannelEvent) {
            bytes = MidiTools.getChannelEventBytesBuffer(midiEvent)
        }
        if (null != bytes) {
            send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, bytes.buffer, 0, bytes.size)
        }
    }

    fun sendProgramChange(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, soundFontId: Int, banknum: Int, midiEvent: ProgramChange?) {
        // A null event becomes channel 0, program 0.
        val buffer = MidiBufferUtils.getProgramBuffer(midiEvent?.channel ?: 0, midiEvent?.programNumber ?: 0)

        // A soundFontId of 0 or less, including the -1 used when no sound font matches, sends the
        // plain program change to every destination. A positive id sends the raw bytes only to the
        // external destinations and selects the program on the synth with that sound font and bank
        // instead.
        if (soundFontId <= 0) {
            if (null != buffer) {
                send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
            }
        } else {
            if (null != buffer) {
                send(null, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
            }
            fluidSynthService?.programSelect(midiEvent?.channel ?: 0, soundFontId, banknum, midiEvent?.programNumber ?: 0)
        }
    }

    fun sendAllNotesOff(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?) {
        // Covers all 16 MIDI channels, 0 to 15.
        for (channel in 0..15) {
            sendAllNotesOff(fluidSynthService, midiConnectorService, midiVirtualDeviceService, channel)
        }
    }

    fun sendAllNotesOff(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, channel: Int) {
        val data = MidiBufferUtils.getControllerBuffer(channel, EnumMidiController.ALL_NOTES_OFF, 127)
        send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, data, 0, data.size)
    }

    fun sendProjectChannelsMidiSettings(midiProject: MidiProject?, fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, defaultSoundFontPath: String?) {
        for (i in 0 until (midiProject?.channelCount ?: 0)) {
            midiProject?.getChannel(i)?.let { channel ->

                val soundFontPath = channel.programSoundFontPath ?: defaultSoundFontPath

                // When no loaded sound font matches, the id is -1, which makes sendProgramChange
                // take the plain program change path.
                val soundFontId = getSoundFontByPath(soundFontPath, fluidSynthService)?.id ?: -1

                var banknum = channel.programBanknum
                // Drum channel
                if (channel.type == MidiProjectChannel.TYPE_DRUMS) {
                    banknum = 128
                }

                sendProgramChange(fluidSynthService, midiConnectorService, midiVirtualDeviceService, soundFontId, banknum, ProgramChange(0, 0, channel.number, channel.program))

                for (cc in midiProject?.ccsTypesValuesToReload ?: emptyList()) {
                    val ccValue = channel.getCc(cc)
                    // Negative values are skipped, so only CCs that the channel holds a value for
                    // are resent.
                    if (ccValue >= 0) {
                        val data = MidiBufferUtils.getControllerBuffer(channel.number, cc, ccValue)
                        send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, data, 0, data.size)
                    }
                }

                // Note on sent to the local synth only
                val noteOnData = MidiBufferUtils.getNoteOnBuffer(0, channel.number, 1)
                send(fluidSynthService, null, null, noteOnData, 0, noteOnData.size)
            }
        }
    }

    private fun getSoundFontByPath(path: String?, fluidSynthService: FluidSynthService?): SoundFont? {
        for (i in 0 until (fluidSynthService?.getSoundFontCount() ?: 0)) {
            val soundFont: SoundFont? = fluidSynthService?.getSoundFont(i)
            // Matches by comparing the sound font name with the whole path string; the first match
            // in index order wins.
            if (soundFont != null && soundFont.name == path) {
                return soundFont
            }
        }
        return null
    }

}
