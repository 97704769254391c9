/*
 * Checks that the app's MIDI service reports its device names from the synth device-info XML
 * resource, which it reads through the Robolectric application context.
 */
package net.raltenix.midi_controller.synth;

import static org.junit.Assert.assertEquals;

import net.raltenix.midi_controller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MidiVirtualDeviceServiceUtilsTest {

    @Test
    public void devicesNamesAreReadFromTheDeviceInfoXml() {
        // Comparing against a one-element list means that an extra or missing device entry in the
        // XML fails the test.
        assertEquals(Arrays.asList("MIDI Controller Synth"), MidiVirtualDeviceServiceUtils.INSTANCE
                .getAppMidiServiceDevicesNames(RuntimeEnvironment.getApplication(), R.xml.synth_device_info));
    }
}
