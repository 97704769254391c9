/*
 * Plain holder for the channel of a pitch bend entry.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapSlidersSliderPitchBend implements Serializable {

    public int channel;

    MidiProjectMapSlidersSliderPitchBend(int channel){
        this.channel = channel;
    }
}
