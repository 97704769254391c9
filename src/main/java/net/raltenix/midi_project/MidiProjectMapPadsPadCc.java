/*
 * Holds one control change setting; only its value is guarded, by wrapping into 0..127.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadCc implements Serializable {
    private int value;
    public int channel;
    public int type;

    MidiProjectMapPadsPadCc(int channel, int type, int value){
        this.channel = channel;
        this.type = type;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Adds 128 until the value is non-negative, then takes the remainder: -130 becomes 126, and
     * 200 becomes 72.
     */
    public void setValue(int value) {
        while (value < 0) {
            value = value + 128;
        }
        this.value = value % 128;
    }
}
