/*
 * Runs the mixer, percussion mixer, channels, program list, tempo, time signature and piano
 * screens from the app start as a user would. The tests check bytes received by MidiStandIn, synth
 * state in FluidSynthStandIn, the project and the views. Each UI test calls start(), which gets
 * past the intro, connects the device's first input port, waits for the channel 1 synth preset and
 * sets sentMark. assertSent then compares everything received since sentMark and advances the
 * mark, so each call must list, in order, every byte sent since the previous check. Screens are
 * reached through nav for drawer items and bpmButton for toolbar action views; shown returns the
 * fragment in fragment_container.
 */
package net.raltenix.midi_controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils;
import net.raltenix.general_midi_images_instruments.GeneralMidiImagesInstrumentsUtils;
import net.raltenix.midi_controller.utils.MidiNotesPianoPositions;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.stubs.midi.MidiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/** Mixers, channels, program list, tempo, time signature and piano, each run from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MixerChannelsPianoTest {
    /**
     * Set by start(); every other helper that reads the UI uses it.
     */
    private MainActivity activity;
    /**
     * How many bytes of the device's received buffer have already been checked; only start() and
     * assertSent set it.
     */
    private int sentMark;

    @Test
    public void mixerAndPercussionMixer() {
        start();
        nav(R.id.nav_mixer);
        ViewGroup faders = activity.findViewById(R.id.fadersLayout);
        // Ten faders in the mixer.
        assertEquals(10, faders.getChildCount());
        int pianoImage = GeneralMidiImagesInstrumentsUtils.getImageResourcesIds(activity.getResources()).get(0);
        // The first fader shows instrument image 0, and the tenth shows the drum kit icon.
        assertEquals(pianoImage, shadowOf(((ImageView) faders.getChildAt(0).findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_drum_kit_ffffff, shadowOf(((ImageView) faders.getChildAt(9).findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId());

        // a user drags channel 3's fader to 50 %: CC 7 = 63 on channel 3, to the synth and the device
        drag(faders.getChildAt(2).findViewById(R.id.faderSeekbar), 0.5f);
        assertSent(0xB2, 7, 63);
        assertEquals(63, FluidSynthStandIn.last().channel(2).cc[7]);
        // the top of a fader is its highest value: a touch near the top of channel 5's fader
        ViewGroup fader = (ViewGroup) faders.getChildAt(4).findViewById(R.id.faderSeekbar).getParent();
        // Down and up at the same point go to the fader's parent view, at the horizontal middle
        // and a tenth of its height.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            fader.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fader.getWidth() / 2f, fader.getHeight() / 10f, 0));
        }
        assertSent(0xB4, 7, 120);

        // sent notes light the channel's meter; its icon opens its program list
        View meter = faders.getChildAt(1).findViewById(R.id.noteOnImageView);
        // A note on for channel 2 from the UI inputs lights fader 2's meter, and the note off
        // hides it; both also reach the device, as the assertSent below shows.
        activity.getViewModel().receiveFromUiInputs(bytes(0x91, 60, 100), 0, 3, 0);
        assertEquals(View.VISIBLE, meter.getVisibility());
        activity.getViewModel().receiveFromUiInputs(bytes(0x81, 60, 0), 0, 3, 0);
        assertEquals(View.INVISIBLE, meter.getVisibility());
        faders.getChildAt(0).findViewById(R.id.iconImageView).performClick();
        AppHost.idle();
        assertEquals("channel_program_fragment", shown().getTag());
        // Popping the program list returns to the mixer, from whose menu the percussion mixer
        // opens.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // percussion mixer: a fader with name and pictogram per drum note of the pads on channel 10
        shadowOf(activity).clickMenuItem(R.id.action_mixer_percussions);
        AppHost.idle();
        assertEquals("mixer_percussion_fragment", shown().getTag());
        // The no-drum-note text is hidden because the pads use drum notes.
        assertEquals(View.GONE, activity.findViewById(R.id.noDrumNoteTextView).getVisibility());
        ViewGroup drums = activity.findViewById(R.id.fadersLinearLayout);
        View bassDrum = drums.getChildAt(0);
        // The initials array is indexed by note number, so entry 36 belongs to the first fader,
        // note 36.
        assertEquals(activity.getResources().getStringArray(R.array.gm_drum_note_initials_array)[36],
                ((TextView) bassDrum.findViewById(R.id.noteTitleTextView)).getText().toString());
        ImageView pictogram = bassDrum.findViewById(R.id.iconImageView);
        assertTrue(pictogram.getContentDescription().toString().endsWith("(36)"));
        assertEquals((int) GeneralMidiImagesDrumUtils.getImageResourcesIds(activity.getResources()).get(36),
                shadowOf(pictogram.getDrawable()).getCreatedFromResId());
        activity.getViewModel().receiveFromUiInputs(bytes(0x99, 36, 100), 0, 3, 0);
        assertEquals(View.VISIBLE, bassDrum.findViewById(R.id.noteOnImageView).getVisibility());
        // No assertSent ran since the fader touches, so this single check covers the channel 2
        // note on and note off and the channel 10 note on, in order.
        assertSent(0x91, 60, 100, 0x81, 60, 0, 0x99, 36, 100);

        // its menu opens the drum kits; Room is program 8 on channel 10
        shadowOf(activity).clickMenuItem(R.id.fragmentMixerPercussionsActionProgram);
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.fragmentChannelProgramsRecyclerView);
        // Row 8 is labelled "8. Room"; tapping it sends program change 8 on channel 10 (0xC9).
        tapRow(list, 8, "8. Room");
        assertSent(0xC9, 8);
        assertEquals(8, activity.getMidiProject().getChannel(9).getProgram());
    }

    @Test
    public void channelsSettingsAndProgramList() {
        start();
        nav(R.id.nav_channels);
        RecyclerView channels = activity.findViewById(R.id.fragmentChannelsRecyclerView);
        // One row for each of the 16 MIDI channels.
        assertEquals(16, channels.getAdapter().getItemCount());
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle();
        assertEquals("channel_settings_fragment", shown().getTag());
        assertEquals("0. Acoustic Grand Piano", ((TextView) activity.findViewById(R.id.programButton)).getText().toString());
        drag(activity.findViewById(R.id.volumeSeekBar), 0.5f);
        assertSent(0xB0, 7, 63);
        // The volume text shows the same 63 that was sent as control change 7.
        assertEquals("63", ((TextView) activity.findViewById(R.id.volumeTextView)).getText().toString());
        // back from the background the stored volume is kept
        AppHost.background();
        assertEquals(63, activity.getMidiProject().getChannel(0).getCc(7));

        // the program line opens the GM programs with their images; a tap changes program and synth preset
        activity.findViewById(R.id.programButton).performClick();
        AppHost.idle();
        RecyclerView programs = activity.findViewById(R.id.fragmentChannelProgramsRecyclerView);
        // All 128 General MIDI programs are listed.
        assertEquals(128, programs.getAdapter().getItemCount());
        tapRow(programs, 40, "40. Violin");
        assertSent(0xC0, 40);
        // The tap also sets the synth preset of channel 1 to Violin.
        assertEquals("Violin", activity.getFluidSynthService().getChannelPreset(0).getName());
        ImageView image = programs.findViewHolderForAdapterPosition(40).itemView.findViewById(R.id.channelProgramIconImageView);
        assertEquals((int) GeneralMidiImagesInstrumentsUtils.getImageResourcesIds(activity.getResources()).get(40),
                shadowOf(image.getDrawable()).getCreatedFromResId());
        // The first pop returns to the channel settings, now showing the new program.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppHost.idle();
        assertEquals("40. Violin", ((TextView) activity.findViewById(R.id.programButton)).getText().toString());

        // the list's row menu opens the program list too
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppHost.idle();
        channels = activity.findViewById(R.id.fragmentChannelsRecyclerView);
        channels.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.optionMenuImageButton).performClick();
        // The row's option button opens a popup whose content is a ListView; item 0 opens the
        // program list.
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 0, 0);
        AppHost.idle();
        assertEquals("channel_program_fragment", shown().getTag());
    }

    @Test
    public void tempoAndTimeSignature() {
        start();
        bpmButton(R.id.fragmentDrumPadsActionBpm);
        assertEquals(ProjectBpmFragment.Companion.getTAG(), shown().getTag());
        drag(activity.findViewById(R.id.projectBpmSeekBar), 1 / 3f);
        assertBpm(100);
        View plus = activity.findViewById(R.id.plusButton);
        plus.performClick();
        assertBpm(101);
        activity.findViewById(R.id.minusButton).performClick();
        assertBpm(100);
        // a long press repeats every 50 ms until the finger lifts
        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Idling 200 ms after ACTION_UP leaves the value at 102, so the repeat stopped when the
        // finger lifted.
        assertBpm(102);
        // two taps half a second apart: 120 BPM
        activity.findViewById(R.id.tapButton).performClick();
        // The clock moves 500 ms between taps, and 60000 / 500 = 120 BPM.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        activity.findViewById(R.id.tapButton).performClick();
        assertBpm(120);

        // Pops the BPM screen so the pads menu offers the time signature.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.fragmentPadsActionTimeSignature);
        AppHost.idle();
        net.raltenix.midi_project.MidiProjectSequence sequence = activity.getMidiProject().getEditSequence();
        int numerator = sequence.getNumerator();
        int denominator = sequence.getDenominator();
        // Values taken before the clicks, so each one can be checked as changed by exactly one
        // step.
        int bars = sequence.getNumberOfBars();
        activity.findViewById(R.id.increaseNumeratorImageButton).performClick();
        activity.findViewById(R.id.decreaseDenominatorImageButton).performClick();
        activity.findViewById(R.id.increaseNumberOfBarImageButton).performClick();
        ViewGroup divisions = activity.findViewById(R.id.divisionButtonsLayout);
        // Picks the division button at the index where divisions_array holds 8.
        View eight = divisions.getChildAt(Arrays.stream(activity.getResources().getIntArray(R.array.divisions_array)).boxed()
                .collect(java.util.stream.Collectors.toList()).indexOf(8));
        eight.performClick();
        // Numerator up one, denominator down one, one more bar, and division 8.
        assertEquals(Arrays.asList(numerator + 1, denominator - 1, bars + 1, 8),
                Arrays.asList(sequence.getNumerator(), sequence.getDenominator(), sequence.getNumberOfBars(), sequence.getDivision()));
        assertEquals(String.valueOf(numerator + 1), ((TextView) activity.findViewById(R.id.numeratorTextView)).getText().toString());
        assertEquals("8", ((TextView) activity.findViewById(R.id.divisionTextView)).getText().toString());
        assertTrue(eight.isSelected());
    }

    @Test
    public void piano() {
        start();
        nav(R.id.nav_piano);
        assertEquals("piano_fragment", shown().getTag());
        android.widget.Spinner spinner = activity.findViewById(R.id.channelSpinner);
        // Spinner position 2 is channel 3, so the keys send with status 0x92.
        spinner.setSelection(2);
        AppHost.idle();
        ViewGroup keys = activity.findViewById(R.id.pianoLayout);
        // white keys from C (24): children 7, 8, 9, 11, 12 are C D E G A of 36..45, a C major pentatonic
        int[] white = {7, 8, 9, 11, 12};
        int[] notes = {36, 38, 40, 43, 45};
        for (int i = 0; i < white.length; i++) {
            // Each key is pressed without release; velocity is 115 for each note.
            touch(keys.getChildAt(white[i]), MotionEvent.ACTION_DOWN);
            assertSent(0x92, notes[i], 115);
        }
        ViewGroup c = (ViewGroup) keys.getChildAt(7);
        ViewGroup e = (ViewGroup) keys.getChildAt(9);
        // C and E stay selected while held down, but only C shows the second background.
        assertTrue(c.isSelected() && e.isSelected());
        assertEquals(View.VISIBLE, c.findViewById(R.id.secondBackgroundLayout).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.secondBackgroundLayout).getVisibility());
        // Releasing E sends note off 0x82 40 0 and clears its selection.
        touch(e, MotionEvent.ACTION_UP);
        assertSent(0x82, 40, 0);
        assertTrue(!e.isSelected());

        activity.findViewById(R.id.metronomeImageButton).performClick();
        // The metronome button switches on the view model's metronome and is shown as selected.
        assertTrue(activity.getViewModel().getMetronome());
        assertTrue(activity.findViewById(R.id.metronomeImageButton).isSelected());
        activity.findViewById(R.id.divisionImageButton).performClick();
        AppHost.idle();
        SequenceDivisionDialogFragment dialog = (SequenceDivisionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SequenceDivisionDialogFragment.TAG);
        ViewGroup fourths = dialog.getDialog().findViewById(R.id.divisionsFourthLayout);
        for (int i = 0; i < fourths.getChildCount(); i++) {
            // Clicks the button whose text is "8" in the dialog's row of divisions.
            if (((TextView) fourths.getChildAt(i)).getText().toString().equals("8")) fourths.getChildAt(i).performClick();
        }
        AppHost.idle();
        assertEquals(8, activity.getMidiProject().getEditSequence().getDivision());

        // menu: mixer, MIDI, BPM; back on the piano it still plays channel 3
        shadowOf(activity).clickMenuItem(R.id.fragmentPianoActionMixer);
        AppHost.idle();
        assertEquals("mixer_fragment", shown().getTag());
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.fragmentPianoActionMidiConnections);
        AppHost.idle();
        assertEquals("midi_connections_fragment", shown().getTag());
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppHost.idle();
        // After the mixer and connections screens, the piano still has channel 3 (position 2)
        // selected.
        assertEquals(2, ((android.widget.Spinner) activity.findViewById(R.id.channelSpinner)).getSelectedItemPosition());
        bpmButton(R.id.fragmentPianoActionBpm);
        assertEquals(ProjectBpmFragment.Companion.getTAG(), shown().getTag());
    }

    @Test
    public void pianoPositionsFollowNewValues() {
        // Built with one set of values, then given new ones; the checks below use only the new
        // ones.
        MidiNotesPianoPositions positions = new MidiNotesPianoPositions(3, 4, 1400);
        positions.setValues(5, 5, 700);
        // One x position for each of the 128 MIDI notes.
        assertEquals(128, positions.getXPositions().size());
        assertEquals(0, (int) positions.getXPositions().get(60));
    }

    /** The start past the intro, the stand-in device's input port connected. */
    private void start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_show_intro_screen), false).commit();
        activity = AppHost.start();
        MidiConnectorService connector = activity.getViewModel().midiConnectorLiveData().getValue();
        connector.connectInputPort(connector.getInputPorts().get(0));
        AppHost.idle();
        // The synth loads its preset on another thread, so this waits up to 500 × 10 ms = 5 s for
        // channel 1's preset; an interruption fails the test.
        for (int i = 0; i < 500 && FluidSynthStandIn.last().channel(0).preset == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        AppHost.idle();
        // Bytes sent during the start are skipped, so the first assertSent sees only what the test
        // causes.
        sentMark = MidiStandIn.get().device.received().length;
    }

    private void nav(int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }

    private void bpmButton(int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView()
                .findViewById(R.id.action_item_button).performClick();
        AppHost.idle();
    }

    private Fragment shown() {
        // Only fragment_container is read, not the fullscreen container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The bytes sent to the device since the last check are exactly these. */
    private void assertSent(int... expected) {
        byte[] all = MidiStandIn.get().device.received();
        // The expected bytes must match exactly, with nothing left over, before the mark moves to
        // the buffer's end.
        assertArrayEquals(bytes(expected), Arrays.copyOfRange(all, sentMark, all.length));
        sentMark = all.length;
    }

    private void assertBpm(int bpm) {
        assertEquals(bpm, (int) activity.getMidiProject().getBpm());
        assertEquals(String.valueOf(bpm), ((TextView) activity.findViewById(R.id.bpmTextView)).getText().toString());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Casting keeps the low 8 bits: 0x99 becomes -103 as a byte.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** A finger taps the seek bar at this fraction of its track. */
    private static void drag(SeekBar bar, float fraction) {
        // x is the left padding plus the track width times fraction; with width 200 and paddings
        // of 10 each, 0.5 gives 10 + 180 × 0.5 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the same point, half the bar's height, make a tap at x.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private static void touch(View key, int action) {
        ((ViewGroup) key).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        AppHost.idle();
    }

    private static void tapRow(RecyclerView list, int position, String label) {
        // Scrolling first makes the row bound, so findViewHolderForAdapterPosition does not return
        // null.
        list.scrollToPosition(position);
        AppHost.idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertEquals(label, ((TextView) row.itemView.findViewById(R.id.channelProgramLabelTextView)).getText().toString());
        row.itemView.performClick();
        AppHost.idle();
        // The view holder is fetched again after the click, because the row may have been rebound.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.channelProgramSelectedImageView).getVisibility());
    }
}
