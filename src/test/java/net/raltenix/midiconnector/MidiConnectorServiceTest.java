package net.raltenix.midiconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.stubs.midi.MidiStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MidiConnectorService against the MIDI stand-in's external device (installed for every test). */
@RunWith(RobolectricTestRunner.class)
public class MidiConnectorServiceTest {
    /**
     * Callback names in arrival order. JUnit creates a new test instance per test, so this list
     * starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private MidiConnectorService service;

    @Before
    public void bind() {
        service = start();
        service.setListener(new MidiConnectorService.MidiConnectorListener() {
            @Override public void onDeviceOpenFailed(MidiDeviceInfo info) { events.add("open failed"); }
            @Override public void onInputPortConnected(MidiPortWrapper p) { events.add("in connected"); }
            @Override public void onInputPortConnectionFailed(MidiPortWrapper p) { events.add("in failed"); }
            @Override public void onOutputPortConnected(MidiPortWrapper p) { events.add("out connected"); }
            @Override public void onOutputPortConnectionFailed(MidiPortWrapper p) { events.add("out failed"); }
            @Override public void onDeviceAdded(MidiDeviceInfo info) { events.add("added"); }
            @Override public void onDeviceRemoved(MidiDeviceInfo info) { events.add("removed"); }
            // Only count bytes from offset are written, so padding around the message never
            // reaches received.
            @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
                received.write(data, offset, count);
            }
        });
    }

    private static MidiConnectorService start() {
        MidiConnectorService s = Robolectric.buildService(MidiConnectorService.class).create().get();
        // onBind returns the LocalBinder, which hands back the service itself.
        return ((MidiConnectorService.LocalBinder) s.onBind(new Intent())).getService();
    }

    private static void idle() {
        // Runs tasks posted to the main looper so that connection and device callbacks have fired
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedInputPortGetsSentBytes() {
        MidiStandIn.Device device = MidiStandIn.get().device;
        assertEquals(Arrays.asList(new MidiPortWrapper(device.info, 1, 0)), service.getInputPorts());
        MidiPortWrapper in = service.getInputPorts().get(0);

        service.connectInputPort(in);
        idle();
        assertTrue(service.isPortConnected(in));
        assertEquals(Arrays.asList("in connected"), events);
        // Only bytes 1 to 3 of the five-byte array are sent, so the device receives 90 3C 64
        // without the zero padding.
        service.sendToConnectedInputs(new byte[] {0, (byte) 0x90, 60, 100, 0}, 1, 3);
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, device.received());

        // After disconnecting, the note-off is not delivered, and the device still holds only the
        // 3 earlier bytes.
        service.disconnectInputPort(in);
        service.sendToConnectedInputs(new byte[] {(byte) 0x80, 60, 0}, 0, 3);
        assertFalse(service.isPortConnected(in));
        assertEquals(3, device.received().length);
    }

    @Test
    public void connectedOutputPortBytesReachListener() throws Exception {
        assertEquals(1, service.getOutputPorts().size());
        service.connectOutputPort(service.getOutputPorts().get(0));
        idle();
        // The device's outgoing control change must arrive through onSend as exactly B0 07 7F.
        MidiStandIn.get().device.send(0xB0, 7, 127);
        assertArrayEquals(new byte[] {(byte) 0xB0, 7, 127}, received.toByteArray());
        assertEquals(Arrays.asList("out connected"), events);
    }

    @Test
    public void detachAndAttachAreReported() throws Exception {
        // Detaching empties both port lists and attaching restores the input port. The listener
        // sees "removed" and then "added".
        MidiStandIn.get().detach();
        idle();
        assertTrue(service.getInputPorts().isEmpty());
        assertTrue(service.getOutputPorts().isEmpty());
        MidiStandIn.get().attach();
        idle();
        assertEquals(1, service.getInputPorts().size());
        assertEquals(Arrays.asList("removed", "added"), events);
    }

    @Test
    public void portIdIsStableAndFindsThePortAgain() {
        MidiPortWrapper out = service.getOutputPorts().get(0);
        String id = service.getId(out);
        // The id holds no '|' and differs between the input and output of the same device. A fresh
        // service resolves it to an equal port, so the id does not depend on the service instance.
        assertFalse(id.contains("|"));
        assertFalse(id.equals(service.getId(service.getInputPorts().get(0))));
        assertEquals(out, start().findPortById(id));
    }
}
