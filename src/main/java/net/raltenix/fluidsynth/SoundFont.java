package net.raltenix.fluidsynth;

/**
 * A loaded sound font: its synth id (from 1) and, as name, the file path it was loaded from.
 */
public class SoundFont {
    private final int id;
    private final String name;

    public SoundFont(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
