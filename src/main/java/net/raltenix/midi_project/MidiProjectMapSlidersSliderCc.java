/*
 * Plain holder for a slider's control change target: a channel and a CC type, with no value.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapSlidersSliderCc implements Serializable {

    public int channel;
    public int type;

    MidiProjectMapSlidersSliderCc(int channel, int type){
        this.channel = channel;
        this.type = type;
    }
}
