/*
 * Holds how incoming MIDI input is mapped: one flag for redirecting event channels and a fixed
 * table of 128 controller entries indexed by controller number 0–127. The constructor fills every
 * slot with an entry whose type, channel and sequence index are -1 and whose behavior starts as
 * BEHAVIOR_MOMENTARY. No code here replaces a slot, so getControllersMapping returns a non-null
 * entry for any in-range number, and callers edit that entry in place through its setters.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiInputsMapping implements Serializable{
    public static int BEHAVIOR_DEFAULT = 0;
    public static int BEHAVIOR_MOMENTARY = 1;
    public static int BEHAVIOR_TOGGLE = 2;

    private boolean mapEventsChannelsToCurrentTrackChannel;

    /**
     * Indexed by controller number; the length 128 matches the bound checked in
     * getControllersMapping.
     */
    private final MidiProjectMidiControllerMapping[] controllersMappings=new MidiProjectMidiControllerMapping[128];

    MidiProjectMidiInputsMapping(){
        for(int i=0;i<controllersMappings.length;i++){
            controllersMappings[i]=new MidiProjectMidiControllerMapping(-1,-1,-1);
        }
    }

    public boolean mapEventsChannelsToCurrentTrackChannel() {
        return mapEventsChannelsToCurrentTrackChannel;
    }

    public void setMapEventsChannelsToCurrentTrackChannel(boolean mapEventsChannelsToCurrentTrackChannel) {
        this.mapEventsChannelsToCurrentTrackChannel = mapEventsChannelsToCurrentTrackChannel;
    }

    /**
     * Returns the live entry, not a copy, so setters on it change this mapping; numbers outside
     * 0–127, such as 128 or -1, give null.
     */
    public MidiProjectMidiControllerMapping getControllersMapping(int controllerNo) {
        if(controllerNo>=0 && controllerNo<128)
            return controllersMappings[controllerNo];
        else
            return null;
    }

    /**
     * Non-static inner class, so each entry holds a reference to its enclosing
     * MidiProjectMidiInputsMapping and serializing an entry also serializes that enclosing object.
     */
    public class MidiProjectMidiControllerMapping  implements Serializable {
        int type;

        private int channel;
        private int sequenceIndex;

        /**
         * The constructor does not set this, so every new entry starts momentary; setBehavior
         * stores any int without checking it against the BEHAVIOR constants.
         */
        private int behavior =MidiProjectMidiInputsMapping.BEHAVIOR_MOMENTARY;


        MidiProjectMidiControllerMapping( int type, int channel, int sequenceIndex){
            this.type=type;
            this.channel=channel;
            this.sequenceIndex=sequenceIndex;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getChannel() {
            return channel;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public void setSequenceIndex(int sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
        }

        public int getBehavior() {
            return behavior;
        }

        public void setBehavior(int behavior) {
            this.behavior = behavior;
        }
    }

}
