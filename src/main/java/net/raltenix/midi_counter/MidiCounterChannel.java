/*
 * Per-channel tally of sounding notes. Each note number keeps a count of active note-ons and a
 * first-in-first-out list of the note-on records behind it, so a note-off drops the oldest record.
 * noteOn, noteOff and getNoteValueNoteOnCount do not range-check and need note numbers from 0 to
 * NUMBER_OF_NOTES-1. getNoteCounter and getNoteOn return 0 or null for bad input instead.
 */
package net.raltenix.midi_counter;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiCounterChannel implements Serializable {
    private int[] noteCounters;
    // All notes on and kept their velocity
    private ArrayList<ArrayList<MidiCounterNoteOn>> notesValuesNotesOn;
    MidiCounterChannel() {
        noteCounters = new int[MidiCounter.NUMBER_OF_NOTES];
        notesValuesNotesOn = new ArrayList<>();
        for (int i = 0; i < MidiCounter.NUMBER_OF_NOTES; i++) {
            notesValuesNotesOn.add(new ArrayList<MidiCounterNoteOn>());
        }
    }
    public int getNoteCounter(int number) {
        if (number < 0 || number >= noteCounters.length) return 0;
        return noteCounters[number];
    }
    public void noteOn(int number, int channel, int value) {
        noteCounters[number]++;
        notesValuesNotesOn.get(number).add(new MidiCounterNoteOn(number, channel, value));
    }
    public void noteOff(int number) {
        noteCounters[number]--;
        // Clamping stops surplus note-offs from making the count negative, and the removal below
        // likewise skips an empty list.
        if (noteCounters[number] < 0) noteCounters[number] = 0;
        if (notesValuesNotesOn.get(number).size() > 0)
            notesValuesNotesOn.get(number).remove(0);
    }
    public int getNoteValueNoteOnCount(int number) {
        return notesValuesNotesOn.get(number).size();
    }
    public MidiCounterNoteOn getNoteOn(int number, int index) {
        if (number < 0 || number >= notesValuesNotesOn.size()) return null;
        if (index >= 0 && index < notesValuesNotesOn.get(number).size()) {
            return notesValuesNotesOn.get(number).get(index);
        } else {
            return null;
        }
    }
}
