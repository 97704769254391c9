/*
 * Standard MIDI control-change numbers for data entry, registered parameter selection and channel
 * mode commands, used as the controller byte of a control-change message.
 */
package net.raltenix.midi_controller.utils;

public class EnumMidiController {
    public static final int DATA_ENTRY = 6;
    public static final int REGISTER_PARAMETER_LSB = 100;
    public static final int REGISTER_PARAMETER_MSB = 101;
    public static final int ALL_CONTROLLERS_OFF = 121;
    public static final int ALL_NOTES_OFF = 123;
}
