// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.event;

public class Controller extends ChannelEvent {
    private final int controllerType;
    private final int value;

    public Controller(long tick, int channel, int controllerType, int value) {
        this(tick, 0, channel, controllerType, value);
    }

    Controller(long tick, long delta, int channel, int controllerType, int value) {
        super(tick, delta, channel);
        this.controllerType = controllerType;
        this.value = value;
    }

    public int getControllerType() {
        return controllerType;
    }

    public int getValue() {
        return value;
    }
}
