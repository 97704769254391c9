/*
 * Holds one XY pad: a label, a type checked against the PAD_TYPES list, and a list of axes that
 * starts with two entries, each carrying its own CC list.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MidiProjectMapXyPadsPad implements Serializable {

    public static final int TYPE_CONTROL_CHANGE = 1;

    private int type = TYPE_CONTROL_CHANGE;
    /**
     * setType accepts only values in this list, which holds just TYPE_CONTROL_CHANGE.
     */
    public List<Integer> PAD_TYPES = new ArrayList<>(Arrays.asList(TYPE_CONTROL_CHANGE));
    private String label = null;
    private List<MidiProjectMapXyPadsPadAxis> axes;

    MidiProjectMapXyPadsPad(String tag) {
        initAxes();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Builds axes only when none exist, so calling it again keeps axes that were edited. The first
     * axis gets default CC type 10 and the second gets 7, and both are unlabeled.
     */
    public void initAxes() {
        if (axes == null || axes.size() == 0) {
            axes = new ArrayList<MidiProjectMapXyPadsPadAxis>() {
            };
            axes.add(new MidiProjectMapXyPadsPadAxis(null, 10));
            axes.add(new MidiProjectMapXyPadsPadAxis(null, 7));
        }
    }

    public List<MidiProjectMapXyPadsPadAxis> getAxes() {
        return axes;
    }

    /**
     * Returns null for an index outside the axis list.
     */
    public MidiProjectMapXyPadsPadAxis getAxis(int axisIndex){
        if (axisIndex < 0 || axisIndex  >= axes.size()) {
            return null;
        }

        return axes.get(axisIndex);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (PAD_TYPES.contains(type)) {
            this.type = type;
        }
    }
}
