/*
 * Builds raw MIDI messages as byte arrays. Channel messages are a status byte, made of the message
 * type plus a zero-based channel, followed by one or two data bytes. System real-time messages are
 * a single byte each, for clock start, stop, continue and timing tick. Nothing is range-checked,
 * so callers must pass channels 0 to 15 and data values 0 to 127; a larger channel spills into the
 * next status type.
 */
package net.raltenix.midi_controller.utils;

public class MidiBufferUtils {
    public static byte[] getControllerBuffer(int channel, int controller, int value) {
        byte[] res = new byte[3];
        // Control change: channel 9 gives status 0xB9, followed by the controller number and its
        // value.
        res[0] = (byte) (0xB0 + channel);
        res[1] = (byte) controller;
        res[2] = (byte) value;
        return res;
    }

    public static byte[] getExpandedClockStart() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0xFA;
        return buffer;
    }
    public static byte[] getExpandedClockStop() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0xFC;
        return buffer;
    }
    public static byte[] getExpandedClockContinue() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0xFB;
        return buffer;
    }
    public static byte[] getExpandedClockClock() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0xF8;
        return buffer;
    }
    public static byte[] getNoteOnBuffer (int note, int channel, int velocity) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) (0x90 + channel);
        buffer[1] = (byte) note;
        buffer[2] = (byte) velocity;
        return buffer;
    }
    public static byte[] getNoteOffBuffer (int note, int channel) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) (0x80 + channel);
        buffer[1] = (byte)note;
        // Note-off always carries a release velocity of 0.
        buffer[2] = 0;
        return buffer;
    }

    public static byte[] getProgramBuffer(int channel, int number) {
        byte[] res = new byte[2];
        res[0] = (byte) (0xC0 + channel);
        res[1] = (byte) number;
        return res;
    }

    public static byte[] getPitchBendBuffer(int channel, int value) {
        // Splits a 14-bit bend value into two 7-bit bytes, low byte first: the centre value 8192
        // gives LSB 0 and MSB 64. Values above 16383 would set the top bit of the MSB.
        byte lsb = (byte) value;
        lsb &= 127;
        byte msb = (byte) (value >> 7);
        return MidiBufferUtils.getPitchBendBuffer(channel, lsb, msb);
    }

    public static byte[] getPitchBendBuffer(int channel, byte lsb, byte msb) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) (0xE0 + channel);
        buffer[1] = lsb;
        buffer[2] = msb;
        return buffer;
    }
}
