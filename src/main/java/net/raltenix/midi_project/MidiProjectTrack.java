/*
 * Holds one track's settings: id, label, output MIDI channel, record and mute flags, MIDI input
 * channel, default velocity and an auto-fill-from-chords mode. A new track is unmuted and not
 * recording, with input channel -1, velocity 100 and auto-fill NONE. setId, setChannelNumber and
 * setDefaultVelocity reject some values, while the other setters store anything.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectTrack implements Serializable {
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_NONE=0;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_CHORDS=1;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_BASS=2;

    private int id=0;
    private String label=null;
    /**
     * 9 is only the field default; the constructor always replaces it with its argument without a
     * range check.
     */
    private int channelNumber=9;
    private boolean record =false;
    private boolean mute =false;
    private int midiInputChannelNumber=-1;
    private int defaultVelocity=100;
    private int autoFillFromChordsType=AUTO_FILL_FROM_CHORDS_TYPE_NONE;

    /**
     * Unlike setId and setChannelNumber, the constructor stores id and channelNumber unchecked, so
     * a track can be built with id 0 or a negative channel.
     */
    MidiProjectTrack(int id, String label, int channelNumber){
        this.id=id;
        this.label=label;
        this.channelNumber=channelNumber;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids must be above 0 here, so setId(0) keeps the current id even though a track may have been
     * built with id 0.
     */
    public void setId(int id) {
        if(id>0){
            this.id=id;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    /**
     * Negative values are ignored.
     */
    public void setChannelNumber(int channelNumber) {
        if(channelNumber>=0) {
            this.channelNumber = channelNumber;
        }
    }

    public boolean getRecord() {
        return record;
    }

    void setRecord(boolean record) {
        this.record = record;
    }

    public boolean getMute() {
        return mute;
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getMidiInputChannelNumber() {
        return midiInputChannelNumber;
    }

    void setMidiInputChannelNumber(int channelNumber) {
        this.midiInputChannelNumber = channelNumber;
    }

    public int getDefaultVelocity() {
        return defaultVelocity;
    }

    /**
     * There is no upper bound: 200 is stored as is, while 0 or -5 are ignored.
     */
    public void setDefaultVelocity(int defaultVelocity) {
        if(defaultVelocity>0) {
            this.defaultVelocity = defaultVelocity;
        }
    }

    public int getAutoFillFromChordsType() {
        return autoFillFromChordsType;
    }

    /**
     * The value is not checked against the AUTO_FILL constants; any int is stored.
     */
    public void setAutoFillFromChordsType(int autoFillFromChordsType) {
        this.autoFillFromChordsType = autoFillFromChordsType;
    }
}
