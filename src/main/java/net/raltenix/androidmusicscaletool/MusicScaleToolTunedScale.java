package net.raltenix.androidmusicscaletool;

import java.util.ArrayList;

/**
 * A scale on a root note (pitch class 0..11, 0 = C).
 */
public class MusicScaleToolTunedScale {
    /** Pitch classes of the scales from their root: major, minors, pentatonics, blues. */
    private static final int[][] SCALES = {
            {0, 2, 4, 5, 7, 9, 11},
            {0, 2, 3, 5, 7, 8, 10},
            {0, 2, 3, 5, 7, 8, 11},
            {0, 2, 3, 5, 7, 9, 11},
            {0, 2, 4, 7, 9},
            {0, 3, 5, 7, 10},
            {0, 3, 5, 6, 7, 10},
    };
    /** The modes of the major scale other than major and natural minor: dorian, phrygian, lydian, mixolydian, locrian. */
    private static final int[][] MODES = {
            {0, 2, 3, 5, 7, 9, 10},
            {0, 1, 3, 5, 7, 8, 10},
            {0, 2, 4, 6, 7, 9, 11},
            {0, 2, 4, 5, 7, 9, 10},
            {0, 1, 3, 5, 6, 8, 10},
    };

    private final int rootNote;

    private MusicScaleToolTunedScale(int rootNote) {
        this.rootNote = rootNote;
    }

    public int getRootNote() {
        return rootNote;
    }

    /**
     * The scales, over the 12 roots, whose pitch classes are exactly those of the given notes
     * (MIDI note numbers; octaves ignored). None for no notes.
     *
     * @param withModes also match the modes (dorian, phrygian, lydian, mixolydian, locrian)
     * @param lowestNoteRootFirst put the scales whose root is the lowest given note first
     */
    public static ArrayList<MusicScaleToolTunedScale> getMatchPerfect(ArrayList<Integer> notes, boolean withModes, boolean lowestNoteRootFirst) {
        int notesMask = 0;
        int lowestNote = Integer.MAX_VALUE;
        for (int note : notes) {
            notesMask |= 1 << (note % 12);
            lowestNote = Math.min(lowestNote, note);
        }
        ArrayList<MusicScaleToolTunedScale> matches = new ArrayList<>();
        for (int root = 0; root < 12; root++) {
            for (int[] scale : SCALES) {
                if (mask(scale, root) == notesMask) matches.add(new MusicScaleToolTunedScale(root));
            }
            if (withModes) {
                for (int[] scale : MODES) {
                    if (mask(scale, root) == notesMask) matches.add(new MusicScaleToolTunedScale(root));
                }
            }
        }
        if (lowestNoteRootFirst && !matches.isEmpty()) {
            ArrayList<MusicScaleToolTunedScale> sorted = new ArrayList<>();
            for (MusicScaleToolTunedScale s : matches) if (s.rootNote == lowestNote % 12) sorted.add(s);
            for (MusicScaleToolTunedScale s : matches) if (s.rootNote != lowestNote % 12) sorted.add(s);
            matches = sorted;
        }
        return matches;
    }

    private static int mask(int[] scale, int root) {
        int mask = 0;
        for (int interval : scale) {
            mask |= 1 << ((root + interval) % 12);
        }
        return mask;
    }
}
