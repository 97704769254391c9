package net.raltenix.midi_controller.utils

import com.leff.midi.event.MidiEvent
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream

object LeffMidiTools {
    fun getMidiEvent(bytes:ByteArray, offset:Int, count:Int, timestamp:Long):MidiEvent {
        // The count bytes from offset are copied after a zero byte, so the variable-length delta
        // reads as 0 and the event starts at bytes[offset].
        var byteArray:ByteArray = ByteArray(1 + count)
        bytes.copyInto(byteArray, 1, offset, offset + count)
        var memStream:ByteArrayInputStream = ByteArrayInputStream(byteArray)

        var vli:VariableLengthInt = VariableLengthInt(memStream)
        // The same value is passed as both tick and delta.
        return MidiEvent.parseEvent(vli.getValue() + 0L, vli.getValue().toLong(), memStream)
    }
}
