// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

/** A note-off; the release velocity is not kept (no caller reads it). */
public class NoteOff extends ChannelEvent {
    private final int noteValue;

    public NoteOff(long tick, long delta, int channel, int noteValue, int velocity) {
        super(tick, delta, channel);
        this.noteValue = noteValue;
    }

    public int getNoteValue() {
        return noteValue;
    }
}
