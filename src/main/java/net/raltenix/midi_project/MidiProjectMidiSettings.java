/*
 * Holds two independent MIDI clock flags, one for listening and one for sending; both are false
 * after construction and change only through their setters.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiSettings implements Serializable {
    private boolean listenMidiClock=false;
    private boolean sendMidiClock=false;

    MidiProjectMidiSettings(){

    }

    public boolean getListenMidiClock() {
        return listenMidiClock;
    }

    public void setListenMidiClock(boolean listenMidiClock) {
        this.listenMidiClock = listenMidiClock;
    }

    public boolean getSendMidiClock() {
        return sendMidiClock;
    }

    public void setSendMidiClock(boolean sendMidiClock) {
        this.sendMidiClock = sendMidiClock;
    }
}
