/*
 * Holds a label, a slider count and the list of slider setups; the list starts with one slider and
 * the count starts at 1.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiProjectMapSliders implements Serializable {

    private String label = null;
    private int numberOfSlider = 1;
    private ArrayList<MidiProjectMapSlidersSlider> sliders;

    MidiProjectMapSliders() {
        sliders = new ArrayList<>();
        sliders.add(new MidiProjectMapSlidersSlider());
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getNumberOfSlider() {
        return numberOfSlider;
    }

    /**
     * Grows the list to the requested count but never shrinks it: setting 3 and then 1 leaves
     * three sliders, and those sliders keep their settings if the count rises again.
     */
    public void setNumberOfSlider(int numberOfSlider) {
        while (sliders.size() < numberOfSlider) {
            sliders.add(new MidiProjectMapSlidersSlider());
        }

        this.numberOfSlider = numberOfSlider;
    }

    public ArrayList<MidiProjectMapSlidersSlider> getSliders() {
        return sliders;
    }

    /**
     * Returns null for an index outside the list. The index may be above getNumberOfSlider after
     * the count is lowered.
     */
    public MidiProjectMapSlidersSlider getSlider(int index) {
        if (index < 0 || index >= sliders.size()) {
            return null;
        }

        return sliders.get(index);
    }
}
