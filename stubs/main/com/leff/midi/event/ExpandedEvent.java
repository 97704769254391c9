// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

/** A one-byte system real-time message (F8 clock, FA start, FB continue, FC stop, ...). */
public class ExpandedEvent extends MidiEvent {
    private final int id;

    ExpandedEvent(long tick, long delta, int id) {
        super(tick, delta);
        this.id = id;
    }

    /** The unsigned status byte. */
    public int getId() {
        return id;
    }
}
