/*
 * Note-pad grid for a map. initMapPads builds a 16×16 grid of empty pads, then adds default drum
 * notes on channel index 9, at the given velocity, to the first four rows. padsWidth and
 * padsHeight, 3 by 2 by default, are stored separately and do not resize the grid. batchOctave and
 * batchRootNote are plain stored values.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectMapPads implements Serializable {
    private int padsWidth = 3;
    private int padsHeight = 2;
    private List<List<MidiProjectMapPadsPad>> pads;
    private int batchOctave = 3;
    private int batchRootNote;
    MidiProjectMapPads(int velocity, String caller) {
        initMapPads(velocity, "MidiProjectMapPads");
    }
    void initMapPads(int velocity, String caller) {
        // Rebuilding discards every existing pad and its notes.
        pads = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            pads.add(new ArrayList<MidiProjectMapPadsPad>());
            for (int j = 0; j < 16; j++) {
                // Each pad gets its own fresh note list.
                pads.get(i).add(new MidiProjectMapPadsPad(new ArrayList<>(), "MidiProjectMapPads::initMapPads()"));
            }
        }
        // default drum kit on MIDI channel 10 (index 9)
        pads.get(0).get(0).addNote(9, 36, velocity);
        // Note numbers follow the General MIDI percussion map on channel 10, where 36 above is
        // bass drum and 38 is acoustic snare.
        pads.get(0).get(1).addNote(9, 38, velocity);
        pads.get(0).get(2).addNote(9, 42, velocity);
        pads.get(0).get(3).addNote(9, 46, velocity);
        pads.get(0).get(4).addNote(9, 49, velocity);
        pads.get(0).get(5).addNote(9, 53, velocity);

        // Row 0 fills pads 0 to 5 and rows 1 to 3 fill pads 0 to 4, so 21 of the 256 pads start
        // with a note.
        pads.get(1).get(0).addNote(9, 50, velocity);
        pads.get(1).get(1).addNote(9, 47, velocity);
        pads.get(1).get(2).addNote(9, 43, velocity);
        pads.get(1).get(3).addNote(9, 51, velocity);
        pads.get(1).get(4).addNote(9, 52, velocity);

        pads.get(2).get(0).addNote(9, 39, velocity);
        pads.get(2).get(1).addNote(9, 54, velocity);
        pads.get(2).get(2).addNote(9, 69, velocity);
        pads.get(2).get(3).addNote(9, 55, velocity);
        pads.get(2).get(4).addNote(9, 65, velocity);



        pads.get(3).get(0).addNote(9, 60, velocity);
        pads.get(3).get(1).addNote(9, 61, velocity);
        pads.get(3).get(2).addNote(9, 63, velocity);
        pads.get(3).get(3).addNote(9, 64, velocity);
        pads.get(3).get(4).addNote(9, 66, velocity);
    }
    public int getPadsWidth() {
        return padsWidth;
    }
    public void setPadsWidth(int padsWidth) {
        this.padsWidth = padsWidth;
    }
    public int getPadsHeight() {
        return padsHeight;
    }
    public void setPadsHeight(int padsHeight) {
        this.padsHeight = padsHeight;
    }
    public List<List<MidiProjectMapPadsPad>> getPads() {
        return pads;
    }
    public int getBatchOctave() {
        return batchOctave;
    }
    public void setBatchOctave(int batchOctave) {
        this.batchOctave = batchOctave;
    }
    public int getBatchRootNote() {
        return batchRootNote;
    }
    public void setBatchRootNote(int batchRootNote) {
        this.batchRootNote = batchRootNote;
    }
}
