package net.raltenix.general_midi_images_instruments;

import android.content.res.Resources;

import net.raltenix.midi_controller.R;

import java.util.ArrayList;

public class IconsGeneralMidiControlChangeUtils {
    /**
     * The control change icons, indexed by CC number (128 entries); 0 where a controller has no icon.
     */
    public static ArrayList<Integer> getImageResourcesIds(Resources resources) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int cc = 0; cc < 128; cc++) {
            ids.add(0);
        }
        ids.set(1, R.drawable.gm_icon_cc_modulation);
        ids.set(7, R.drawable.gm_icon_cc_volume);
        ids.set(10, R.drawable.gm_icon_cc_pan);
        ids.set(11, R.drawable.gm_icon_cc_expression);
        ids.set(64, R.drawable.gm_icon_cc_sustain);
        return ids;
    }
}
