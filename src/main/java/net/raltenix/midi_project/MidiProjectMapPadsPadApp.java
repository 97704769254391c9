/*
 * Serializable pad setting that names the app function a pad triggers, either metronome or
 * division metronome. The constructor goes through setType, so an unknown type leaves the default
 * TYPE_METRONOME in place.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadApp implements Serializable {

    public static final int TYPE_METRONOME = 1;
    public static final int TYPE_DIVISION_METRONOME = 2;

    private int type = TYPE_METRONOME;

    MidiProjectMapPadsPadApp(int type) {
        setType(type);
    }

    public int getType() {
        return type;
    }

    /**
     * Unknown types are ignored, and the current type is kept.
     */
    public void setType(int type) {
        if (type == TYPE_METRONOME || type == TYPE_DIVISION_METRONOME) {
            this.type = type;
        }
    }
}
