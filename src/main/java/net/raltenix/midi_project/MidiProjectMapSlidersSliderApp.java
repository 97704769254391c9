/*
 * Holds the app function a slider drives; setType accepts only TYPE_BPM, so the constructor and
 * the setter always leave the type at TYPE_BPM.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapSlidersSliderApp implements Serializable {

    public static final int TYPE_BPM = 1;

    private int type = TYPE_BPM;

    MidiProjectMapSlidersSliderApp(int type) {
        setType(type);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Any other value is ignored without error, keeping the current type.
        if (type == TYPE_BPM) {
            this.type = type;
        }
    }
}
