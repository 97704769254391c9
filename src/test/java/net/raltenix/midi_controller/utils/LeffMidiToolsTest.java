/*
 * Feeds byte arrays built by MidiBufferUtils through LeffMidiTools.getMidiEvent to get leff
 * MidiEvent objects. It then writes each event back with MidiTools.getEventBytesBuffer and
 * compares the result with the input. The tests cover several cases: channel messages, a
 * velocity-0 note-on that is written out as a note-off, a message cut from the middle of a larger
 * buffer, the one-byte clock messages, and malformed input. For malformed input, parsing must
 * still return an event that is not a clock. The two helpers share no state, so each check stands
 * alone.
 */
package net.raltenix.midi_controller.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.leff.midi.event.ExpandedEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.PitchBend;

import java.util.Arrays;

import org.junit.Test;

/** The bytes the app builds parse into events (LeffMidiTools) and turn back into the same bytes (MidiTools). */
public class LeffMidiToolsTest {

    /**
     * Offset 0 and count bytes.length make the whole array one message.
     */
    private static MidiEvent parse(byte[] bytes) {
        return LeffMidiTools.INSTANCE.getMidiEvent(bytes, 0, bytes.length, 0);
    }

    private static void assertRoundTrip(byte[] bytes) {
        // The returned Buffer can hold more bytes than the message. Only the first getSize() bytes
        // are compared, so spare capacity cannot fail the equality.
        MidiTools.Buffer buffer = MidiTools.INSTANCE.getEventBytesBuffer(parse(bytes));
        assertArrayEquals(bytes, Arrays.copyOf(buffer.getBuffer(), buffer.getSize()));
    }

    @Test
    public void channelEventsRoundTrip() {
        assertRoundTrip(MidiBufferUtils.getNoteOnBuffer(60, 3, 100));
        assertRoundTrip(MidiBufferUtils.getNoteOffBuffer(60, 3));
        assertRoundTrip(MidiBufferUtils.getControllerBuffer(15, 123, 127));
        assertRoundTrip(MidiBufferUtils.getProgramBuffer(9, 24));
        assertRoundTrip(MidiBufferUtils.getPitchBendBuffer(1, 12345));
        // getBendAmount computes (msb << 7) | lsb. Getting 8192 back therefore requires the data
        // bytes lsb 0 and msb 64, the centre position.
        assertEquals(8192, ((PitchBend) parse(MidiBufferUtils.getPitchBendBuffer(0, 8192))).getBendAmount());
    }

    @Test
    public void noteOnWithVelocityZeroStaysNoteOnAndIsSentAsNoteOff() {
        // The parsed event keeps its NoteOn type even with velocity 0. MidiTools must still emit
        // exactly the note-off bytes for note 64 on channel 2.
        MidiEvent event = parse(MidiBufferUtils.getNoteOnBuffer(64, 2, 0));
        assertTrue(event instanceof NoteOn);
        MidiTools.Buffer buffer = MidiTools.INSTANCE.getEventBytesBuffer(event);
        assertArrayEquals(MidiBufferUtils.getNoteOffBuffer(64, 2), Arrays.copyOf(buffer.getBuffer(), buffer.getSize()));
    }

    @Test
    public void messageAtAnOffsetInASharedBufferParsesAlone() {
        // Note-on 0x92 60 100 (channel 2) sits after two stray data bytes and before a clock byte.
        // Offset 2 with count 3 must read it without touching its neighbours.
        byte[] shared = {0x7F, 0x7F, (byte) 0x92, 60, 100, (byte) 0xF8};
        NoteOn event = (NoteOn) LeffMidiTools.INSTANCE.getMidiEvent(shared, 2, 3, 0);
        assertEquals(2, event.getChannel());
        assertEquals(60, event.getNoteValue());
    }

    @Test
    public void clockBytesParseAsExpandedEvents() {
        byte[][] clocks = {MidiBufferUtils.getExpandedClockClock(), MidiBufferUtils.getExpandedClockStart(),
                MidiBufferUtils.getExpandedClockContinue(), MidiBufferUtils.getExpandedClockStop()};
        // The ids follow the same order as clocks: F8 clock, FA start, FB continue, FC stop.
        int[] ids = {0xF8, 0xFA, 0xFB, 0xFC};
        for (int i = 0; i < clocks.length; i++) {
            assertEquals(ids[i], ((ExpandedEvent) parse(clocks[i])).getId());
        }
    }

    @Test
    public void anyDataPadBytesGiveAnEventThatIsNotAClock() {
        // The inputs are an empty array, a SysEx frame, a lone data byte, and a note-on missing
        // its velocity. None may give null or a real-time ExpandedEvent.
        byte[][] inputs = {{}, {(byte) 0xF0, 0x7E, (byte) 0xF7}, {0x40}, {(byte) 0x90, 0x3C}};
        for (byte[] input : inputs) {
            MidiEvent event = parse(input);
            assertNotNull(event);
            assertFalse(event instanceof ExpandedEvent);
        }
    }
}
