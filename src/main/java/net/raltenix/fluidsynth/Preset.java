package net.raltenix.fluidsynth;

/**
 * The preset a channel plays.
 */
public class Preset {
    private final String name;

    public Preset(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
