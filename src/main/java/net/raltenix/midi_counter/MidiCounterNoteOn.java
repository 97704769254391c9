/*
 * Immutable, serializable record of one note-on event: the note number, channel and value are
 * fixed by the package-private constructor and can only be read afterwards.
 */
package net.raltenix.midi_counter;

import java.io.Serializable;

public class MidiCounterNoteOn implements Serializable {
    private final int number;
    private final int channel;
    private final int value;

    MidiCounterNoteOn(int number, int channel, int value) {
        this.number = number;
        this.channel = channel;
        this.value = value;
    }

    public int getNumber() {
        return number;
    }

    public int getChannel() {
        return channel;
    }

    public int getValue() {
        return value;
    }
}
