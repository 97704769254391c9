/*
 * Drives the app's pads screen and its editors through Robolectric, checking the exact MIDI bytes
 * each gesture sends. Before each test, startConnected turns off the intro, starts the activity
 * and ticks the first input port on the connections screen. It then drains the device's received
 * bytes so each test starts from an empty record. Helpers find views by fragment tag, click, touch
 * or select, and run the main looper after each gesture. sent() and expect() then compare the new
 * bytes, as hex, with the expected string. The mark field is what makes each check see only the
 * bytes since the previous one.
 */
package net.raltenix.midi_controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_controller.utils.FragmentsUtils;
import net.raltenix.stubs.midi.MidiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The pads screen and its editors, each run from the start (intro seen) with the stand-in device's input port
 * connected on the connections screen; the bytes are read back from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PadsTest {
    /**
     * Replaced before every test by AppHost.start(), so no screen state carries over between
     * tests; saved preferences can carry over.
     */
    private MainActivity activity;
    /**
     * Index into the device's received-byte array up to which sent() has already reported; each
     * call moves it to the array's end.
     */
    private int mark;

    @Before
    public void startConnected() {
        // commit() writes synchronously, so the preference is in place before AppHost.start()
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_show_intro_screen), false)
                .commit();
        activity = AppHost.start();
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        ViewGroup inputs = view("midi_connections_fragment").findViewById(R.id.midiInputsLayout);
        // (ticked already when a test before this one in the same run stored it for auto connect)
        CheckBox connect = inputs.getChildAt(0).findViewById(R.id.connectCheckBox);
        // Clicking an already ticked box would untick it and disconnect the port, so it is only
        // clicked when unticked.
        if (!connect.isChecked()) {
            click(connect);
        }
        assertTrue(activity.getMidiConnectorService().isPortConnected(activity.getMidiConnectorService().getInputPorts().get(0)));
        back();
        // The result is thrown away; the call only moves mark past any bytes sent while
        // connecting, so each test's first expect() sees only its own bytes.
        sent();
    }

    @Test
    public void padsScreenPlaysNotesXyPadAndSliders() {
        // The default map has 2 rows of 4 note pads and 2 sliders.
        View pads = view(PadsFragment.Companion.getTAG());
        ViewGroup grid = pads.findViewById(R.id.padsLayout);
        assertEquals(2, grid.getChildCount());
        assertEquals(4, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        ViewGroup sliders = pads.findViewById(R.id.slidersLayout);
        assertEquals(2, sliders.getChildCount());
        // note pad: note on while pressed, the pad lit while its note sounds
        View pad = pad(0, 0);
        // Note on, MIDI channel 10 (0x99), key 36 (0x24), velocity 110 (0x6E); the release below
        // sends note off 0x89 on the same key with velocity 0.
        touch(pad.findViewById(R.id.buttonLayout), MotionEvent.ACTION_DOWN, 1, 1);
        expect("99 24 6E");
        assertTrue(pad.isSelected());
        touch(pad.findViewById(R.id.buttonLayout), MotionEvent.ACTION_UP, 1, 1);
        expect("89 24 00");
        assertFalse(pad.isSelected());
        // XY pad: top left = X 0, Y 127; bottom right = X 127, Y 0; project and synth follow
        View xy = xyArea();
        // One touch sends both axes on channel 1: X as CC 10 (0x0A) at 0, then Y as CC 7 at 127.
        touch(xy, MotionEvent.ACTION_DOWN, 0, 0);
        expect("B0 0A 00 B0 07 7F");
        touch(xy, MotionEvent.ACTION_UP, xy.getWidth(), xy.getHeight());
        expect("B0 0A 7F B0 07 00");
        assertEquals(0, activity.getMidiProject().getChannel(0).getCc(7));
        assertEquals(0, FluidSynthStandIn.last().channel(0).cc[7]);
        // CC slider (top = 127); pitch bend slider back to centre on release
        View cc = sliders.getChildAt(0).findViewById(R.id.seekbar);
        // y = 0 is the slider's top, so both press and release send CC 7 = 127 on channel 10
        // (0xB9).
        touch(cc, MotionEvent.ACTION_DOWN, 1, 0);
        touch(cc, MotionEvent.ACTION_UP, 1, 0);
        expect("B9 07 7F B9 07 7F");
        View bend = sliders.getChildAt(1).findViewById(R.id.seekbar);
        // The pitch bend slider sends its 14-bit maximum (LSB 0x7F, MSB 0x7F) on press and on
        // release, then the centre value 8192 (LSB 0x00, MSB 0x40).
        touch(bend, MotionEvent.ACTION_DOWN, 1, 0);
        touch(bend, MotionEvent.ACTION_UP, 1, 0);
        expect("E0 7F 7F E0 7F 7F E0 00 40");
    }

    /**
     * The narrow-screen qualifier and native graphics give real widths and text measurement, which
     * the fit check on the drum name needs.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void padSettingsNotesCcsAndPrograms() {
        openPadSettings(0, 0);
        View settings = view("pad_settings_fragment");
        ((EditText) settings.findViewById(R.id.padLabelEditText)).setText("Kick");
        assertEquals("Kick", project().getMapPad(0, 0, 0).getLabel());
        // on channel 10 the drum note's name shows whole on a 320 dp wide screen
        ViewGroup note = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.notesLayout)).getChildAt(0);
        TextView drum = (TextView) ((Spinner) note.findViewById(R.id.keySpinner)).getSelectedView();
        assertEquals("36. Bass Drum 1", drum.getText().toString());
        // The name's measured width must fit inside the spinner view's width minus its padding, so
        // nothing is cut off.
        assertTrue(drum.getPaint().measureText("36. Bass Drum 1") <= drum.getWidth() - drum.getTotalPaddingLeft() - drum.getTotalPaddingRight());
        // note: channel 1, key chosen on the note picker (sounds while pressed), velocity
        select(note.findViewById(R.id.channelSpinner), 0);
        click(note.findViewById(R.id.keyButton));
        Dialog picker = dialog("select_note_dialog_fragment");
        // The first key of the picker's first row; pressing it sounds key 12 (0x0C) at velocity
        // 115 (0x73) on channel 1.
        View key = ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.pianoKeysLayout)).getChildAt(0)).getChildAt(0);
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
        expect("90 0C 73 80 0C 00");
        click(picker.findViewById(R.id.fragmentSelectNoteCloseButton));
        ((android.widget.SeekBar) note.findViewById(R.id.velocitySeekBar)).setProgress(50);
        // After the velocity change, the Test button sends velocity 0x3F (63).
        test("90 0C 3F", "80 0C 00");
        // CC pad: momentary, reverse, toggle, press only, value -1; project and synth follow
        click(typeButton(1));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ccsMainLayout).getVisibility());
        test("B0 07 7F", "B0 07 00");
        // With reverse on, press and release values swap; the second click turns reverse off again
        // so the later steps run with normal polarity.
        click(settings.findViewById(R.id.ccEntryReverseSwitch));
        test("B0 07 00", "B0 07 7F");
        click(settings.findViewById(R.id.ccEntryReverseSwitch));
        // Behaviour 1 alternates 127 and 0 on successive presses and sends nothing on release,
        // hence the empty expectations.
        select(settings.findViewById(R.id.ccEntryBehaviourSpinner), 1);
        test("B0 07 7F", "");
        test("B0 07 00", "");
        select(settings.findViewById(R.id.ccEntryBehaviourSpinner), 2);
        ViewGroup ccRow = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.ccsLayout)).getChildAt(0);
        click(ccRow.findViewById(R.id.decreaseValueButton));
        test("B0 07 7E", "");
        assertEquals(126, project().getChannel(0).getCc(7));
        assertEquals(126, FluidSynthStandIn.last().channel(0).cc[7]);
        // program pad
        click(typeButton(2));
        ViewGroup programRow = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.programsLayout)).getChildAt(0);
        // Program 5 gives program change 0xC0 0x05 on channel 1 and sets the project's channel-1
        // program.
        select(programRow.findViewById(R.id.programSpinner), 5);
        test("C0 05", "");
        assertEquals(5, project().getChannel(0).getProgram());
        // back on the pads screen the pad plays what was set
        back();
        touch(pad(0, 0).findViewById(R.id.buttonLayout), MotionEvent.ACTION_DOWN, 1, 1);
        expect("C0 05");
    }

    @Test
    public void padSettingsDataRpnMetronomeAndTransport() throws InterruptedException {
        openPadSettings(0, 1);
        View settings = view("pad_settings_fragment");
        // data pad: its hex bytes on press and on release
        click(typeButton(3));
        ViewGroup data = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.datasLayout)).getChildAt(0);
        ((EditText) data.findViewById(R.id.valueEditText)).setText("90 3C 7F");
        ((EditText) data.findViewById(R.id.offValueEditText)).setText("803C00");
        test("90 3C 7F", "80 3C 00");
        // RPN pad: select, data entry, deselect
        click(typeButton(6));
        click(settings.findViewById(R.id.addRpnButton));
        ViewGroup rpns = settings.findViewById(R.id.rpnsLayout);
        // Only the last RPN row, the newly added one, is touched; one increase gives data value 1.
        click(rpns.getChildAt(rpns.getChildCount() - 1).findViewById(R.id.increaseValueButton));
        View button = activity.findViewById(R.id.action_item_button);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // endsWith is used because earlier bytes may come first: the tail is CC 100 and CC 101 at
        // 0 (select RPN 0), data entry CC 6 = 1, then both at 127 to deselect.
        assertTrue(sent().endsWith("B0 64 00 B0 65 00 B0 06 01 B0 64 7F B0 65 7F"));
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        // real time and app types need premium
        click(typeButton(4));
        assertEquals(7, project().getMapPad(0, 0, 1).getType());
        closePurchaseDialog();
        premium();
        click(typeButton(5));
        // The app-type pad toggles the metronome: the Test button sends no MIDI bytes but turns
        // the view model's metronome flag on.
        click(settings.findViewById(R.id.appMetronomeButton));
        test("", "");
        assertTrue(activity.getViewModel().getMetronome());
        back();
        openPadSettings(0, 2);
        click(typeButton(4));
        click(view("pad_settings_fragment").findViewById(R.id.expandedStartButton));
        // The bytes are not checked (null) because what a start sends depends on the project's
        // clock setting; the pad's toggle state records that the transport runs.
        test(null, null);
        assertTrue(project().getMapPad(0, 0, 2).getToggleState());
        back();
        // the clock runs: the progress bar follows it, the metronome sounds
        click(view(PadsFragment.Companion.getTAG()).findViewById(R.id.editImageButton));
        ProgressBar progress = view(PadsFragment.Companion.getTAG()).findViewById(R.id.sequenceDivisionProgressBar);
        // Polls the progress bar for at most 500 steps of 10 ms, about 5 s, until the running
        // clock moves it off 0.
        for (int i = 0; i < 500 && progress.getProgress() == 0; i++) {
            run(10);
        }
        assertTrue(progress.getProgress() > 0);
        // divisions keep coming while the mixer hides the pads screen
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMixer);
        AppHost.idle();
        for (int i = 0; i < 30; i++) {
            run(10);
        }
        back();
        // 0x99 0x4B 0x7F is a note on, channel 10, key 75, velocity 127: the metronome click that
        // sounded while the pads screen was hidden.
        assertTrue(sent().contains("99 4B 7F"));
        // A second press on the start pad stops the transport; the last bytes are CC 123 (0x7B) on
        // channel 16 (0xBF), the last of the 16 all-notes-off messages.
        touch(pad(0, 2).findViewById(R.id.buttonLayout), MotionEvent.ACTION_DOWN, 1, 1);
        // stopped: all notes off on the 16 channels (clock bytes only when the project sends the clock)
        assertTrue(sent().endsWith("BF 7B 7F"));
        assertFalse(project().getMapPad(0, 0, 2).getToggleState());
    }

    @Test
    public void xyPadAndSliderSettings() {
        enterEditMode();
        click(xyPad().findViewById(R.id.editButton));
        // The first axis row is the X axis, the one shown by xLabelTextView.
        ViewGroup axis = (ViewGroup) ((ViewGroup) view("xy_pad_settings_fragment").findViewById(R.id.axesLayout)).getChildAt(0);
        ((EditText) axis.findViewById(R.id.axisEditText)).setText("Pan");
        // The added CC is the second row of the list; position 1 is channel 2 and type 11 makes it
        // CC 11.
        click(axis.findViewById(R.id.addCcButton));
        ViewGroup ccs = axis.findViewById(R.id.ccsLayout);
        select(ccs.getChildAt(1).findViewById(R.id.channelSpinner), 1);
        select(ccs.getChildAt(1).findViewById(R.id.typeSpinner), 11);
        back();
        assertEquals("Pan", ((TextView) xyPad().findViewById(R.id.xLabelTextView)).getText().toString());
        touch(xyArea(), MotionEvent.ACTION_DOWN, 0, 0);
        // Both X CCs are sent, the added one after the first: 0xB1 0x0B 0x00 is CC 11 = 0 on
        // channel 2, before the Y axis's CC 7.
        expect("B0 0A 00 B1 0B 00 B0 07 7F");
        click(xyPad().findViewById(R.id.editButton));
        axis = (ViewGroup) ((ViewGroup) view("xy_pad_settings_fragment").findViewById(R.id.axesLayout)).getChildAt(0);
        // Deleting that row brings the touch back to the two original messages.
        click(((ViewGroup) axis.findViewById(R.id.ccsLayout)).getChildAt(1).findViewById(R.id.deleteButton));
        back();
        touch(xyArea(), MotionEvent.ACTION_DOWN, 0, 0);
        expect("B0 0A 00 B0 07 7F");
        // CC slider: label, return to centre, a second CC
        click(slider(0).findViewById(R.id.editButton));
        View settings = view("slider_settings_fragment");
        ((EditText) settings.findViewById(R.id.sliderLabelEditText)).setText("Vol");
        // Behaviour 1 returns the slider to centre on release; the added second CC row gets type
        // 10.
        select(settings.findViewById(R.id.ccBehaviourSpinner), 1);
        click(settings.findViewById(R.id.addCcButton));
        select(((ViewGroup) settings.findViewById(R.id.ccsLayout)).getChildAt(1).findViewById(R.id.typeSpinner), 10);
        // Without premium, type button 1 opens the purchase dialog and the stored slider type
        // reads 1; the dialog is dismissed before leaving.
        click(((ViewGroup) settings.findViewById(R.id.sliderTypeButtonsLayout)).getChildAt(1));
        assertEquals(1, project().getEditMap().getMapSliders().getSlider(0).getType());
        closePurchaseDialog();
        back();
        assertEquals("Vol", ((TextView) slider(0).findViewById(R.id.labelTextView)).getText().toString());
        drag(slider(0));
        // Press and release each send both CCs at 127 (CC 7 on channel 10, CC 10 on channel 1); on
        // release both then go back to the centre, 64 (0x40).
        expect("B9 07 7F B0 0A 7F B9 07 7F B0 0A 7F B9 07 40 B0 0A 40");
        // pitch bend slider on channel 3
        click(slider(1).findViewById(R.id.editButton));
        ViewGroup bends = view("slider_settings_fragment").findViewById(R.id.pitchBendsLayout);
        // Position 2 is channel 3, so the bend messages start with 0xE2.
        select(bends.getChildAt(0).findViewById(R.id.channelSpinner), 2);
        back();
        drag(slider(1));
        expect("E2 7F 7F E2 7F 7F E2 00 40");
        // BPM slider (premium)
        premium();
        click(slider(0).findViewById(R.id.editButton));
        // With premium the same type button turns slider 0 into a BPM slider: dragging it to the
        // top sends no MIDI and sets the project's BPM to 200.
        click(((ViewGroup) view("slider_settings_fragment").findViewById(R.id.sliderTypeButtonsLayout)).getChildAt(1));
        back();
        drag(slider(0));
        expect("");
        assertEquals(200f, project().getBpm(), 0f);
    }

    @Test
    public void mapOptionsPopup() {
        // unpaid: no new map
        mapOption(R.id.fragmentPadsAddMap);
        closePurchaseDialog();
        mapOption(R.id.fragmentPadsDuplicateMap);
        closePurchaseDialog();
        // settings: the label shows live, the counts rebuild the screen
        mapOption(R.id.fragmentPadsMapSettings);
        Dialog settings = dialog("drum_pads_dialog_fragment");
        ((EditText) settings.findViewById(R.id.mapLabelEditText)).setText("Live");
        // The map's label reaches its map button while typing, before the dialog closes.
        assertEquals("Live", mapButton(0).getText().toString());
        // Each increase adds one: pads per row from 4 to 5, XY pads in the first row from 1 to 2,
        // sliders from 2 to 3.
        click(settings.findViewById(R.id.increaseButtonsXImageButton));
        click(settings.findViewById(R.id.xyPadsXIncreaseImageButton));
        click(settings.findViewById(R.id.increaseNumberOfSlidersImageButton));
        // The screen is rebuilt with the new counts only once the dialog is dismissed and the
        // looper has run.
        settings.dismiss();
        AppHost.idle();
        View pads = view(PadsFragment.Companion.getTAG());
        assertEquals(5, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
        assertEquals(2, ((ViewGroup) ((ViewGroup) pads.findViewById(R.id.xyPadsLayout)).getChildAt(0)).getChildCount());
        assertEquals(3, ((ViewGroup) pads.findViewById(R.id.slidersLayout)).getChildCount());
        // the last map is not deleted
        deleteMap();
        assertEquals(1, project().getMapCount());
        // premium: add (becomes the edit map), switch, duplicate, delete
        premium();
        mapOption(R.id.fragmentPadsAddMap);
        // The added map becomes the edit map, so its button is selected and its grid shows 3 pads
        // per row.
        click(dialog("drum_pads_dialog_fragment").findViewById(R.id.addButton));
        assertEquals(2, ((ViewGroup) view(PadsFragment.Companion.getTAG()).findViewById(R.id.mapsLayout)).getChildCount());
        assertTrue(mapButton(1).isSelected());
        assertEquals(3, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
        // Selecting map 0 again brings back its 5 pads per row.
        click(mapButton(0));
        assertTrue(mapButton(0).isSelected());
        assertEquals(5, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
        mapOption(R.id.fragmentPadsDuplicateMap);
        // an edit made before the app went to the background is kept
        click(dialog("drum_pads_dialog_fragment").findViewById(R.id.increaseNumberOfSlidersImageButton));
        AppHost.background();
        click(dialog("drum_pads_dialog_fragment").findViewById(R.id.duplicateButton));
        assertEquals(3, project().getMapCount());
        assertEquals(4, project().getMap(2).getMapSliders().getNumberOfSlider());
        // With 3 maps the delete goes through, leaving 2.
        deleteMap();
        assertEquals(2, project().getMapCount());
    }

    @Test
    public void batchDialogsAndProjectLoadedBehindProjectsScreen() throws Exception {
        premium();
        enterEditMode();
        // notes: major scale from D in octave 4 on channel 1
        Dialog notes = batch(R.id.padsNotesButton, "map_batch_pads_notes_dialog_fragment");
        ((Spinner) notes.findViewById(R.id.rootNoteSpinner)).setSelection(2);
        click(notes.findViewById(R.id.increaseOctaveImageButton));
        click(notes.findViewById(R.id.applyMajorScaleButton));
        ((Spinner) notes.findViewById(R.id.padsNotesChannelSpinner)).setSelection(0);
        click(notes.findViewById(R.id.padsNotesChannelButton));
        click(notes.findViewById(R.id.closeButton));
        // A major scale has seven notes, so each row now holds 7 pads.
        assertEquals(7, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
        touch(pad(0, 1).findViewById(R.id.buttonLayout), MotionEvent.ACTION_DOWN, 1, 1);
        // Pad (0,1) holds the scale's second step, key 52 (0x34), on channel 1 at velocity 110.
        expect("90 34 6E");
        // CCs: type 10 on channel 3
        Dialog ccs = batch(R.id.padsCcButton, "map_batch_pads_ccs_dialog_fragment");
        click(ccs.findViewById(R.id.padsTypeToCcButton));
        ((Spinner) ccs.findViewById(R.id.ccTypeSpinner)).setSelection(10);
        click(ccs.findViewById(R.id.applyCcTypeButton));
        ((Spinner) ccs.findViewById(R.id.padsNotesChannelSpinner)).setSelection(3);
        click(ccs.findViewById(R.id.padsNotesChannelButton));
        click(ccs.findViewById(R.id.closeDialogButton));
        touch(pad(0, 0).findViewById(R.id.buttonLayout), MotionEvent.ACTION_DOWN, 1, 1);
        // Every pad is now a CC pad sending CC 10 = 127 on channel 3 (0xB2).
        expect("B2 0A 7F");
        // slider CCs: CC 11 on channel 2
        Dialog sliders = batch(R.id.seekBarsCcButton, "map_batch_sliders_ccs_dialog_fragment");
        click(sliders.findViewById(R.id.applyCcButton));
        ((Spinner) sliders.findViewById(R.id.channelSpinner)).setSelection(2);
        click(sliders.findViewById(R.id.applyChannelButton));
        ((Spinner) sliders.findViewById(R.id.ccSpinner)).setSelection(11);
        click(sliders.findViewById(R.id.applyCcTypeButton));
        click(sliders.findViewById(R.id.closeButton));
        drag(slider(1));
        // Slider 1 now sends CC 11 (0x0B) on channel 2 (0xB1), at 127 on press and on release.
        expect("B1 0B 7F B1 0B 7F");
        // transport map: start/stop and continue/stop pads, a BPM slider
        Dialog transport = batch(R.id.padsExpandedButton, "map_batch_pads_expanded_dialog_fragment");
        click(transport.findViewById(R.id.applyExpandedMapButton));
        click(transport.findViewById(R.id.closeDialogButton));
        // The transport map has 2 pads per row, its first pad of type 5, and its first slider of
        // type 2.
        assertEquals(2, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
        assertEquals(5, project().getMapPad(0, 0, 0).getType());
        assertEquals(2, project().getEditMap().getMapSliders().getSlider(0).getType());
        // a project loaded on the projects screen while the pads screen is hidden
        File folder = new File(activity.getFilesDir(), "mine");
        folder.mkdirs();
        try (InputStream in = activity.getResources().openRawResource(R.raw.project_default)) {
            Files.copy(in, new File(folder, "p." + activity.getString(R.string.project_file_extension)).toPath());
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.prefs_project_user_file_path), folder.getPath()).commit();
        FragmentsUtils.INSTANCE.showProjectsFragment(activity);
        AppHost.idle();
        RecyclerView list = view("projects_fragment").findViewById(R.id.barsRecyclerView);
        // The RecyclerView gets no layout pass on its own here; measuring and laying it out
        // creates the view holder for position 0.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        // Loading the project replaces the open one, so the hidden pads screen rebuilds with that
        // project's 4 pads per row.
        click(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(4, ((ViewGroup) pad(0, 0).getParent()).getChildCount());
    }

    /** Lets the clock thread and the main looper run for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        // The sleep lets the clock thread run in real time; idleFor then runs the main-looper
        // tasks due in the same span.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void premium() {
        // Switches premium on for the rest of the test by storing the purchase flag.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).commit();
    }

    private void closePurchaseDialog() {
        ((DialogFragment) fragment("purchase_dialog_fragment")).dismiss();
        AppHost.idle();
    }

    private void enterEditMode() {
        // The per-pad edit buttons show only in edit mode; clicking the screen's edit button while
        // already in edit mode would leave it.
        if (pad(0, 0).findViewById(R.id.editButton).getVisibility() != View.VISIBLE) {
            click(view(PadsFragment.Companion.getTAG()).findViewById(R.id.editImageButton));
        }
    }

    private Dialog batch(int button, String tag) {
        // Opens the batch dialog from the menu, then the chosen sub-dialog, which is returned by
        // its fragment tag.
        shadowOf(activity).clickMenuItem(R.id.fragmentPadsActionBatch);
        AppHost.idle();
        click(dialog("map_batch_dialog_fragment").findViewById(button));
        return dialog(tag);
    }

    /** Picks an item of the map options popup. */
    private void mapOption(int id) {
        click(view(PadsFragment.Companion.getTAG()).findViewById(R.id.padsMapMenuImageButton));
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group holding it as its first
        // child.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu item id, not by position, so the order of the popup's
            // items does not matter.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    private void deleteMap() {
        mapOption(R.id.fragmentPadsDeleteMap);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private Button mapButton(int index) {
        return (Button) ((ViewGroup) view(PadsFragment.Companion.getTAG()).findViewById(R.id.mapsLayout)).getChildAt(index);
    }

    private View xyPad() {
        ViewGroup rows = view(PadsFragment.Companion.getTAG()).findViewById(R.id.xyPadsLayout);
        return ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
    }

    private View slider(int index) {
        return ((ViewGroup) view(PadsFragment.Companion.getTAG()).findViewById(R.id.slidersLayout)).getChildAt(index);
    }

    /** Touches the slider at its top and lets go there. */
    private static void drag(View slider) {
        View bar = slider.findViewById(R.id.seekbar);
        // x = 1 keeps the touch inside the bar; y = 0 is its top, the maximum value.
        touch(bar, MotionEvent.ACTION_DOWN, 1, 0);
        touch(bar, MotionEvent.ACTION_UP, 1, 0);
    }

    private MidiProject project() {
        return activity.getMidiProject();
    }

    private View xyArea() {
        return xyPad().findViewById(R.id.slideCursorLayout);
    }

    private void openPadSettings(int row, int col) {
        enterEditMode();
        click(pad(row, col).findViewById(R.id.editButton));
    }

    private View typeButton(int index) {
        return ((ViewGroup) view("pad_settings_fragment").findViewById(R.id.padTypeButtonsLayout)).getChildAt(index);
    }

    /** Presses and releases the pad settings' Test button, checking the bytes of each (null: not checked). */
    private void test(String down, String up) {
        // The Test button is the action item shown while pad settings are open.
        View button = activity.findViewById(R.id.action_item_button);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // An empty string checks that nothing was sent; null skips the check.
        if (down != null) expect(down);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        if (up != null) expect(up);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View view(String tag) {
        // Throws a NullPointerException if no fragment with that tag is attached.
        return fragment(tag).getView();
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog();
    }

    private void back() {
        // Pops the top fragment and runs the looper so the screen below is rebuilt before it is
        // used.
        activity.getSupportFragmentManager().popBackStack();
        AppHost.idle();
    }

    private View pad(int row, int col) {
        ViewGroup grid = view(PadsFragment.Companion.getTAG()).findViewById(R.id.padsLayout);
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(col);
    }

    private static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    /** The user's choice on a spinner. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // setSelection alone is not treated as a user's pick here, so the listener is called
        // directly with a null view.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        AppHost.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with down time, event time and meta state all 0; it is recycled
        // once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle();
    }

    private void expect(String hex) {
        assertEquals(hex, sent());
    }

    /** Hex of the bytes the device got since the last call. */
    private String sent() {
        byte[] all = MidiStandIn.get().device.received();
        StringBuilder hex = new StringBuilder();
        // Each new byte is masked to 0..255 and written as two uppercase hex digits,
        // space-separated; for example, byte -103 becomes "99".
        for (int i = mark; i < all.length; i++) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", all[i] & 0xFF));
        }
        // Moving mark to the end means the next call reports only later bytes; with none, it
        // returns an empty string.
        mark = all.length;
        return hex.toString();
    }
}

