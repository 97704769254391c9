// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

/** Pitch bend: two 7-bit data bytes, least significant first; the amount is 0..16383, 8192 centre. */
public class PitchBend extends ChannelEvent {
    private final int lsb;
    private final int msb;

    PitchBend(long tick, long delta, int channel, int lsb, int msb) {
        super(tick, delta, channel);
        this.lsb = lsb;
        this.msb = msb;
    }

    public int getLeastSignificantBits() {
        return lsb;
    }

    public int getMostSignificantBits() {
        return msb;
    }

    public int getBendAmount() {
        return ((msb & 0x7F) << 7) | (lsb & 0x7F);
    }
}
