// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

import java.io.IOException;
import java.io.InputStream;

public abstract class MidiEvent {
    private final long tick;
    private final long delta;

    protected MidiEvent(long tick, long delta) {
        this.tick = tick;
        this.delta = delta;
    }

    public long getTick() {
        return tick;
    }

    public long getDelta() {
        return delta;
    }

    /**
     * Reads one live MIDI message (status byte first, no running status) from the stream.
     * Never returns null: channel messages give NoteOn/NoteOff/Controller/ProgramChange/PitchBend,
     * system real-time bytes (F8..FF) give an ExpandedEvent, anything else (empty input, SysEx,
     * system common, other channel kinds, a stray data byte, missing data bytes) an unknown event.
     */
    public static MidiEvent parseEvent(long tick, long delta, InputStream in) throws IOException {
        int status = in.read();
        if (status >= 0xF8) {
            return new ExpandedEvent(tick, delta, status);
        }
        if (status < 0x80 || status >= 0xF0) {
            return new UnknownEvent(tick, delta);
        }
        int kind = status & 0xF0;
        int channel = status & 0x0F;
        int data1 = in.read();
        int data2 = (kind == 0xC0 || kind == 0xD0) ? 0 : in.read();
        if (data1 < 0 || data2 < 0) {
            return new UnknownEvent(tick, delta);
        }
        switch (kind) {
            case 0x80: return new NoteOff(tick, delta, channel, data1, data2);
            case 0x90: return new NoteOn(tick, delta, channel, data1, data2);
            case 0xB0: return new Controller(tick, delta, channel, data1, data2);
            case 0xC0: return new ProgramChange(tick, delta, channel, data1);
            case 0xE0: return new PitchBend(tick, delta, channel, data1, data2);
            default: return new UnknownEvent(tick, delta);
        }
    }

    /** Any message the app does not interpret. */
    private static final class UnknownEvent extends MidiEvent {
        UnknownEvent(long tick, long delta) {
            super(tick, delta);
        }
    }
}
