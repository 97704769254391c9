/*
 * One control map of a project. The constructor builds a note-pad grid, an XY-pad grid and a
 * slider set, so none of them is null afterwards. Both pad grids are exposed as nested lists for
 * row-then-column lookup. deepClone copies the whole map and its parts by writing it to an
 * in-memory Java serialization stream and reading it back. That only works while every part is
 * Serializable.
 */
package net.raltenix.midi_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class MidiProjectMap implements Serializable {
    int id;
    private String label;
    private MidiProjectMapPads mapPads;
    private MidiProjectMapSliders mapSliders;
    private MidiProjectMapXyPads xyPads;
    /**
     * All three parts are built here, so no getter returns null after construction. The velocity is
     * passed only to the pads.
     */
    public MidiProjectMap(int id, int velocity) {
        this.id = id;
        // getLabel returns null until setLabel is called.
        this.label = null;
        initMapPads(velocity, "MidiProjectMap");
        initXyPads("MidiProjectMap");
        initMapSliders();
    }
    public int getId() { return id; }
    MidiProjectMap setId(int id) {
        this.id = id;
        return this;
    }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    void initMapSliders() {
        mapSliders = new MidiProjectMapSliders();
    }
    public MidiProjectMapSliders getMapSliders() {
        return mapSliders;
    }
    void initMapPads(int velocity, String caller) {
        mapPads = new MidiProjectMapPads(velocity, caller + ">> MidiProjectMap::initMapPads()");
    }
    public MidiProjectMapPads getMapPads() {
        return mapPads;
    }
    public List<List<MidiProjectMapPadsPad>> getPads() { return mapPads.getPads(); }
    /**
     * i picks the row and j the pad within it. For the 16×16 note-pad grid, indices outside 0 to
     * 15 throw IndexOutOfBoundsException.
     */
    public MidiProjectMapPadsPad getPad(int i, int j) {
        return mapPads.getPads().get(i).get(j);
    }
    void initXyPads(String caller) {
        xyPads = new MidiProjectMapXyPads("MidiProjectMap::initMapPads()");
    }
    public MidiProjectMapXyPads getXyPads() {
        return xyPads;
    }
    public List<List<MidiProjectMapXyPadsPad>> getXyPadsPads() { return xyPads.getPads(); }
    public MidiProjectMapXyPadsPad getXyPad(int i, int j) {
        return xyPads.getPads().get(i).get(j);
    }
    public MidiProjectMap deepClone() {
        // deep copy through serialization
        MidiProjectMap clonedObj = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new ObjectOutputStream(baos).writeObject(this);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            // The object read back shares nothing with this map, so edits to the clone leave the
            // original untouched.
            clonedObj = (MidiProjectMap) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        // Returns null when writing or reading fails, after printing the stack trace, so callers
        // must check for null.
        return clonedObj;
    }
}
