package net.raltenix.general_midi_images_instruments;

import android.content.res.Resources;
import android.content.res.TypedArray;

import net.raltenix.midi_controller.R;

import java.util.ArrayList;

public class GeneralMidiImagesInstrumentsUtils {
    /**
     * The instrument pictograms, indexed by General MIDI program (128 entries). The programs of one
     * GM family (8 consecutive programs) share the family's pictogram of gm_drawable_instruments_array.
     */
    public static ArrayList<Integer> getImageResourcesIds(Resources resources) {
        TypedArray families = resources.obtainTypedArray(R.array.gm_drawable_instruments_array);
        ArrayList<Integer> ids = new ArrayList<>();
        for (int program = 0; program < 128; program++) {
            ids.add(families.getResourceId(program / 8, 0));
        }
        families.recycle();
        return ids;
    }
}
