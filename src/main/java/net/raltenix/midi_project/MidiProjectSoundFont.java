package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A soundfont of the project. A null path stands for the default soundfont.
 */
public class MidiProjectSoundFont implements Serializable {
    private String path;

    MidiProjectSoundFont(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
