package net.raltenix.androidmusicscaletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicScaleToolTunedScaleTest {
    @Test
    public void scalesMatchExactlyThePitchClassesOfTheNotes() {
        // A minor / C major notes, lowest note A
        ArrayList<Integer> notes = new ArrayList<>(Arrays.asList(57, 59, 60, 62, 64, 65, 67, 72));
        ArrayList<MusicScaleToolTunedScale> scales = MusicScaleToolTunedScale.getMatchPerfect(notes, false, true);
        assertEquals(2, scales.size());
        assertEquals(9, scales.get(0).getRootNote());
        assertEquals(0, scales.get(1).getRootNote());
        // the five other modes of the same notes
        assertEquals(7, MusicScaleToolTunedScale.getMatchPerfect(notes, true, true).size());
        // one note more: no scale
        notes.add(66);
        assertTrue(MusicScaleToolTunedScale.getMatchPerfect(notes, true, true).isEmpty());
        assertTrue(MusicScaleToolTunedScale.getMatchPerfect(new ArrayList<>(), false, true).isEmpty());
    }
}
