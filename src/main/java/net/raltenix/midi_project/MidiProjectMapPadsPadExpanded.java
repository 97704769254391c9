/*
 * Holds one of four expanded types (start, stop, continue or clock) and defaults to start.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadExpanded implements Serializable {

    public static final int TYPE_START = 1;
    public static final int TYPE_STOP = 2;
    public static final int TYPE_CONTINUE = 3;
    public static final int TYPE_CLOCK = 4;

    private int type = TYPE_START;

    /**
     * An invalid value passed here or to setType leaves the type as it was, so constructing with 9
     * ends up as TYPE_START.
     */
    MidiProjectMapPadsPadExpanded(int type){
        if (type == TYPE_START
                || type == TYPE_STOP
                || type == TYPE_CONTINUE
                || type == TYPE_CLOCK)
        {
            this.type = type;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (type == TYPE_START
                || type == TYPE_STOP
                || type == TYPE_CONTINUE
                || type == TYPE_CLOCK)
        {
            this.type = type;
        }
    }
}
