/*
 * Holds two byte-array slices, an on message and an off message, each given as an array, an offset
 * and a count. The constructor fills only the on slice, so the off slice starts as null with zero
 * offset and count.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMapPadsPadData implements Serializable {

    byte[] onData;
    int onOffset;
    int onCount;
    byte[] offData;
    int offOffset;
    int offCount;

    /**
     * Keeps the array reference it is given, so later writes to that array show up here.
     */
    MidiProjectMapPadsPadData(byte[] data, int offset, int count) {
        onData = data;
        onOffset = offset;
        onCount = count;
    }

    public byte[] getOnData() {
        return onData;
    }

    public void setOnData(byte[] onData) {
        this.onData = onData;
    }

    public int getOnOffset() {
        return onOffset;
    }

    /**
     * The offset and count setters ignore negative values and keep the previous value.
     */
    public void setOnOffset(int onOffset) {
        if (onOffset >= 0) {
            this.onOffset = onOffset;
        }
    }

    public int getOnCount() {
        return onCount;
    }

    public void setOnCount(int onCount) {
        if (onCount >= 0) {
            this.onCount = onCount;
        }
    }

    public byte[] getOffData() {
        return offData;
    }

    public void setOffData(byte[] offData) {
        this.offData = offData;
    }

    public int getOffOffset() {
        return offOffset;
    }

    public void setOffOffset(int offOffset) {
        if (offOffset >= 0) {
            this.offOffset = offOffset;
        }
    }

    public int getOffCount() {
        return offCount;
    }

    public void setOffCount(int offCount) {
        if (offCount >= 0) {
            this.offCount = offCount;
        }
    }
}
