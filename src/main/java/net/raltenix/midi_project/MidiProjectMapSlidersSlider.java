/*
 * Holds one slider's setup: a type, a CC behavior, a toggle flag and a label, plus a CC list, a
 * pitch bend list and an app setting kept side by side. The constructor builds all three parts,
 * and the CC and pitch bend lists each start with one entry. Index-based setters ignore
 * out-of-range indexes. Removing a CC always leaves at least one.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectMapSlidersSlider implements Serializable {

    /**
     * Types accepted by setType; other values are ignored.
     */
    public static final int TYPE_CONTROL_CHANGE = 1;
    public static final int TYPE_APP = 2;
    public static final int TYPE_PITCH_BEND = 3;

    /**
     * Behaviors accepted by setCcsBehavior; other values are ignored.
     */
    public static final int CC_BEHAVIOR_DEFAULT = 0;
    public static final int CC_BEHAVIOR_PITCH_BEND_WHEEL = 1;

    private int type = TYPE_CONTROL_CHANGE;
    private int ccsBehavior = CC_BEHAVIOR_DEFAULT;
    private boolean toggleState = false;
    private String label;
    private List<MidiProjectMapSlidersSliderCc> ccs;
    private ArrayList<MidiProjectMapSlidersSliderPitchBend> pitchBends;
    private MidiProjectMapSlidersSliderApp app;

    MidiProjectMapSlidersSlider() {
        initCcs();
        initPitchBends();
        initApp();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    /**
     * Unlike the pad class, changing the type here does not reset toggleState.
     */
    public void setType(int type) {
        if (type == TYPE_CONTROL_CHANGE || type == TYPE_APP || type == TYPE_PITCH_BEND) {
            this.type = type;
        }
    }

    public int getCcsBehavior() {
        return ccsBehavior;
    }

    void setCcsBehavior(int ccsBehavior) {
        if (ccsBehavior == CC_BEHAVIOR_DEFAULT || ccsBehavior == CC_BEHAVIOR_PITCH_BEND_WHEEL) {
            this.ccsBehavior = ccsBehavior;
        }
    }

    public boolean getToggleState() {
        return toggleState;
    }

    void setToggleState(boolean state) {
        toggleState = state;
    }

    public int getCcsCount(){
        return ccs.size();
    }

    /**
     * Discards existing CCs and seeds one entry with channel 9 and type 7; slider CCs carry no
     * value field.
     */
    public void initCcs(){
        ccs = new ArrayList<>();
        addCc(9, 7);
    }

    public List<MidiProjectMapSlidersSliderCc> getCcs(){
        return ccs;
    }

    public void addCc(int channel, int type){
        if (ccs != null) {
            ccs.add(new MidiProjectMapSlidersSliderCc(channel, type));
        }
    }

    public void setCcChannel(int ccIndex, int channel){
        if (ccIndex >= 0 && ccIndex < ccs.size()){
            ccs.get(ccIndex).channel = channel;
        }
    }

    public void setCcType(int ccIndex, int type){
        if (ccIndex >= 0 && ccIndex < ccs.size()){
            ccs.get(ccIndex).type = type;
        }
    }

    public void removeCc(int ccIndex){
        if (ccIndex >= 0 && ccIndex < ccs.size() && ccs.size() > 1) {
            ccs.remove(ccIndex);
        }
    }

    /**
     * Ignores an index outside the list; with the list as seeded, only index 0 is valid.
     */
    public void setPitchBendChannel(int pitchBendIndex, int channel) {
        if (pitchBendIndex >= 0 && pitchBendIndex < pitchBends.size()) {
            pitchBends.get(pitchBendIndex).channel = channel;
        }
    }

    /**
     * Starts the app setting at TYPE_BPM.
     */
    private void initApp() {
        app = new MidiProjectMapSlidersSliderApp(MidiProjectMapSlidersSliderApp.TYPE_BPM);
    }

    public MidiProjectMapSlidersSliderApp getApp() {
        return app;
    }

    public void setAppType(int type){
        app.setType(type);
    }

    public int getPitchBendsCount() {
        return pitchBends.size();
    }

    /**
     * Replaces the list with a single pitch bend on channel 0.
     */
    public void initPitchBends() {
        pitchBends = new ArrayList<>();
        pitchBends.add(new MidiProjectMapSlidersSliderPitchBend(0));
    }

    public List<MidiProjectMapSlidersSliderPitchBend> getPitchBends() {
        return pitchBends;
    }
}
