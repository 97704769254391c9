package net.raltenix.midi_counter;

import java.io.Serializable;

/**
 * Held notes counted per channel.
 */
public class MidiCounter implements Serializable {
    static final int NUMBER_OF_NOTES = 128;
}
