package net.raltenix.midi_record_counter;

/**
 * Notes held while recording, counted per channel and note number.
 */
public class MidiRecordCounter {
    private final int[][] heldNotes = new int[16][128];

    /** Forgets every held note. */
    public void allNotesOff() {
        for (int[] channel : heldNotes) {
            java.util.Arrays.fill(channel, 0);
        }
    }
}
