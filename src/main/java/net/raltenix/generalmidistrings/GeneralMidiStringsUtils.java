package net.raltenix.generalmidistrings;

import android.content.res.Resources;

import net.raltenix.midi_controller.R;

import java.util.ArrayList;

public class GeneralMidiStringsUtils {
    /**
     * The percussion notes, in note order: every index of gm_drum_note_array that has a name.
     */
    public static ArrayList<Integer> getDrumNotesValuesSorted(Resources resources) {
        String[] names = resources.getStringArray(R.array.gm_drum_note_array);
        ArrayList<Integer> notes = new ArrayList<>();
        for (int note = 0; note < names.length; note++) {
            if (names[note] != null && !names[note].isEmpty()) {
                notes.add(note);
            }
        }
        return notes;
    }
}
