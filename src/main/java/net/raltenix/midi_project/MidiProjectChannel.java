/*
 * Serializable settings for one MIDI channel of a project. They cover identity, label, mute,
 * notes-or-drums type, sound-font program selection and a table of last-known control-change
 * values. Setters ignore out-of-range input instead of throwing. The CC table is created lazily by
 * getCc or setCc. Program, bank and sound-font setters are package-private.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectChannel implements Serializable {
    private int id;
    private int number;
    private String label;
    private boolean mute;
    public static final int TYPE_NOTES = 0;
    public static final int TYPE_DRUMS = 1;
    private int type;
    public static final int NUMBER_OF_CC_VALUE = 128;
    /**
     * Indexed by CC number 0 to 127, where -1 marks a controller with no stored value.
     */
    private int[] CcValues;
    private String programSoundFontPath = null;
    private int programBanknum = 0;
    private int program;

    MidiProjectChannel(int id, int number, String label, int program, int type) {
        this.id = id;
        this.number = number;
        this.label = label;
        this.program = program;
        // Unknown type codes fall back to TYPE_NOTES, while id and number are stored here without
        // the checks their setters apply.
        if (type == TYPE_NOTES || type == TYPE_DRUMS) {
            this.type = type;
        } else {
            this.type = TYPE_NOTES;
        }
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        if (id > 0) {
            this.id = id ;
        }
    }
    public int getNumber() {
        return number;
    }
    public void setNumber(int number) {
        if (number > 0) {
            this.number = number;
        }
    }
    public String getLabel() {
        return label;
    }
    public MidiProjectChannel setLabel(String label) {
        this.label = label;
        return this;
    }
    public boolean getMute() {
        return mute;
    }
    public void setMute(boolean mute) {
        this.mute = mute;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        if (type == TYPE_NOTES || type == TYPE_DRUMS) {
            this.type = type;
        }
    }
    public String getProgramSoundFontPath() {
        return programSoundFontPath;
    }
    void setProgramSoundFontPath(String programSoundFontPath) {
        this.programSoundFontPath = programSoundFontPath;
    }
    public int getProgramBanknum() {
        return programBanknum;
    }
    MidiProjectChannel setProgramBanknum(int programBanknum) {
        // Bank numbers from 0 to 128 are kept; any other value leaves the previous bank.
        if (programBanknum >= 0 && programBanknum < 129) {
            this.programBanknum = programBanknum;
        }
        return this;
    }
    public int getProgram () {
        return program;
    }
    MidiProjectChannel setProgram(int program) {
        if (program >= 0) {
            this.program = program;
        }
        return this;
    }
    /**
     * Returns the table itself, so writes through it change this channel. It is null until getCc,
     * setCc or initCc runs.
     */
    public int[] getCcs() {
        return CcValues;
    }
    /**
     * Recreates the table, so any controller values stored earlier are lost.
     */
    public void initCc() {
        CcValues = new int[MidiProjectChannel.NUMBER_OF_CC_VALUE];
        for (int i = 0; i < CcValues.length; i++) {
            CcValues[i] = -1;
        }
        // channel volume, balance, pan, expression
        CcValues[7] = 127;
        // Balance and pan start centred at 64, and volume and expression start at the full 127.
        CcValues[8] = 64;
        CcValues[10] = 64;
        CcValues[11] = 127;
    }
    public int getCc(int ccNumber) {
        if (CcValues == null) {
            initCc();
        }
        // Out-of-range numbers read as 0, while an unset controller in range reads as -1.
        return (ccNumber < 0 || ccNumber >= MidiProjectChannel.NUMBER_OF_CC_VALUE) ? 0 : CcValues[ccNumber];
    }
    public void setCc(int ccNumber, int value) {
        if (CcValues == null) {
            initCc();
        }
        // Values are stored without range checks, and unknown CC numbers are dropped.
        if (ccNumber >= 0 && ccNumber < MidiProjectChannel.NUMBER_OF_CC_VALUE)
            CcValues[ccNumber] = value;
    }
    public int getCcValuesCount() {
        return MidiProjectChannel.NUMBER_OF_CC_VALUE;
    }
}
