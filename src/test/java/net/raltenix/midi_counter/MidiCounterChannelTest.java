/*
 * Checks that repeated note-ons of one key are counted and read by index in arrival order, and
 * that noteOff drops the earliest one.
 */
package net.raltenix.midi_counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MidiCounterChannelTest {

    @Test
    public void heldNotesAreReadByIndexAndReleasedOldestFirst() {
        MidiCounterChannel channel = new MidiCounterChannel();
        channel.noteOn(60, 0, 100);
        channel.noteOn(60, 0, 80);
        assertEquals(2, channel.getNoteCounter(60));
        assertEquals(80, channel.getNoteOn(60, 1).getValue());

        // Releasing removes the velocity-100 entry, so the 80 moves to index 0 and index 1 becomes
        // empty.
        channel.noteOff(60);
        assertEquals(80, channel.getNoteOn(60, 0).getValue());
        assertNull(channel.getNoteOn(60, 1));
    }
}
