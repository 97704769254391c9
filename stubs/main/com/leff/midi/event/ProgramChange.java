// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

public class ProgramChange extends ChannelEvent {
    private final int programNumber;

    public ProgramChange(long tick, long delta, int channel, int programNumber) {
        super(tick, delta, channel);
        this.programNumber = programNumber;
    }

    public int getProgramNumber() {
        return programNumber;
    }
}
