/*
 * Encodes channel MIDI events from the com.leff.midi library into raw MIDI message bytes, and
 * formats byte arrays as hex for logging. The public entry points dispatch on the event type to
 * one overload per supported message. Each overload fills a fresh Buffer with a status byte (the
 * message type plus the channel) followed by one or two data bytes, and sets size to the number of
 * bytes written. Any other event type yields null.
 */
package net.raltenix.midi_controller.utils

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange

object MidiTools {

    /**
     * The array is a fixed 32 bytes, and only the first size bytes are meaningful.
     */
    class Buffer {
        var size: Int = 0
        val buffer: ByteArray = ByteArray(32)
    }

    fun getEventBytesBuffer(midiEvent: MidiEvent): Buffer? {
        return when (midiEvent) {
            is ChannelEvent -> getChannelEventBytesBuffer(midiEvent)
            else -> null
        }
    }

    fun getChannelEventBytesBuffer(channelEvent: ChannelEvent): Buffer? {
        return when (channelEvent) {
            is NoteOn -> getMidiEventBytesBuffer(channelEvent)
            is NoteOff -> getMidiEventBytesBuffer(channelEvent)
            is ProgramChange -> getMidiEventBytesBuffer(channelEvent)
            is Controller -> getMidiEventBytesBuffer(channelEvent)
            is PitchBend -> getMidiEventBytesBuffer(channelEvent)
            else -> null
        }
    }

    private fun getMidiEventBytesBuffer(noteOn: NoteOn): Buffer? {
        // A velocity of 0 is sent as a note-off, following the MIDI convention that such a note-on
        // means release.
        return if (noteOn.velocity == 0) {
            val noteOff = NoteOff(noteOn.tick, noteOn.delta, noteOn.channel, noteOn.noteValue, 0)
            getMidiEventBytesBuffer(noteOff)
        } else {
            val buffer = Buffer()
            // For example, channel 2, note 60 and velocity 100 give 92 3C 64.
            buffer.buffer[0] = (0x90 + noteOn.getChannel()).toByte()
            buffer.buffer[1] = (0 + noteOn.getNoteValue()).toByte()
            buffer.buffer[2] = (0 + noteOn.getVelocity()).toByte()
            buffer.size = 3
            buffer
        }
    }

    private fun getMidiEventBytesBuffer(noteOff: NoteOff): Buffer? {
        val buffer = Buffer()
        buffer.buffer[0] = (0x80 + noteOff.getChannel()).toByte()
        buffer.buffer[1] = (0 + noteOff.getNoteValue()).toByte()
        // The release velocity is always written as 0, whatever the event carried.
        buffer.buffer[2] = (0 + 0).toByte()
        buffer.size = 3
        return buffer
    }

    private fun getMidiEventBytesBuffer(programChange: ProgramChange): Buffer? {
        val buffer = Buffer()
        buffer.buffer[0] =
            (0xC0 + programChange.getChannel()).toByte()
        buffer.buffer[1] = (0 + programChange.getProgramNumber()).toByte()
        // A program change has a single data byte, so size is 2.
        buffer.size = 2
        return buffer
    }

    private fun getMidiEventBytesBuffer(controllerEvent: Controller): Buffer? {
        val buffer = Buffer()
        buffer.buffer[0] =
            (0xB0 + controllerEvent.getChannel()).toByte()
        buffer.buffer[1] = (0 + controllerEvent.getControllerType()).toByte()
        buffer.buffer[2] = (0 + controllerEvent.getValue()).toByte()
        buffer.size = 3
        return buffer
    }

    private fun getMidiEventBytesBuffer(pitchBend: PitchBend): Buffer? {
        val buffer = Buffer()
        buffer.buffer[0] = (0xE0 + pitchBend.getChannel()).toByte()
        // The least significant bits go out before the most significant ones.
        buffer.buffer[1] = (0 + pitchBend.getLeastSignificantBits()).toByte()
        buffer.buffer[2] = (0 + pitchBend.getMostSignificantBits()).toByte()
        buffer.size = 3
        return buffer
    }

    /**
     * Prints up to size bytes, starting at offset, as upper-case hex with a space after each byte.
     * It stops early at the end of the array and returns an empty string for a null array.
     */
    fun getBufferStringHex(buffer: ByteArray?, offset: Int, size: Int): String {
        val sb = StringBuilder()
        var s = 0
        if (buffer != null) {
            for (b in buffer.indices) {
                if (b < offset) {
                    continue
                }
                if (s >= size) {
                    break
                }
                sb.append(String.format("%02X ", buffer[b]))
                s++
            }
        }
        return sb.toString()
    }
}
