/*
 * Checks that the drum image id list has one slot per MIDI note, 128 in all, with 0 where a note
 * has no pictogram. It also checks that every note listed as a drum note, 61 of them from 27 to
 * 87, maps to a drawable that loads.
 */
package net.raltenix.general_midi_images_drum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeneralMidiImagesDrumUtilsTest {
    @Test
    public void drumPictogramsAreIndexedByNoteForEveryDrumNote() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ArrayList<Integer> ids = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources);
        assertEquals(128, ids.size());
        assertEquals(R.drawable.gm_icon_percussion_36, (int) ids.get(36));
        // Note 26 lies below the drum notes, so its slot holds 0 instead of a resource id.
        assertEquals(0, (int) ids.get(26));
        ArrayList<Integer> drumNotes = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources);
        assertEquals(61, drumNotes.size());
        for (int note : drumNotes) {
            assertTrue(note >= 27 && note <= 87);
            assertNotNull(ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), ids.get(note)));
        }
    }
}
