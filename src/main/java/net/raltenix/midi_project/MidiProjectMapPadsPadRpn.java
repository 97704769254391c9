package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * Plain holder of one RPN: the type is the RPN LSB (CC 100), the value goes to data entry (CC 6).
 */
public class MidiProjectMapPadsPadRpn implements Serializable {
    public int channel;
    public int type;
    private int value;

    MidiProjectMapPadsPadRpn(int channel, int type, int value) {
        this.channel = channel;
        this.type = type;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
