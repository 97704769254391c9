/*
 * Drives the MIDI connections screens through the app's UI against the MidiStandIn device and the
 * virtual device service. The tests cover connecting and disconnecting ports from the
 * banner-opened screen, another app opening the virtual device, the device being detached and
 * attached while the screen is open, and a Bluetooth LE scan. Each test starts past the intro with
 * MidiViewModelTest.startPastIntro. After each click it calls AppHost.idle so the main-looper work
 * posted by that click runs before the next assertion. Pad bytes are read either from the device's
 * received buffer, past a length taken just before, or from a receiver the test connects itself.
 */
package net.raltenix.midi_controller;

import static net.raltenix.midi_controller.MidiViewModelTest.receivedSince;
import static net.raltenix.midi_controller.MidiViewModelTest.slider;
import static net.raltenix.midi_controller.MidiViewModelTest.startPastIntro;
import static net.raltenix.midi_controller.MidiViewModelTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.midi.MidiDispatcher;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.midi_controller.synth.MidiVirtualDeviceService;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.stubs.midi.MidiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;

/** The MIDI connections screens against the MIDI stand-in device, through the app's UI (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class MidiConnectionsTest {

    /**
     * Returns the fragment only when it has a view and that view is shown; otherwise null, which
     * lets tests assert with assertNull that a screen has gone.
     */
    private static Fragment shown(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null && fragment.getView().isShown() ? fragment : null;
    }

    /** The rows of the connections screen's port list {@code listId}. */
    private static ViewGroup list(MainActivity activity, int listId) {
        // The connections screen must be showing: if shown returns null, getView() here throws a
        // NullPointerException.
        return shown(activity, MidiConnectionsFragment.TAG).getView().findViewById(listId);
    }

    private static CheckBox box(MainActivity activity, int listId) {
        return list(activity, listId).getChildAt(0).findViewById(R.id.connectCheckBox);
    }

    private static void back(MainActivity activity) {
        // Back goes through the OnBackPressedDispatcher as the system back key would, and the idle
        // lets the fragment transaction it triggers complete.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
    }

    private static String virtualDeviceLine(MainActivity activity) {
        return ((TextView) shown(activity, MidiConnectionsFragment.TAG).getView()
                .findViewById(R.id.midiVirtualDeviceOutputsTextView)).getText().toString();
    }

    @Test
    public void screenFromBannerConnectsInputForThePadsGatesOutputAndBannerFollows() {
        MainActivity activity = startPastIntro();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String inputIdsKey = activity.getString(R.string.prefs_midi_ports_input_ids);
        MidiConnectorService connector = activity.getMidiConnectorService();
        MidiPortWrapper in = connector.getInputPorts().get(0);
        // Tapping the banner's view opens the connections screen; the idle commits that fragment
        // transaction before the rows are read.
        shown(activity, NoMidiConnectionFragment.TAG).getView().performClick();
        AppHost.idle();

        assertEquals("Stand-in MIDI", box(activity, R.id.midiInputsLayout).getText().toString());
        assertEquals("Stand-in MIDI", box(activity, R.id.midiOutputsLayout).getText().toString());
        // The virtual device line reads "Output not connected" until another app opens the virtual
        // device's output port, as the next test shows.
        assertEquals("Output not connected", ((TextView) shown(activity, MidiConnectionsFragment.TAG).getView()
                .findViewById(R.id.midiVirtualDeviceOutputsTextView)).getText().toString());
        // The row's info button opens a dialog whose standard message view holds the port
        // description.
        list(activity, R.id.midiInputsLayout).getChildAt(0).findViewById(R.id.infoButton).performClick();
        TextView description = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(description.getText().toString().contains("Name: Stand-in MIDI"));
        ShadowDialog.getLatestDialog().dismiss();

        // Without the premium preference, checking an output row shows the purchase dialog and
        // leaves the checkbox and the port unconnected.
        box(activity, R.id.midiOutputsLayout).performClick();
        AppHost.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment"));
        assertFalse(box(activity, R.id.midiOutputsLayout).isChecked());
        assertFalse(connector.isPortConnected(connector.getOutputPorts().get(0)));

        // Checking an input row connects the port and stores its id under the input ids
        // preference, which auto-connects it on later starts.
        box(activity, R.id.midiInputsLayout).performClick();
        AppHost.idle();
        assertTrue(connector.isPortConnected(in));
        assertEquals(connector.getId(in), prefs.getString(inputIdsKey, null));
        // Clearing auto-connect removes only the stored id: the port stays connected, as the pad
        // bytes reaching the device below show.
        shadowOf(activity).clickMenuItem(R.id.action_clear_auto_connect);
        assertNull(prefs.getString(inputIdsKey, null));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment")).dismiss();
        // Once the port is connected, the banner is no longer shown when the pads come back.
        back(activity);
        assertNull(shown(activity, NoMidiConnectionFragment.TAG));
        // Mark the device's byte count so receivedSince returns only what the pad sends.
        int sent = MidiStandIn.get().device.received().length;
        View pad = activity.findViewById(R.id.buttonLayout);
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
        // Note on for channel 10 (0x99), note 36, velocity 110, then note off (0x89), note 36,
        // velocity 0.
        assertArrayEquals(new byte[] {(byte) 0x99, 36, 110, (byte) 0x89, 36, 0}, receivedSince(sent));

        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        // Unchecking the input row disconnects the port, so the pads show the banner again after
        // going back.
        box(activity, R.id.midiInputsLayout).performClick();
        back(activity);
        assertFalse(connector.isPortConnected(in));
        assertNotNull(shown(activity, NoMidiConnectionFragment.TAG));
    }

    @Test
    public void virtualDeviceOpenedByAnotherAppGetsThePadsAndPlaysIntoTheApp() throws Exception {
        MainActivity activity = startPastIntro();
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        // virtualDeviceLine reads the same status text the banner-opened screen showed in the
        // first test.
        assertEquals("Output not connected", virtualDeviceLine(activity));

        // Android creates the service when another app opens the device; that app connects to the output port,
        // and Android's MidiDeviceServer reports the port status to the service.
        MidiVirtualDeviceService service = Robolectric.buildService(MidiVirtualDeviceService.class).create().get();
        AppHost.idle();
        ByteArrayOutputStream otherApp = new ByteArrayOutputStream();
        ((MidiDispatcher) service.getOutputPortReceivers()[0]).getSender().connect(new MidiReceiver() {
            @Override public void onSend(byte[] msg, int offset, int count, long timestamp) {
                otherApp.write(msg, offset, count);
            }
        });
        // One input port that is not open and one output port with an open count of 1; the service
        // reacts by updating the screen to "Output connected".
        service.onDeviceStatusChanged(new MidiDeviceStatus(service.getDeviceInfo(), new boolean[] {false}, new int[] {1}));
        AppHost.idle();
        assertEquals("Output connected", virtualDeviceLine(activity));

        back(activity);
        View pad = activity.findViewById(R.id.buttonLayout);
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
        // The same note on and note off pair the device got in the first test now reaches the app
        // that opened the virtual device.
        assertArrayEquals(new byte[] {(byte) 0x99, 36, 110, (byte) 0x89, 36, 0}, otherApp.toByteArray());

        // the other app writes into the input port: Android's MidiDeviceServer hands the bytes to this receiver
        MidiReceiver input = service.onGetInputPortReceivers()[0];
        // Control change 7 set to 127 on channel 10, then program 5 on channel 1, then pitch bend
        // 0x7F 0x7F on channel 1, the highest 14-bit value (16383).
        input.send(new byte[] {(byte) 0xB9, 7, 127}, 0, 3);
        input.send(new byte[] {(byte) 0xC0, 5}, 0, 2);
        input.send(new byte[] {(byte) 0xE0, 0x7F, 0x7F}, 0, 3);
        AppHost.idle();
        assertEquals(127, activity.getMidiProject().getChannel(9).getCc(7));
        assertEquals(127, FluidSynthStandIn.last().channel(9).cc[7]);
        assertEquals(5, activity.getMidiProject().getChannel(0).getProgram());
        // After the highest pitch bend, slider 1 stands at the top of its 0 to 100 range.
        assertEquals(100, slider(activity, 1));

        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        // Closing the service returns the connections screen to "Output not connected".
        service.onClose();
        AppHost.idle();
        assertEquals("Output not connected", virtualDeviceLine(activity));
    }

    @Test
    public void deviceAddedSnackbarManagesAndBothListsFollowTheDevice() throws Exception {
        MainActivity activity = startPastIntro();
        // Detaching and re-attaching the device raises the snackbar whose action opens the
        // connections screen.
        MidiStandIn.get().detach();
        MidiStandIn.get().attach();
        AppHost.idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppHost.idle();
        assertNotNull(shown(activity, MidiConnectionsFragment.TAG));

        MidiStandIn.get().detach();
        AppHost.idle();
        // While the device is detached, both port lists are empty; they follow the device without
        // leaving the screen.
        assertEquals(0, list(activity, R.id.midiOutputsLayout).getChildCount());
        assertEquals(0, list(activity, R.id.midiInputsLayout).getChildCount());
        MidiStandIn.get().attach();
        AppHost.idle();
        assertEquals(1, list(activity, R.id.midiOutputsLayout).getChildCount());
        assertEquals(1, list(activity, R.id.midiInputsLayout).getChildCount());

        back(activity);
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_piano, 0);
        AppHost.idle();
        shadowOf(activity).clickMenuItem(R.id.fragmentPianoActionMidiConnections);
        AppHost.idle();
        assertNotNull(shown(activity, MidiConnectionsFragment.TAG));
    }

    @Test
    public void bluetoothScanListsFoundDevicesAndOpensTheTappedOne() {
        MainActivity activity = startPastIntro();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter reports Bluetooth as enabled so the scan screen can start a scan.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).clickMenuItem(R.id.fragmentDrumPadsActionMidi);
        AppHost.idle();
        shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
        // Robolectric records the started activity without launching it, so the scan activity is
        // built here from that same intent.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        MidiBluetoothDeviceScanActivity scanActivity =
                Robolectric.buildActivity(MidiBluetoothDeviceScanActivity.class, scan).setup().get();
        // location granted from the request: the scan starts and the menu offers Stop
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant with the request code the scan activity used when it asked for
        // location, as Android would after the user allowed it.
        scanActivity.onRequestPermissionsResult(shadowOf(scanActivity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(((Toolbar) scanActivity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_stop).isVisible());

        shadowOf(scanActivity).clickMenuItem(R.id.menu_stop);
        // Stopping unregisters the LE scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(scanActivity).clickMenuItem(R.id.menu_scan);
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("BLE keys");
        // menu_scan registered a new callback; calling it reports one device with an RSSI of -50
        // and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(found, -50, new byte[0]);
        AppHost.idle();
        RecyclerView list = scanActivity.findViewById(R.id.listview);
        // The list is measured and laid out by hand so its row views exist for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        assertEquals("BLE keys", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.device_address)).getText().toString());
        // a tap just after another device is found, before the next layout, does nothing
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -50, new byte[0]);
        // This tap lands on a row laid out before the second device was found, and per the comment
        // above it has no effect.
        row.performClick();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // After a new layout, row 0 is fetched again, because the old view may no longer be bound
        // to a device.
        row = list.getChildAt(0);

        row.performClick();
        AppHost.idle();
        assertEquals("Bluetooth device connected.", ShadowToast.getTextOfLatestToast());
        // Opening the tapped device shows the connected toast and finishes the scan activity.
        assertTrue(scanActivity.isFinishing());
    }
}
