package net.raltenix.general_midi_images_drum;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

public class GeneralMidiImagesDrumUtils {
    /** MIDI note of the first item of gm_drawable_drum_array. */
    private static final int FIRST_NOTE = 27;

    /**
     * The drum pictograms, indexed by MIDI note (128 entries); 0 where a note has no pictogram.
     */
    public static ArrayList<Integer> getImageResourcesIds(Resources resources) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int note = 0; note < 128; note++) {
            ids.add(0);
        }
        TypedArray array = resources.obtainTypedArray(R.array.gm_drawable_drum_array);
        for (int i = 0; i < array.length() && FIRST_NOTE + i < 128; i++) {
            ids.set(FIRST_NOTE + i, array.getResourceId(i, 0));
        }
        array.recycle();
        return ids;
    }
}
