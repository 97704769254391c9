// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

/** A note-on; velocity 0 stays a NoteOn (callers treat it as a release). */
public class NoteOn extends ChannelEvent {
    private final int noteValue;
    private final int velocity;

    public NoteOn(long tick, long delta, int channel, int noteValue, int velocity) {
        super(tick, delta, channel);
        this.noteValue = noteValue;
        this.velocity = velocity;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getVelocity() {
        return velocity;
    }
}
