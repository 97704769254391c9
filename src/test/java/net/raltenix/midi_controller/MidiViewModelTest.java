/*
 * Exercises the view model through the running app against MidiStandIn. It covers MIDI from the
 * device reaching the project, the synth and the sliders, the send-MIDI-clock switch and the
 * notification's start and stop buttons, reconnection from stored port ids, and unbinding on
 * finish. The static helpers startPastIntro, receivedSince, touch and slider are shared with
 * MidiConnectionsTest. Byte checks take the length of device.received() as a mark before an action
 * and compare only the bytes after it.
 */
package net.raltenix.midi_controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.stubs.midi.MidiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** The view model against the MIDI stand-in device, through the app from its start (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class MidiViewModelTest {

    static MainActivity startPastIntro() {
        // commit() is synchronous, so the stored false is already there when AppHost.start
        // launches MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_show_intro_screen), false)
                .commit();
        return AppHost.start();
    }

    /** What the device received since {@code from} bytes. */
    static byte[] receivedSince(int from) {
        byte[] all = MidiStandIn.get().device.received();
        // from must not exceed the buffer's length, or copyOfRange throws; with 16 bytes received
        // and from = 10, the last 6 are returned.
        return Arrays.copyOfRange(all, from, all.length);
    }

    static void touch(View view, int action) {
        // A single event at (1, 1) inside the view, down time 0 and meta state 0; the idle runs
        // whatever the handler posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        AppHost.idle();
    }

    /** The pads screen's slider {@code index} as its seekbar shows it (0 bottom .. 100 top). */
    static int slider(MainActivity activity, int index) {
        ViewGroup sliders = activity.findViewById(R.id.slidersLayout);
        View seekbar = sliders.getChildAt(index).findViewById(R.id.seekbar);
        // valueY is read by reflection and counts from the top, so 100 - valueY turns it around: a
        // valueY of 0 gives 100.
        return 100 - (int) ReflectionHelpers.getField(seekbar, "valueY");
    }

    @Test
    public void externalCcProgramAndPitchBendReachProjectSynthAndSliders() throws Exception {
        // With premium enabled, checking an output row connects it instead of opening the purchase
        // dialog as in MidiConnectionsTest.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_iab_premium_enable), true).commit();
        MainActivity activity = startPastIntro();
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        ViewGroup outputs = activity.findViewById(R.id.midiOutputsLayout);
        // Connecting the first output row is what lets the device's sends reach the app in this
        // test.
        outputs.getChildAt(0).findViewById(R.id.connectCheckBox).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();

        MidiStandIn.Device device = MidiStandIn.get().device;
        // Control change 7 set to 127 on channel 10, program 5 on channel 1, then the highest
        // pitch bend on channel 1.
        device.send(0xB9, 7, 127);
        device.send(0xC0, 5);
        device.send(0xE0, 0x7F, 0x7F);
        AppHost.idle();
        assertEquals(127, activity.getMidiProject().getChannel(9).getCc(7));
        assertEquals(127, FluidSynthStandIn.last().channel(9).cc[7]);
        assertEquals(5, activity.getMidiProject().getChannel(0).getProgram());
        List<byte[]> synth = FluidSynthStandIn.last().messages();
        // Only the newest synth message is checked: it is the program change.
        assertArrayEquals(new byte[] {(byte) 0xC0, 5}, synth.get(synth.size() - 1));
        // Both sliders end at their top, 100.
        assertEquals(100, slider(activity, 0));
        assertEquals(100, slider(activity, 1));
    }

    @Test
    public void sendMidiClockSwitchThenNotificationStartAndStopReachTheDevice() throws Exception {
        MainActivity activity = startPastIntro();
        MidiConnectorService connector = activity.getMidiConnectorService();
        // Connects the device's input port directly on the service, without the UI, so clock bytes
        // can reach the device.
        connector.connectInputPort(connector.getInputPorts().get(0));
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        activity.findViewById(R.id.outputSettingsImageButton).performClick();
        AppHost.idle();
        Dialog settings = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MidiOutputsSettingsDialogFragment.TAG)).getDialog();
        // The switch takes effect only after OK is pressed, which then sets sendMidiClock in the
        // project's settings.
        settings.findViewById(R.id.sendMidiClockSwitch).performClick();
        settings.findViewById(R.id.buttonOnOk).performClick();
        assertTrue(activity.getMidiProject().getMidiSettings().getSendMidiClock());

        // Reads the notification posted under tag "TAG" and id 1.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("TAG", 1);
        // Inflates the notification's RemoteViews into real views so its buttons can be clicked.
        View buttons = notification.contentView.apply(activity, new FrameLayout(activity));
        int sent = MidiStandIn.get().device.received().length;
        buttons.findViewById(R.id.notificationStartImageButton).performClick();
        AppHost.idle();
        byte[] started = receivedSince(sent);
        // Clock ticks come from another thread, so this polls every 10 ms for up to 5 s until at
        // least two 0xF8 ticks arrive.
        for (long end = System.currentTimeMillis() + 5000; count(started, 0xF8) < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            started = receivedSince(sent);
        }
        int fa = indexOf(started, 0xFA);
        // Start (0xFA) must come before the first tick, and at least two ticks must follow.
        assertTrue(fa >= 0 && fa < indexOf(started, 0xF8) && count(started, 0xF8) >= 2);

        sent = MidiStandIn.get().device.received().length;
        buttons.findViewById(R.id.notificationStopImageButton).performClick();
        AppHost.idle();
        // Ticks are dropped so that stop (0xFC) and the 16 control changes after it are
        // contiguous.
        byte[] stopped = withoutTicks(receivedSince(sent));
        int fc = indexOf(stopped, 0xFC);
        assertTrue(fc >= 0);
        for (int channel = 0; channel < 16; channel++) {
            // Control change 123 with value 127 on each of the 16 channels right after stop; for
            // channel 9 that is 0xB9 123 127 at fc + 28 to fc + 30.
            assertArrayEquals(new byte[] {(byte) (0xB0 + channel), 123, 127},
                    Arrays.copyOfRange(stopped, fc + 1 + 3 * channel, fc + 4 + 3 * channel));
        }
    }

    @Test
    public void storedPortIdsConnectAgainOnStartAndWhenTheDeviceIsAddedAgain() throws Exception {
        MidiStandIn.Device device = MidiStandIn.get().device;
        MidiPortWrapper in = new MidiPortWrapper(device.info, 1, 0);
        MidiPortWrapper out = new MidiPortWrapper(device.info, 2, 0);
        // A fresh MidiConnectorService is used here only to compute the ids stored in the
        // preferences before the app starts.
        MidiConnectorService ids = new MidiConnectorService();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_midi_ports_input_ids), ids.getId(in))
                .putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_midi_ports_output_ids), ids.getId(out))
                .commit();
        MidiConnectorService connector = startPastIntro().getMidiConnectorService();
        // Both stored ports are connected during the start itself, with no UI action.
        assertTrue(connector.isPortConnected(in) && connector.isPortConnected(out));

        MidiStandIn.get().detach();
        AppHost.idle();
        // Detaching the device drops both connections.
        assertFalse(connector.isPortConnected(in) || connector.isPortConnected(out));
        MidiStandIn.get().attach();
        AppHost.idle();
        // Re-attaching reconnects both ports from the stored ids.
        assertTrue(connector.isPortConnected(in) && connector.isPortConnected(out));
    }

    @Test
    public void finishedActivityUnbindsTheViewModelsServices() {
        ActivityController<MainActivity> controller = ShellJobsTest.launch();
        // Finishing, then pausing, stopping and destroying, must leave no bound service connection
        // in the application.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    private static int indexOf(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            // & 0xFF compares the byte as unsigned, so 0xF8, stored as -8, matches value 0xF8;
            // returns the first index, or -1 when absent.
            if ((bytes[i] & 0xFF) == value) return i;
        }
        return -1;
    }

    /** The bytes without clock ticks (a tick thread's last F8 may still cross a stop). */
    private static byte[] withoutTicks(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : bytes) {
            // The same unsigned comparison as indexOf; every other byte is kept in order.
            if ((b & 0xFF) != 0xF8) out.write(b);
        }
        return out.toByteArray();
    }

    private static int count(byte[] bytes, int value) {
        int n = 0;
        for (byte b : bytes) {
            // Counts every unsigned match; for example, three 0xF8 ticks give 3.
            if ((b & 0xFF) == value) n++;
        }
        return n;
    }
}
