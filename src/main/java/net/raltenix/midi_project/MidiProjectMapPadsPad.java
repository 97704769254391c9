/*
 * Holds the setup of one pad: a type, plus lists of notes, control changes, RPNs, program changes
 * and raw data messages, and single expanded and app settings, all kept side by side. The
 * constructor takes the notes list from its caller and builds every other part. List entries are
 * edited by index through setters that ignore out-of-range indexes. The remove methods never drop
 * the last entry of a list. Changing the type or the CC behavior clears the toggle state when the
 * new setting is not one that keeps it.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectMapPadsPad implements Serializable {

    /**
     * Pad types accepted by setType; any other value leaves the current type unchanged.
     */
    public static final int TYPE_NOTES = 1;
    public static final int TYPE_CONTROL_CHANGE = 2;
    public static final int TYPE_PROGRAMS = 3;
    public static final int TYPE_DATA = 4;
    public static final int TYPE_EXPANDED = 5;
    public static final int TYPE_APP = 6;
    public static final int TYPE_RPNS = 7;

    /**
     * CC behaviors accepted by setCcsBehavior; only CC_BEHAVIOR_TOGGLE keeps a set toggle state,
     * and the other two clear it.
     */
    public static final int CC_BEHAVIOR_DEFAULT = 0;
    public static final int CC_BEHAVIOR_TOGGLE = 1;
    public static final int CC_BEHAVIOR_PRESS_ONLY = 2;

    private int type = TYPE_NOTES;
    private int ccsBehavior = CC_BEHAVIOR_DEFAULT;
    private boolean ccsReverse = false;
    /**
     * Only setToggleState sets it; setType and setCcsBehavior reset it to false when they move to
     * a setting that does not keep it.
     */
    private boolean toggleState = false;
    private String label = null;
    /**
     * Stored by reference from the constructor argument, so this pad and the caller share the same
     * list; addNote does nothing while it is null.
     */
    private List<MidiProjectMapPadsPadNote> notes;
    private List<MidiProjectMapPadsPadCc> ccs;
    private List<MidiProjectMapPadsPadRpn> rpns;
    private List<MidiProjectMapPadsPadProgram> programs;
    private List<MidiProjectMapPadsPadData> datas;
    private MidiProjectMapPadsPadExpanded expanded;
    private MidiProjectMapPadsPadApp app;

    /**
     * Each init call builds its own field, so their order does not matter; programs and datas
     * start empty, while ccs and rpns start with one default entry each.
     */
    MidiProjectMapPadsPad(List<MidiProjectMapPadsPadNote> nts, String tag){
        notes = nts;
        programs = new ArrayList<>();
        initCcs();
        initRpns();
        initDatas();
        initExpanded();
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
     * Accepts only the seven TYPE_ constants. Moving to any type other than control change,
     * expanded or app clears the toggle, so a toggled CC pad switched to TYPE_NOTES and then back
     * to TYPE_CONTROL_CHANGE comes back untoggled.
     */
    public void setType(int type) {
        if (type == TYPE_NOTES
                || type == TYPE_CONTROL_CHANGE
                || type == TYPE_PROGRAMS
                || type == TYPE_DATA
                || type == TYPE_EXPANDED
                || type == TYPE_APP
                || type == TYPE_RPNS)
        {
            if (type != TYPE_CONTROL_CHANGE && type != TYPE_EXPANDED && type != TYPE_APP && getToggleState()) {
                setToggleState(false);
            }

            this.type = type;
        }
    }

    public int getDatasCount(){
        return datas.size();
    }

    public void initDatas(){
        datas = new ArrayList<>();
    }

    public List<MidiProjectMapPadsPadData> getDatas() {
        return datas;
    }

    /**
     * Adds an entry holding only the on message; its off fields stay null and zero until
     * setDataOffData is called.
     */
    public void addData(byte[] data, int offset, int count){
        if (datas != null) {
            datas.add(new MidiProjectMapPadsPadData(data, offset, count));
        }
    }

    /**
     * Replaces the on message of one entry. The array is stored as given, but the entry's setters
     * ignore a negative offset or count, so an offset of -1 keeps the previous offset.
     */
    public void setDataOnData(int dataIndex, byte[] data, int offset, int count){
        if (dataIndex >= 0 && dataIndex < datas.size()) {
            datas.get(dataIndex).setOnData(data);
            datas.get(dataIndex).setOnOffset(offset);
            datas.get(dataIndex).setOnCount(count);
        }
    }

    /**
     * Works like setDataOnData, but for the off message.
     */
    public void setDataOffData(int dataIndex, byte[] data, int offset, int count){
        if (dataIndex >= 0 && dataIndex < datas.size()) {
            datas.get(dataIndex).setOffData(data);
            datas.get(dataIndex).setOffOffset(offset);
            datas.get(dataIndex).setOffCount(count);
        }
    }

    /**
     * Ignores out-of-range indexes and will not remove the only remaining entry, so a list of size
     * 1 stays at size 1.
     */
    public void removeData(int dataIndex){
        if (dataIndex >= 0 && dataIndex < datas.size() && datas.size() > 1) {
            datas.remove(dataIndex);
        }
    }

    public int getNotesCount(){
        return notes.size();
    }

    public List<MidiProjectMapPadsPadNote> getNotes(){
        return notes;
    }

    /**
     * Returns null instead of throwing for an index outside 0..size-1.
     */
    public MidiProjectMapPadsPadNote getNote(int noteIndex){
        if (noteIndex >= 0 && noteIndex < notes.size()){
            return notes.get(noteIndex);
        }

        return null;
    }

    public void addNote(int channel, int noteValue, int velocity){
        if (notes != null) {
            notes.add(new MidiProjectMapPadsPadNote(channel, noteValue, velocity));
        }
    }

    /**
     * The note setters write the public fields directly with no range check; an invalid index is
     * ignored.
     */
    public void setNoteChannel(int noteIndex, int channel){
        if (noteIndex >= 0 && noteIndex < notes.size()){
            notes.get(noteIndex).channel = channel;
        }
    }

    public void setNoteValue(int noteIndex, int value){
        if (noteIndex >= 0 && noteIndex < notes.size()){
            notes.get(noteIndex).noteValue = value;
        }
    }

    public void setNoteVelocity(int noteIndex, int velocity){
        if (noteIndex >= 0 && noteIndex < notes.size()){
            notes.get(noteIndex).velocity = velocity;
        }
    }

    /**
     * Keeps at least one note, like the other remove methods.
     */
    public void removeNote(int noteIndex){
        if (noteIndex >= 0 && noteIndex < notes.size() && notes.size() > 1) {
            notes.remove(noteIndex);
        }
    }

    public int getCcsBehavior() {
        return ccsBehavior;
    }

    /**
     * Package-private. Accepts only the three CC_BEHAVIOR_ constants, and clears the toggle when
     * the new behavior is not TOGGLE.
     */
    void setCcsBehavior(int ccsBehavior) {
        if (ccsBehavior == CC_BEHAVIOR_DEFAULT || ccsBehavior == CC_BEHAVIOR_TOGGLE || ccsBehavior == CC_BEHAVIOR_PRESS_ONLY) {
            if (ccsBehavior != CC_BEHAVIOR_TOGGLE && getToggleState()) {
                setToggleState(false);
            }

            this.ccsBehavior = ccsBehavior;
        }
    }

    public boolean getToggleState() {
        return toggleState;
    }

    void setToggleState(boolean toggleState) {
        this.toggleState = toggleState;
    }


    public boolean getCcsReverse() {
        return ccsReverse;
    }

    public void setCcsReverse(boolean ccsReverse) {
        this.ccsReverse = ccsReverse;
    }

    public int getCcsCount(){
        return ccs.size();
    }

    /**
     * Discards any existing CCs and seeds one entry with channel 0, type 7 and value 127, so
     * getCcsCount returns 1 right afterwards.
     */
    public void initCcs(){
        ccs = new ArrayList<>();
        addCc(0, 7, 127);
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
     * Wraps the value into 0..127 through the entry's setValue: 130 becomes 2, and -1 becomes 127.
     */
    public void setCcValue(int ccIndex, int value){
        if (ccIndex >= 0 && ccIndex < ccs.size()){
            ccs.get(ccIndex).setValue(value);
        }
    }

    public void removeCc(int ccIndex){
        if (ccIndex >= 0 && ccIndex < ccs.size() && ccs.size() > 1) {
            ccs.remove(ccIndex);
        }
    }

    public int getRpnsCount(){
        return rpns.size();
    }

    /**
     * Discards any existing RPNs and seeds one entry with channel, type and value all 0.
     */
    public void initRpns(){
        rpns = new ArrayList<>();
        addRpn(0, 0, 0);
    }

    public List<MidiProjectMapPadsPadRpn> getRpns(){
        return rpns;
    }

    public void addRpn(int channel, int type, int value){
        if (rpns != null) {
            rpns.add(new MidiProjectMapPadsPadRpn(channel, type, value));
        }
    }

    public void setRpnChannel(int rpnIndex, int channel){
        if (rpnIndex >= 0 && rpnIndex < rpns.size()){
            rpns.get(rpnIndex).channel = channel;
        }
    }

    public void setRpnType(int rpnIndex, int type){
        if (rpnIndex >= 0 && rpnIndex < rpns.size()){
            rpns.get(rpnIndex).type = type;
        }
    }

    /**
     * Unlike setCcValue, this ignores values outside 0..127 instead of wrapping them, so 128
     * leaves the old value in place.
     */
    public void setRpnValue(int rpnIndex, int value){
        if (rpnIndex >= 0 && rpnIndex < rpns.size() && value >= 0 && value < 128) {
            rpns.get(rpnIndex).setValue(value);
        }
    }

    /**
     * Returns -1 for an invalid index, which callers can tell apart from any value that
     * setRpnValue accepts.
     */
    public int getRpnValue(int rpnIndex){
        if (rpnIndex >= 0 && rpnIndex < rpns.size()) {
            return rpns.get(rpnIndex).getValue();
        }
        return -1;
    }

    public void removeRpn(int rpnIndex){
        if (rpnIndex >= 0 && rpnIndex < rpns.size() && rpns.size() > 1) {
            rpns.remove(rpnIndex);
        }
    }

    public int getProgramsCount(){
        return programs.size();
    }

    /**
     * Package-private and not called by the constructor, which builds the programs list itself;
     * both paths leave the list empty.
     */
    void initPrograms(){
        programs = new ArrayList<>();
    }

    public List<MidiProjectMapPadsPadProgram> getPrograms(){
        return programs;
    }

    public void addProgram(int channel, int program){
        if (programs != null) {
            programs.add(new MidiProjectMapPadsPadProgram(channel, program));
        }
    }

    public void setProgramChannel(int programIndex, int channel){
        if (programIndex >= 0 && programIndex < programs.size()){
            programs.get(programIndex).channel = channel;
        }
    }

    public void setProgramProgram(int programIndex, int program){
        if (programIndex >= 0 && programIndex < programs.size()){
            programs.get(programIndex).program = program;
        }
    }

    /**
     * Because the programs list starts empty, nothing is removed until at least two programs
     * exist.
     */
    public void removeProgram(int programIndex){
        if (programIndex >= 0 && programIndex < programs.size() && programs.size() > 1){
            programs.remove(programIndex);
        }
    }

    /**
     * Starts the expanded setting at TYPE_START.
     */
    void initExpanded(){
        expanded = new MidiProjectMapPadsPadExpanded(MidiProjectMapPadsPadExpanded.TYPE_START);
    }

    public MidiProjectMapPadsPadExpanded getExpanded(){
        return expanded;
    }

    /**
     * Delegates to the expanded object, which ignores any value other than its four TYPE_
     * constants.
     */
    public void setExpandedType(int type){
        expanded.setType(type);
    }

    /**
     * Starts the app setting at TYPE_METRONOME.
     */
    void initApp(){
        app = new MidiProjectMapPadsPadApp(MidiProjectMapPadsPadApp.TYPE_METRONOME);
    }

    public MidiProjectMapPadsPadApp getApp(){
        return app;
    }

    public void setAppType(int type){
        app.setType(type);
    }
}
