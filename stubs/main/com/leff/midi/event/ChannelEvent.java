// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

public abstract class ChannelEvent extends MidiEvent {
    private final int channel;

    protected ChannelEvent(long tick, long delta, int channel) {
        super(tick, delta);
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
