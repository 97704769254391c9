/*
 * Plain holder for a program change entry: channel and program number, with no range checks.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadProgram implements Serializable {
    public int channel;
    public int program;

    MidiProjectMapPadsPadProgram(int channel, int program){
        this.channel = channel;
        this.program = program;
    }
}
