/*
 * Exercises the MidiProject model without any listener. The tests cover a Gson round trip of pad
 * and slider settings, and adding, cloning and deleting controller maps. They also cover setters
 * that clamp or pin values, setters that must reach only their own nested entry, and checkVersion
 * filling defaults into a minimal JSON project. Each test builds its own project, so none depends
 * on another.
 */
package net.raltenix.midi_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

// Robolectric only for android.util.Log, which the model calls.
@RunWith(RobolectricTestRunner.class)
public class MidiProjectTest {

    @Test
    public void projectRoundTripThroughGsonKeepsAppRpnAndSliderApp() {
        MidiProject project = new MidiProject();
        MidiProjectMapPadsPad pad = project.getMapPad(0, 0, 0);
        // addRpn appends, so the new RPN lands at index 1, which is where the assertions read it
        // back.
        pad.setType(MidiProjectMapPadsPad.TYPE_RPNS);
        pad.addRpn(3, 2, 64);
        pad.setAppType(2);
        project.getMap(0).getMapSliders().getSlider(0).setAppType(1);
        project.getMap(0).getMapSliders().getSlider(0).setType(2);

        Gson gson = new Gson();
        String json = gson.toJson(project);
        MidiProject loaded = gson.fromJson(json, MidiProject.class);

        // Comparing the full re-serialised JSON checks every field, not only the ones asserted
        // below.
        assertEquals(json, gson.toJson(loaded));
        MidiProjectMapPadsPad loadedPad = loaded.getMapPad(0, 0, 0);
        assertEquals(3, loadedPad.getRpns().get(1).channel);
        assertEquals(2, loadedPad.getRpns().get(1).type);
        assertEquals(64, loadedPad.getRpnValue(1));
        assertEquals(2, loadedPad.getApp().getType());
        assertEquals(1, loaded.getMap(0).getMapSliders().getSlider(0).getApp().getType());
    }

    @Test
    public void mapsAreAddedDuplicatedAndDeletedButTheLastStays() {
        MidiProject project = new MidiProject();
        // A new project holds exactly one map, and that last map cannot be deleted.
        assertFalse(project.deleteControllersMap(0));

        project.getMapPad(0, 0, 0).setAppType(2);
        // The clone must carry the app type set just above; the check on map 1 proves the copy
        // kept it.
        MidiProjectMap clone = project.getMap(0).deepClone();
        assertNotNull(clone);
        project.addControllersMap(clone);
        project.addControllersMap(100);
        assertEquals(3, project.getMapCount());
        assertEquals(2, project.getMapPad(1, 0, 0).getApp().getType());
        assertEquals(3, project.getMap(2).getId());

        // Deleting the map that is being edited moves the edit index back to 0.
        project.setEditMapIndex(2);
        assertTrue(project.deleteControllersMap(2));
        assertEquals(0, project.getEditMapIndex());
        // After two deletions one map remains, and deleting that one returns false.
        assertTrue(project.deleteControllersMap(0));
        assertFalse(project.deleteControllersMap(0));
        assertEquals(1, project.getMapCount());
    }

    @Test
    public void settersKeepValuesInRange() {
        MidiProject project = new MidiProject();
        // Zero is not kept; the project is expected to report 90 BPM.
        project.setBpm(0);
        assertEquals(90f, project.getBpm(), 0f);

        // 130 lies outside the 7-bit range, and the expected stored value is 2, which equals 130 &
        // 0x7F.
        project.setPadsMapEntryCcValue(0, 0, 0, 0, 130);
        assertEquals(2, project.getMapPad(0, 0, 0).getCcs().get(0).getValue());

        // Likewise, 128 gives 0, which equals 128 & 0x7F.
        project.setPadsMapEntryRpnValue(0, 0, 0, 0, 128);
        assertEquals(0, project.getMapPad(0, 0, 0).getRpnValue(0));

        // Width 3 is over the limit; the test only requires the result to be at most 2.
        project.getMap(0).getXyPads().setPadsWidth(3);
        assertTrue(project.getMap(0).getXyPads().getPadsWidth() <= 2);

        // Reload types keep insertion order.
        project.addCcTypeValueToReload(1);
        project.addCcTypeValueToReload(7);
        assertEquals(Arrays.asList(1, 7), project.getCcsTypesValuesToReload());
    }

    @Test
    public void settersWithoutListenerReachTheirOwnEntry() {
        MidiProject project = new MidiProject();
        project.setBpm(120);
        assertEquals(120f, project.getBpm(), 0f);
        project.setSequenceDivision(0, 8);
        assertEquals(8, project.getSequence(0).getDivision());

        project.getTrack(0).setChannelNumber(0);
        assertEquals(0, project.getTrack(0).getChannelNumber());

        // The pad label is read first so the later check shows that only the XY pad at the same
        // coordinates took "XY".
        String padLabel = project.getMapPad(0, 0, 0).getLabel();
        project.setMapXyPadLabel(0, 0, 0, "XY");
        assertEquals("XY", project.getMap(0).getXyPad(0, 0).getLabel());
        assertEquals(padLabel, project.getMapPad(0, 0, 0).getLabel());
    }

    @Test
    public void checkVersionFillsABareProject() {
        // A bare map with one empty pad, XY pad and slider, and no soundfonts. Every field that
        // checkVersion fills starts out missing.
        MidiProject project = new Gson().fromJson(
                "{\"soundfonts\":[],\"controllersMaps\":[{\"mapPads\":{\"pads\":[[{}]]},\"xyPads\":{\"pads\":[[{}]]},"
                        + "\"mapSliders\":{\"sliders\":[{}]}}]}", MidiProject.class);
        project.checkVersion();

        // checkVersion adds one soundfont entry whose path is null.
        assertEquals(1, project.getSoundFontsCount());
        assertEquals(null, project.getSoundfontPath(0));
        MidiProjectMapPadsPad pad = project.getMapPad(0, 0, 0);
        assertEquals(1, pad.getRpnsCount());
        assertEquals(1, pad.getCcsCount());
        assertEquals(1, pad.getApp().getType());
        assertNotNull(pad.getExpanded());
        // The first axis of the XY pad must receive at least one CC entry.
        assertTrue(project.getMap(0).getXyPad(0, 0).getAxes().get(0).getCcsCount() > 0);
        assertEquals(1, project.getMap(0).getMapSliders().getSlider(0).getPitchBendsCount());
    }
}
