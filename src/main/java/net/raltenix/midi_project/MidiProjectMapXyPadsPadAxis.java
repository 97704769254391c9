/*
 * Holds one axis of an XY pad: a label and a list of control change entries. The entries reuse the
 * pad CC class, so their values wrap into 0..127. removeCc always leaves at least one entry.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectMapXyPadsPadAxis implements Serializable {

    private String label;
    private List<MidiProjectMapPadsPadCc> ccs;

    MidiProjectMapXyPadsPadAxis(String label, int defaultCcType) {
        this.label = label;
        initCcs(defaultCcType);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCcsCount(){
        return ccs.size();
    }

    /**
     * Discards existing CCs and seeds one entry with channel 0, the given type and value 127; the
     * XY pad passes 10 for its first axis and 7 for its second.
     */
    public void initCcs(int defaultType){
        ccs = new ArrayList<>();
        addCc(0, defaultType, 127);
    }

    public List<MidiProjectMapPadsPadCc> getCcs(){
        return ccs;
    }

    public void addCc(int channel, int type, int value){
        if (ccs != null) {
            ccs.add(new MidiProjectMapPadsPadCc(channel, type, value));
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

    /**
     * Wraps through the CC entry's setValue, so -1 is stored as 127; an invalid index is ignored.
     */
    public void setCcValue(int ccIndex, int value){
        if (ccIndex >= 0 && ccIndex < ccs.size()){
            ccs.get(ccIndex).setValue(value);
        }
    }

    /**
     * Ignores an invalid index and keeps at least one CC.
     */
    public void removeCc(int ccIndex){
        if (ccIndex >= 0 && ccIndex < ccs.size() && ccs.size() > 1) {
            ccs.remove(ccIndex);
        }
    }
}
