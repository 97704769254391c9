/*
 * Plain holder for one note entry: channel, note value and velocity, stored and edited without
 * range checks.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadNote implements Serializable {
    public int channel;
    public int noteValue;
    public int velocity;

    MidiProjectMapPadsPadNote(int channel, int noteValue, int velocity) {
        this.channel = channel;
        this.noteValue = noteValue;
        this.velocity = velocity;
    }
}
