package net.raltenix.midi_controller.utils

import com.leff.midi.event.MidiEvent
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream

object LeffMidiTools {
    fun getMidiEvent(bytes:ByteArray, offset:Int, count:Int, timestamp:Long):MidiEvent {
        var memStream:ByteArrayInputStream? = null;
        // When offset is 0, a zero byte is prepended so the variable-length delta reads as 0 and
        // the event starts at bytes[0]. Otherwise the leading bytes of the array are read as the
        // delta.
        if (offset == 0) {
            var byteArray:ByteArray = byteArrayOf(0) + bytes
            memStream = ByteArrayInputStream(byteArray)
        } else {
            memStream = ByteArrayInputStream(bytes.copyOf())
        }

        var vli:VariableLengthInt = VariableLengthInt(memStream)
        // The same value is passed as both tick and delta.
        return MidiEvent.parseEvent(vli.getValue() + 0L, vli.getValue().toLong(), memStream)
    }
}
