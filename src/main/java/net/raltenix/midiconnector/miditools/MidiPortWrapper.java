package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;

import java.util.Objects;

/**
 * One port of a MIDI device: type 1 is an input port (the app sends to it), type 2 an output port
 * (the app receives from it), as MidiDeviceInfo.PortInfo.TYPE_INPUT / TYPE_OUTPUT.
 * Equal by value (device, type, index), so a port looked up again matches the one connected.
 */
public class MidiPortWrapper {
    private final MidiDeviceInfo deviceInfo;
    private final int type;
    private final int portIndex;

    public MidiPortWrapper(MidiDeviceInfo deviceInfo, int type, int portIndex) {
        this.deviceInfo = deviceInfo;
        this.type = type;
        this.portIndex = portIndex;
    }

    public MidiDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getType() {
        return type;
    }

    public int getPortIndex() {
        return portIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MidiPortWrapper)) {
            return false;
        }
        MidiPortWrapper other = (MidiPortWrapper) o;
        return type == other.type && portIndex == other.portIndex && Objects.equals(deviceInfo, other.deviceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceInfo, type, portIndex);
    }
}
