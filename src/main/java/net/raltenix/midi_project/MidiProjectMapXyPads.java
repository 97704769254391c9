/*
 * Holds a grid of XY pads that is always built at MAX_PADS_HEIGHT rows by MAX_PADS_WIDTH columns.
 * A separate width and height, both starting at 0, are each limited to those maximums.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectMapXyPads implements Serializable {
    public static int MAX_PADS_WIDTH = 2;
    public static int MAX_PADS_HEIGHT = 2;

    private int padsWidth = 0;
    private int padsHeight = 0;
    private List<List<MidiProjectMapXyPadsPad>> pads;

    MidiProjectMapXyPads(String tag){//constructor
        initPads(tag + ".MidiProjectMapPads");
    }

    /**
     * Builds the outer list by row, so a pad is reached as pads.get(row).get(column). With both
     * limits at 2, that gives four pads, each with its own default axes.
     */
    void initPads(String tag){
        pads = new ArrayList<>();
        for (int i = 0; i < MAX_PADS_HEIGHT; i++){
            pads.add(new ArrayList<MidiProjectMapXyPadsPad>());
            for (int j = 0; j < MAX_PADS_WIDTH; j++){
                pads.get(i).add(new MidiProjectMapXyPadsPad("MidiProjectMapXyPads.initMapPads()"));
            }
        }
    }

    public int getPadsWidth(){
        return padsWidth;
    }
    /**
     * Accepts 0 through MAX_PADS_WIDTH and ignores anything else; the grid keeps its full size
     * whatever width is set.
     */
    public void setPadsWidth(int width){
        if (width >= 0 && width <= MAX_PADS_WIDTH) {
            padsWidth = width;
        }
    }
    public int getPadsHeight(){
        return padsHeight;
    }
    /**
     * Accepts 0 through MAX_PADS_HEIGHT and ignores anything else; the grid is not rebuilt.
     */
    public void setPadsHeight(int height){
        if (height >= 0 && height <= MAX_PADS_HEIGHT) {
            padsHeight = height;
        }
    }

    public List<List<MidiProjectMapXyPadsPad>> getPads(){
        return pads;
    }
}
