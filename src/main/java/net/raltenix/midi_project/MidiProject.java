/*
 * Holds the whole state of a MIDI project in one serializable object: tempo, resolution and scale,
 * 16 channels, tracks, sequences, soundfont entries, and controllers maps with their pads, xy pads
 * and sliders, plus which map and sequence are being edited. Most callers address items by list
 * position. Channels, tracks, sequences and maps also carry ids from per-kind counters that are
 * incremented before use, so the first id of each kind is 1. Mutators check the position, change
 * the model and then, if a listener is set, report the change to OnUpdateListener. The listener is
 * transient, so a project restored by Java serialization has none until setListener is called.
 * checkVersion replaces null or empty members of loaded data with defaults and should run before
 * the project is used.
 */
package net.raltenix.midi_project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default Java serialization writes every non-transient field below, so a field added here is null
 * or zero in data saved without it unless checkVersion fills it in.
 */
public class MidiProject implements Serializable {
    /**
     * Only read by getVersion and logged by checkVersion; nothing here assigns it after the
     * initializer.
     */
    private int version = 0;

    /**
     * Ticks-per-unit value handed to the first sequence by the constructor; later changes through
     * setResolution do not reach sequences that already exist.
     */
    private int resolution = 96;

    /**
     * Used as the tempo of the first sequence created by the constructor.
     */
    private float bpm = 90;

    /**
     * Kept within 0..127 by setScaleRootNote.
     */
    private int scaleRootNote = 0;

    /**
     * No setter exists; callers change the scale by editing the live list from getScaleIntervals.
     */
    private ArrayList<Integer> scaleIntervals = new ArrayList<Integer>();

    /**
     * The constructor fills exactly 16 entries in order, so a channel's position equals its
     * channel index, and getChannelByTrackId relies on that when it uses a track's channel number
     * as a position.
     */
    private ArrayList<MidiProjectChannel> channels = new ArrayList<MidiProjectChannel>();

    // channels id generator while runtime
    private int lastChannelId = 0;

    /**
     * Starts as [7] and stays sorted and free of duplicates as long as entries are added through
     * addCcTypeValueToReload.
     */
    private ArrayList<Integer> ccsTypesValuesToReload = new ArrayList<Integer>();

    /**
     * Position 0 is never removed by deleteTrackById, so the constructor's track always stays
     * first.
     */
    private ArrayList<MidiProjectTrack> tracks = new ArrayList<MidiProjectTrack>();

    // tracks id generator while runtime
    private int lastTrackId = 0;

    private int soloTrackIndex = -1;

    /**
     * editSequenceIndex is a position in this list.
     */
    private ArrayList<MidiProjectSequence> sequences = new ArrayList<MidiProjectSequence>();

    // sequences id generator while runtime
    private int lastSequenceId = 0;

    // midi inputs pitch
    private int midiInputsPitch = 0;

    // midi settings
    private MidiProjectMidiSettings midiSettings;

    // midi inputs mapping
    private MidiProjectMidiInputsMapping midiInputsMapping;

    // soundfonts
    private List<MidiProjectSoundFont> soundfonts;

    // controllers maps
    private ArrayList<MidiProjectMap> controllersMaps;

    // controllers maps id generator while runtime
    private int lastControllersMapId = 0;

    // selected map while editing
    private int editMapIndex = 0;

    // selected sequence while editing
    private int editSequenceIndex = 0;

    /**
     * Plain flag with no validation or notification; read back through getQuantize.
     */
    private boolean quantize = true;

    // listener notified of project changes
    private transient OnUpdateListener listener = null;

    /**
     * Builds a new list instead of clearing the old one, so a reference obtained earlier from
     * getCcsTypesValuesToReload no longer tracks the field after this runs.
     */
    private void initCcsTypesValuesToReload() {
        ccsTypesValuesToReload = new ArrayList<Integer>();
        ccsTypesValuesToReload.add(7); // volume
    }

    /**
     * The listener is still null here, so the map added by initControllersMaps is not reported.
     * Defaults created: one soundfont entry, one map (id 1), channels with ids 1..16, one track
     * (id 1) and one sequence (id 1).
     */
    public MidiProject() {
        midiInputsMapping = new MidiProjectMidiInputsMapping();
        midiSettings = new MidiProjectMidiSettings();
        soundfonts = new ArrayList<MidiProjectSoundFont>();
        // Placeholder entry with a null path. getSoundfontIndex matches null against null, so
        // addSoundfontPath(null) returns false afterwards.
        soundfonts.add(new MidiProjectSoundFont(null));
        initControllersMaps();
        initCcsTypesValuesToReload();
        // Channel 9 is the only one created with the drum flag set; since lastChannelId starts at
        // 0, channel index n gets id n + 1.
        for (int channel = 0; channel < 16; channel++) {
            int isDrum = 0;
            if (channel == 9) {
                isDrum = 1;
            }

            addChannel(channel, isDrum);
        }


        addTrack();

        // First sequence: empty label, the project resolution and bpm, 4 over 4, one bar, 16
        // divisions. Its id is 1, so the next addSequence returns 2.
        addSequence("", resolution, this.bpm, 4, 4, 1, 16, 1);
    }

    public int getVersion() {
        return version;
    }

    /* ----- project settings ----- */
    public int getResolution() {
        return resolution;
    }

    /**
     * Zero or negative values are ignored without notice, and no listener is told.
     */
    public void setResolution(int aResolution) {
        if (aResolution > 0) {
            resolution = aResolution;
        }
    }

    public float getBpm() {
        return bpm;
    }

    /**
     * The listener hears only accepted (positive) values, and it hears them even when the new
     * value equals the old one.
     */
    public void setBpm(float aBpm) {
        if (aBpm > 0) {
            bpm = aBpm;
            if (listener != null) {
                listener.onBpmChange(bpm);
            }
        }
    }

    public int getScaleRootNote() {
        return scaleRootNote;
    }

    /**
     * Bounds are inclusive at 0 and exclusive at 128, so 127 is stored and 128 is dropped.
     */
    public void setScaleRootNote(int aIndex) {
        if (aIndex >= 0 && aIndex < 128) {
            scaleRootNote = aIndex;
        }
    }

    /**
     * Returns the field itself, so changes made by the caller are changes to the project.
     */
    public ArrayList<Integer> getScaleIntervals() {
        return this.scaleIntervals;
    }

    /* ----- channels ----- */
    public ArrayList<Integer> getCcsTypesValuesToReload() {
        return ccsTypesValuesToReload;
    }

    /**
     * Example: from [7], adding 1 gives [7, 1] and the sort turns it into [1, 7]; adding 7 again
     * changes nothing.
     */
    public void addCcTypeValueToReload(int aType) {
        if (!ccsTypesValuesToReload.contains(aType)) {
            ccsTypesValuesToReload.add(aType);
            Collections.sort(ccsTypesValuesToReload);
        }
    }

    /**
     * The parameter is an Integer, so ArrayList.remove(Object) runs and removes the value, not the
     * element at that position; removing 7 from [1, 7] leaves [1]. A missing value is a no-op.
     */
    public void removeCcTypeValueToReload(Integer aType) {
        ccsTypesValuesToReload.remove(aType);
    }

    public ArrayList<MidiProjectChannel> getChannels() {
        return channels;
    }

    public int getChannelCount() {
        return channels.size();
    }

    /**
     * Returns null for any position outside 0..size-1 rather than throwing.
     */
    public MidiProjectChannel getChannel(int aChannelIndex) {
        if (aChannelIndex >= 0 && aChannelIndex < channels.size()) {
            return channels.get(aChannelIndex);
        }
        return null;
    }

    /**
     * Linear search by id; null when no channel has that id.
     */
    public MidiProjectChannel getChannelById(int aChannelId) {
        for (MidiProjectChannel aChannel : channels) {
            if (aChannel.getId() == aChannelId) {
                return aChannel;
            }
        }
        return null;
    }

    /**
     * Resolves track id, then track, then channel number, then channel position. Logs and returns
     * null when the track is missing, and returns null through getChannel when the channel number
     * is out of range.
     */
    private MidiProjectChannel getChannelByTrackId(int aTrackId) {
        MidiProjectTrack aTrack = getTrackById(aTrackId);

        if (aTrack != null) {
            return getChannel(aTrack.getChannelNumber());
        } else {
            Log.d("Volcano", "Volcano MidiProject::getChannelByTrackId() trackId: " + aTrackId + ". Track IS NULL");
        }

        return null;
    }

    /**
     * Pre-incrementing lastChannelId gives each new channel an id one higher than the last one
     * handed out.
     */
    private void addChannel(int aChannelIndex, int aIsDrum) {
        ++lastChannelId;
        MidiProjectChannel aChannel = new MidiProjectChannel(lastChannelId, aChannelIndex, "", 0, aIsDrum);

        channels.add(aChannel);
    }

    /**
     * aChannelIndex must be a valid position, because getChannel's null result is dereferenced
     * directly. The listener is told only when the stored value actually changes.
     */
    public void setChannelCc(int aChannelIndex, int aCcNumber, int aCcValue, boolean aFromMidiProgram) {
        if (aCcValue != getChannel(aChannelIndex).getCc(aCcNumber)) {
            getChannel(aChannelIndex).setCc(aCcNumber, aCcValue);
            if (listener != null) {
                listener.onChangeChannelCc(aChannelIndex, aCcNumber, aCcValue, aFromMidiProgram);
            }
        }
    }

    /**
     * Stores path, bank and program on the channel. aSoundfontIndex is not stored; it is only
     * passed to the listener, which is called every time, even for unchanged values. aChannelIndex
     * must be a valid position.
     */
    public void setChannelProgram(int aChannelIndex, String aSoundfontPath, int aSoundfontIndex, int aBanknum, int aProgram, boolean aFromMidiProgram) {
        getChannel(aChannelIndex).setProgramSoundFontPath(aSoundfontPath);
        getChannel(aChannelIndex).setProgramBanknum(aBanknum);
        getChannel(aChannelIndex).setProgram(aProgram);
        if (listener != null) {
            listener.onChangeChannelProgram(aChannelIndex, aSoundfontIndex, aBanknum, aProgram, aFromMidiProgram);
        }
    }

    /* ----- tracks ----- */
    // returns number of tracks
    private int getTrackCount() {
        return tracks.size();
    }

    // returns MidiProjectTrack at given track index
    public MidiProjectTrack getTrack(int aTrackIndex) {
        if (aTrackIndex >= 0 && aTrackIndex < tracks.size()) {
            return tracks.get(aTrackIndex);
        }
        return null;
    }

    // returns position(index) of given track in tracks list
    private int getTrackIndex(int aTrackId) {
        // Gives the position of the first track with the id, or -1 when none matches.
        int index = 0;
        for (MidiProjectTrack aTrack : tracks) {
            if (aTrack.getId() == aTrackId) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    // returns MidiProjectTrack with given aTrackId
    private MidiProjectTrack getTrackById(int aTrackId) {
        for (MidiProjectTrack aTrack : tracks) {
            if (aTrack.getId() == aTrackId) {
                return aTrack;
            }
        }
        return null;
    }

    // adds new track
    private void addTrack() {
        ++lastTrackId;
        MidiProjectTrack aTrack = new MidiProjectTrack(lastTrackId, "", 9);

        tracks.add(aTrack);
    }

    /**
     * Converts position to id and back before removing, so the position rules of deleteTrackById
     * apply here too.
     */
    public void deleteTrack(int aTrackIndex) {
        MidiProjectTrack aTrack = getTrack(aTrackIndex);
        if (aTrack != null) {
            deleteTrackById(aTrack.getId());
        }
    }

    private void deleteTrackById(int aTrackId) {
        int trackIndex = getTrackIndex(aTrackId);

        // The lower bound is strictly greater than 0: the not-found result -1 is skipped, and so
        // is the track at position 0. Example: with tracks at positions 0 and 1, deleting position
        // 0 does nothing and deleting position 1 removes it. No listener is told.
        if (trackIndex > 0 && trackIndex < tracks.size()) {
            tracks.remove(trackIndex);
        }
    }

    /* ----- sequences ----- */
    public ArrayList<MidiProjectSequence> getSequences() {
        return sequences;
    }

    public int getSequenceCount() {
        return sequences.size();
    }

    /**
     * Returns null for any position outside the list.
     */
    public MidiProjectSequence getSequence(int aSequenceIndex) {
        if (aSequenceIndex >= 0 && aSequenceIndex < sequences.size()) {
            return sequences.get(aSequenceIndex);
        }
        return null;
    }

    // returns sequence with given sequence id
    private MidiProjectSequence getSequenceById(int aSequenceId) {
        for (MidiProjectSequence aSequence : sequences) {
            if (aSequence.getId() == aSequenceId) {
                return aSequence;
            }
        }
        return null;
    }

    /**
     * Gives the position of the sequence with the id, or -1 when none matches.
     */
    public int getSequenceIndexById(int aSequenceId) {
        for (int index = 0; index < sequences.size(); index++) {
            if (sequences.get(index).getId() == aSequenceId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Appends at the end and returns the new id, not the position; the new position is
     * getSequenceCount() - 1.
     */
    public int addSequence(String aLabel, int aResolution, float sequenceBpm, int aNumerator, int aDenominator, int aSequenceBars, int divisionNumber, int aStartBar) {
        ++lastSequenceId;

        MidiProjectSequence aSequence = new MidiProjectSequence(lastSequenceId, aLabel, aResolution, sequenceBpm, aNumerator, aDenominator, aSequenceBars, divisionNumber);

        sequences.add(aSequence);

        return lastSequenceId;
    }

    /**
     * The clone gets a fresh id and the given label. ArrayList.add(index, e) needs a destination
     * in 0..size, and every sequence at or after it moves up one position. editSequenceIndex is
     * left as it was. No listener is told.
     */
    public void duplicateSequence(int aSourceSequenceIndex, int aDestinationSequenceIndex, String aSequenceName) {
        MidiProjectSequence sourceSequence = getSequence(aSourceSequenceIndex);
        if (sourceSequence != null) {
            MidiProjectSequence aClone = sourceSequence.deepClone();
            ++lastSequenceId;
            aClone.setId(lastSequenceId);
            aClone.setLabel(aSequenceName);

            sequences.add(aDestinationSequenceIndex, aClone);
        }
    }

    /**
     * Like the numerator and denominator setters below: an invalid position is ignored and no
     * listener is told.
     */
    public void setSequenceNumberOfBars(int aSequenceIndex, int aBars) {
        MidiProjectSequence aSequence = getSequence(aSequenceIndex);
        if (aSequence != null) {
            aSequence.setNumberOfBars(aBars);
        }
    }

    public void setSequenceNumerator(int aSequenceIndex, int aNumerator) {
        MidiProjectSequence aSequence = getSequence(aSequenceIndex);
        if (aSequence != null) {
            aSequence.setNumerator(aNumerator);
        }
    }

    public void setSequenceDenominator(int aSequenceIndex, int aDenominator) {
        MidiProjectSequence aSequence = getSequence(aSequenceIndex);
        if (aSequence != null) {
            aSequence.setDenominator(aDenominator);
        }
    }

    /**
     * Of the sequence setters, only this one notifies the listener, and only when the position is
     * valid.
     */
    public void setSequenceDivision(int aSequenceIndex, int aDivision) {
        Log.d("Volcano", "Volcano MidiProject::setSequenceDivision sequenceIndex: " + aSequenceIndex + ", division: " + aDivision);
        MidiProjectSequence aSequence = getSequence(aSequenceIndex);
        if (aSequence != null) {
            aSequence.setDivision(aDivision);
            if (listener != null) {
                listener.onChangeSequenceDivision(aSequenceIndex, aDivision);
            }
        }
    }

    /* ----- soundfonts ----- */
    public List<MidiProjectSoundFont> getSoundFonts() {
        return soundfonts;
    }

    public int getSoundFontsCount() {
        return soundfonts.size();
    }

    /**
     * Only the upper bound is checked, so aIndex must not be negative; a negative value reaches
     * List.get.
     */
    public MidiProjectSoundFont getSoundfont(int aIndex) {
        if (soundfonts != null && soundfonts.size() > aIndex) {
            return soundfonts.get(aIndex);
        }
        return null;
    }

    /**
     * Same bounds rule as getSoundfont. A null result means either an index past the end or an
     * entry whose path is null.
     */
    public String getSoundfontPath(int aIndex) {
        if (soundfonts != null && soundfonts.size() > aIndex) {
            return soundfonts.get(aIndex).getPath();
        }
        return null;
    }

    /**
     * Returns the first position whose path equals aPathToCheck, treating two nulls as equal; -1
     * when there is no match.
     */
    private int getSoundfontIndex(String aPathToCheck) {
        String aPath;

        for (int aIndex = 0; aIndex < soundfonts.size(); aIndex++) {
            aPath = soundfonts.get(aIndex).getPath();

            if (aPath == null && aPathToCheck == null) {
                return aIndex;
            } else
                if (aPath != null && aPath.equals(aPathToCheck)) {
                    return aIndex;
                }
        }

        return -1;
    }

    // overwrites a soundfont path
    @Deprecated
    public void setSoundfontPath(String aPath, int aIndex) {
        if (soundfonts == null) {
            soundfonts = new ArrayList<MidiProjectSoundFont>();
        }

        if (soundfonts.size() == 0) {
            soundfonts.add(new MidiProjectSoundFont(aPath));
        } else if (soundfonts.size() > aIndex) {
            soundfonts.get(aIndex).setPath(aPath);
        }
    }

    /**
     * Refuses duplicate paths, null included; returns whether an entry was appended.
     */
    public boolean addSoundfontPath(String aPath) {
        if (getSoundfontIndex(aPath) < 0) {
            soundfonts.add(new MidiProjectSoundFont(aPath));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can remove the null-path placeholder too; checkVersion re-adds one only when the list ends
     * up empty.
     */
    public void removeSoundfont(int aIndex) {
        if (aIndex >= 0 && aIndex < soundfonts.size()) {
            soundfonts.remove(aIndex);
        }
    }

    /* ----- midi settings ----- */
    public MidiProjectMidiSettings getMidiSettings() {
        return midiSettings;
    }

    /* ----- midi inputs pitch ----- */
    public int getMidiInputsPitch() {
        return midiInputsPitch;
    }

    public void setMidiInputsPitch(int aMidiInputsPitch) {
        midiInputsPitch = aMidiInputsPitch;
    }

    /* ----- midi inputs mapping ----- */
    public MidiProjectMidiInputsMapping getMidiInputsMapping() {
        return midiInputsMapping;
    }

    /**
     * Accepts null; checkVersion replaces a null mapping with a new default one.
     */
    public void setMidiInputsMapping(MidiProjectMidiInputsMapping aMidiInputsMapping) {
        midiInputsMapping = aMidiInputsMapping;
    }

    /* ----- controllers maps ----- */
    private void initControllersMaps() {
        controllersMaps = new ArrayList<MidiProjectMap>();

        addControllersMap(100);
    }

    public int getMapCount() {
        return controllersMaps.size();
    }

    public ArrayList<MidiProjectMap> getMaps() {
        return controllersMaps;
    }

    public MidiProjectMap getMap(int aMapIndex) {
        if (aMapIndex >= 0 && aMapIndex < controllersMaps.size()) {
            return controllersMaps.get(aMapIndex);
        }
        return null;
    }

    /**
     * The -1 id given to the new map is overwritten by the overload below before the map is
     * stored.
     */
    public void addControllersMap(int aVelocity) {
        addControllersMap(new MidiProjectMap(-1, aVelocity));
    }

    /**
     * The map passed in is itself given the next id and stored; it is not copied. The listener
     * receives the new map's position, which is always the last one.
     */
    public void addControllersMap(MidiProjectMap aMap) {
        ++lastControllersMapId;

        aMap.setId(lastControllersMapId);

        controllersMaps.add(aMap);

        if (listener != null) {
            listener.onAddControllersMap(controllersMaps.size() - 1);
        }
    }

    /**
     * Refuses to delete the last remaining map, so the list is never empty. Returns true only when
     * a map was removed.
     */
    public boolean deleteControllersMap(int aMapIndex) {
        boolean success = false;

        if (aMapIndex >= 0 && aMapIndex < controllersMaps.size() && controllersMaps.size() > 1) {
            controllersMaps.remove(aMapIndex);
            // Only an edit position that now lies past the end is reset. Example: three maps, edit
            // position 1, delete position 0: two maps remain and the edit position stays 1, which
            // is now the map that used to be at position 2.
            if (editMapIndex >= controllersMaps.size()) {
                // Goes through setEditMapIndex, so the listener hears onChangeEditMapIndex before
                // onDeleteControllersMap.
                setEditMapIndex(0);
            }

            if (listener != null) {
                listener.onDeleteControllersMap();
            }

            success = true;
        }

        return success;
    }

    /**
     * Negative positions are rejected up front, but the destination must also be no greater than
     * getMapCount(), or ArrayList.add throws. Maps at or after the destination move up one
     * position. No listener is told.
     */
    public void duplicateControllersMap(int aSourceMapIndex, int aDestinationMapIndex, String aMapName) {
        if (aSourceMapIndex >= 0 && aDestinationMapIndex >= 0) {
            MidiProjectMap aSourceMap = getMap(aSourceMapIndex);

            if (aSourceMap != null) {
                MidiProjectMap aClone = aSourceMap.deepClone();
                ++lastControllersMapId;
                // setId returns the map, which lets setLabel be chained on the clone.
                aClone.setId(lastControllersMapId).setLabel(aMapName);

                controllersMaps.add(aDestinationMapIndex, aClone);
            }
        }
    }

    // sets pads map label
    public void setPadsMapLabel(int aPadsMapIndex, String aLabel) {
        if (aPadsMapIndex >= 0) {
            controllersMaps.get(aPadsMapIndex).setLabel(aLabel);

            if (listener != null) {
                listener.onChangeMapLabel(aPadsMapIndex, aLabel);
            }
        }
    }

    // returns a pad from the map
    public MidiProjectMapPadsPad getMapPad(int aPadsMapIndex, int aRow, int aCol) {
        MidiProjectMap map = getMap(aPadsMapIndex);

        if (map != null) {
            return map.getPad(aRow, aCol);
        }

        return null;
    }

    // sets pad label
    public void setMapPadLabel(int aPadsMapIndex, int aRow, int aCol, String aLabel) {
        MidiProjectMap map = getMap(aPadsMapIndex);

        if (map != null) {
            MidiProjectMapPadsPad pad = map.getPad(aRow, aCol);

            if (pad != null) {
                pad.setLabel(aLabel);

                if (listener != null) {
                    listener.onChangeMapPadLabel(aPadsMapIndex, aRow, aCol, aLabel);
                }
            }
        }
    }

    // sets pad type
    public void setMapPadType(int aPadsMapIndex, int aRow, int aCol, int aType) {
        MidiProjectMap map = getMap(aPadsMapIndex);

        if (map != null) {
            MidiProjectMapPadsPad pad = map.getPad(aRow, aCol);

            if (pad != null) {
                // types 2, 5 and 6 keep the current toggle state
                if (aType != MidiProjectMapPadsPad.TYPE_CONTROL_CHANGE && aType != MidiProjectMapPadsPad.TYPE_EXPANDED && aType != MidiProjectMapPadsPad.TYPE_APP && pad.getToggleState()) {
                    setPadsMapEntryToggleState(aPadsMapIndex, aRow, aCol, false);
                }

                pad.setType(aType);

                if (listener != null) {
                    listener.onChangeMapPadType(aPadsMapIndex, aRow, aCol, aType);
                }
            }
        }
    }

    // sets pad toggle state
    public void setPadsMapEntryToggleState(int aPadsMapIndex, int aRow, int aCol, boolean aToggleState) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setToggleState(aToggleState);

            if (listener != null) {
                listener.onChangeMapPadToggleState(aPadsMapIndex, aRow, aCol, aToggleState);
            }
        }
    }

    // sets pad note output channel
    public void setMapPadNoteChannel(int aPadsMapIndex, int aRow, int aCol, int aNoteIndex, int aNoteChannel) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setNoteChannel(aNoteIndex, aNoteChannel);

            if (listener != null) {
                listener.onChangeMapPadNoteChannel(aPadsMapIndex, aRow, aCol, aNoteIndex, aNoteChannel);
            }
        }
    }

    // sets pad note value
    public void setMapPadNoteValue(int aPadsMapIndex, int aRow, int aCol, int aNoteIndex, int aNoteValue) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setNoteValue(aNoteIndex, aNoteValue);

            if (listener != null) {
                listener.onChangeMapPadNoteValue(aPadsMapIndex, aRow, aCol, aNoteIndex, aNoteValue);
            }
        }
    }

    // sets pad cc behavior
    public void setMapPadCcsBehavior(int aPadsMapIndex, int aRow, int aCol, int aCcsBehavior) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            // Moving to the default CC behavior switches off an active toggle first, through the
            // notifying setter, so the toggle-off event comes before the behavior event.
            if (aCcsBehavior == MidiProjectMapPadsPad.CC_BEHAVIOR_DEFAULT && pad.getToggleState()) {
                setPadsMapEntryToggleState(aPadsMapIndex, aRow, aCol, false);
            }

            pad.setCcsBehavior(aCcsBehavior);

            if (listener != null) {
                listener.onChangeMapPadCcsBehavior(aPadsMapIndex, aRow, aCol, aCcsBehavior);
            }
        }
    }

    // sets pad cc value
    public void setPadsMapEntryCcValue(int aPadsMapIndex, int aRow, int aCol, int aCcIndex, int aCcValue) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setCcValue(aCcIndex, aCcValue);

            if (listener != null) {
                listener.onChangeMapPadCcValue(aPadsMapIndex, aRow, aCol, aCcIndex, aCcValue);
            }
        }
    }

    // sets pad rpn value
    public void setPadsMapEntryRpnValue(int aPadsMapIndex, int aRow, int aCol, int aRpnIndex, int aRpnValue) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);
        if (pad != null) {
            pad.setRpnValue(aRpnIndex, aRpnValue);
            if (listener != null) {
                // The listener receives the value read back from the pad after the set, not the
                // aRpnValue argument.
                listener.onChangeMapPadRpnValue(aPadsMapIndex, aRow, aCol, aRpnIndex, pad.getRpnValue(aRpnIndex));
            }
        }
    }

    // set pad data on data
    public void setPadsMapEntryDataOnData(int aPadsMapIndex, int aRow, int aCol, int aDataIndex, byte[] aData, int aOffset, int aLength) {
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setDataOnData(aDataIndex, aData, aOffset, aLength);

            if (listener != null) {
                listener.onChangeMapPadDataOnData(aPadsMapIndex, aRow, aCol, aDataIndex, aData, aOffset, aLength);
            }
        }
    }

    // set pad data off data
    public void setPadsMapEntryDataOffData(int aPadsMapIndex, int aRow, int aCol, int aDataIndex, byte[] aData, int aOffset, int aLength) {
        // Unlike the on-data setter above, this stores the data without notifying the listener.
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setDataOffData(aDataIndex, aData, aOffset, aLength);
        }
    }

    // sets pad expanded type
    public void setPadsMapEntryExpandedType(int aPadsMapIndex, int aRow, int aCol, int aExpandedType) {
        // Stored without notifying the listener.
        MidiProjectMapPadsPad pad = getMapPad(aPadsMapIndex, aRow, aCol);

        if (pad != null) {
            pad.setExpandedType(aExpandedType);
        }
    }

    // returns edited map
    public MidiProjectMap getEditMap() {
        // Returns null when editMapIndex is out of range.
        if (editMapIndex >= 0 && editMapIndex < controllersMaps.size()) {
            return controllersMaps.get(editMapIndex);
        }
        return null;
    }

    public int getEditMapIndex() {
        return editMapIndex;
    }

    /**
     * Invalid positions are ignored. A valid one is reported even when it equals the current edit
     * position.
     */
    public void setEditMapIndex(int aMapIndex) {
        if (aMapIndex >= 0 && aMapIndex < controllersMaps.size()) {
            editMapIndex = aMapIndex;
            if (listener != null) {
                listener.onChangeEditMapIndex(editMapIndex);
            }
        }
    }

    // sets pad label
    public void setMapXyPadLabel(int aXyPadsMapIndex, int aRow, int aCol, String aLabel) {
        // Changes the label without notifying the listener.
        MidiProjectMap map = getMap(aXyPadsMapIndex);

        if (map != null) {
            MidiProjectMapXyPadsPad pad = map.getXyPad(aRow, aCol);

            if (pad != null) {
                pad.setLabel(aLabel);
            }
        }
    }

    // sets pad type
    public void setMapXyPadType(int aXyPadsMapIndex, int aRow, int aCol, int aType) {
        Log.d("Volcano", "Volcano MidiProject.setMapPadType() mapIndex: " + aXyPadsMapIndex + ", row: " + aRow + ", col: " + aCol + ", type: " + aType);
        MidiProjectMap map = getMap(aXyPadsMapIndex);

        if (map != null) {
            MidiProjectMapXyPadsPad pad = map.getXyPad(aRow, aCol);

            if (pad != null) {
                pad.setType(aType);

                if (listener != null) {
                    listener.onChangeMapXyPadType(aXyPadsMapIndex, aRow, aCol, aType);
                }
            }
        }
    }

    // sets axis label
    public void setMapXyPadAxisLabel(int aXyPadsMapIndex, int aRow, int aCol, int aAxis, String aLabel) {
        // Nothing is stored or reported unless the map, the xy pad and the axis all exist.
        MidiProjectMap map = getMap(aXyPadsMapIndex);

        if (map != null) {
            MidiProjectMapXyPadsPad pad = map.getXyPad(aRow, aCol);

            if (pad != null) {
                MidiProjectMapXyPadsPadAxis axis = pad.getAxis(aAxis);

                if (axis != null) {
                    axis.setLabel(aLabel);

                    if (listener != null) {
                        listener.onChangeMapXyPadAxisLabel(aXyPadsMapIndex, aRow, aCol, aAxis, aLabel);
                    }
                }
            }
        }
    }

    // sets slider label
    public void setMapSliderLabel(int aSlidersMapIndex, int aSlider, String aLabel) {
        MidiProjectMap map = getMap(aSlidersMapIndex);

        if (map != null) {
            // getMapSliders() is dereferenced without a null check; checkVersion gives loaded maps
            // their sliders before this is used.
            MidiProjectMapSlidersSlider slider = map.getMapSliders().getSlider(aSlider);

            if (slider != null) {
                slider.setLabel(aLabel);

                if (listener != null) {
                    listener.onChangeMapSliderLabel(aSlidersMapIndex, aSlider, aLabel);
                }
            }
        }
    }

    // sets slider type
    public void setMapSlidersSliderType(int aSlidersMapIndex, int aSlider, int aType) {
        MidiProjectMap map = getMap(aSlidersMapIndex);

        if (map != null) {
            MidiProjectMapSlidersSlider slider = map.getMapSliders().getSlider(aSlider);

            if (slider != null) {
                slider.setType(aType);

                if (listener != null) {
                    listener.onChangeMapSlidersSliderType(aSlidersMapIndex, aSlider, aType);
                }
            }
        }
    }

    // sets slider cc behavior
    public void setMapSlidersSliderCcBehavior(int aSlidersMapIndex, int aSlider, int aCcsBehavior) {
        MidiProjectMap map = getMap(aSlidersMapIndex);

        if (map != null) {
            MidiProjectMapSlidersSlider slider = map.getMapSliders().getSlider(aSlider);

            if (slider != null) {
                slider.setCcsBehavior(aCcsBehavior);

                if (listener != null) {
                    listener.onChangeMapSlidersSliderCcsBehavior(aSlidersMapIndex, aSlider, aCcsBehavior);
                }
            }
        }
    }

    /* ----- sequencer ----- */
    public int getEditSequenceIndex() {
        return editSequenceIndex;
    }

    public MidiProjectSequence getEditSequence() {
        // No bounds check here. setEditSequenceIndex stores only valid positions, but getSequences
        // exposes the live list, so removing sequences through it can leave this index past the
        // end, and then get throws.
        return sequences.get(editSequenceIndex);
    }

    public void setEditSequenceIndex(int aSequenceIndex) {
        if (aSequenceIndex >= 0 && aSequenceIndex < sequences.size()) {
            editSequenceIndex = aSequenceIndex;
        }
    }

    public boolean getQuantize() {
        return quantize;
    }

    public void setQuantize(boolean aState) {
        quantize = aState;
    }

    // checks version and makes some corrections on loaded data (e.g.: if there are new features)
    public void checkVersion() {
        Log.d("Volcano", "Volcano MidiProject::checkVersion version: " + version);

        // inputs mapping
        if (midiInputsMapping == null) {
            midiInputsMapping = new MidiProjectMidiInputsMapping();
        }

        // midi settings
        if (midiSettings == null) {
            midiSettings = new MidiProjectMidiSettings();
        }

        // soundfonts list
        if (soundfonts == null) {
            soundfonts = new ArrayList<MidiProjectSoundFont>();
        }

        // Makes sure there is at least one entry, a null-path placeholder, just as a new project
        // has.
        if (soundfonts.size() == 0) {
            soundfonts.add(new MidiProjectSoundFont(null));
        }

        // ccs types values to reload
        if (ccsTypesValuesToReload == null) {
            initCcsTypesValuesToReload();
        }

        // sequences grid editor zoom
        for (MidiProjectSequence sequence : sequences) {
            // A zoom of zero or below is replaced with 1; positive values are kept.
            if (sequence.getGridEditorZoom() <= 0) {
                sequence.setGridEditorZoom(1);
            }
        }

        // controllers maps, pads and xyPads contents
        if (controllersMaps == null) {
            // Must come before the loop, which iterates controllersMaps without a null check.
            initControllersMaps();
        }
        for (MidiProjectMap aMap : controllersMaps) {
            // These four checks must come before the loops below, which walk pads, xy pads and
            // sliders without null checks.
            if (aMap.getMapPads() == null) {
                aMap.initMapPads(110, "checkVersion");
            }

            // Covers a map whose pads container exists but whose pad list inside it is null.
            if (aMap.getMapPads().getPads() == null) {
                aMap.getMapPads().initMapPads(110, "checkVersion");
            }

            if (aMap.getXyPads() == null) {
                aMap.initXyPads("checkVersion 3");
            }

            if (aMap.getMapSliders() == null) {
                aMap.initMapSliders();
            }

            // Each pad gets whatever sub-structures it lacks; ccs and rpns are rebuilt when they
            // are null and also when they are empty.
            for (List<MidiProjectMapPadsPad> aRow : aMap.getPads()) {
                for (MidiProjectMapPadsPad aPad : aRow) {
                    if (aPad.getDatas() == null) {
                        aPad.initDatas();
                    }
                    if (aPad.getCcs() == null || aPad.getCcsCount() == 0) {
                        aPad.initCcs();
                    }
                    if (aPad.getRpns() == null || aPad.getRpnsCount() == 0) {
                        aPad.initRpns();
                    }
                    if (aPad.getPrograms() == null) {
                        aPad.initPrograms();
                    }
                    if (aPad.getExpanded() == null) {
                        aPad.initExpanded();
                    }
                    if (aPad.getApp() == null) {
                        aPad.initApp();
                    }
                }
            }

            for (List<MidiProjectMapXyPadsPad> aRow : aMap.getXyPads().getPads()) {
                for (MidiProjectMapXyPadsPad aPad : aRow) {
                    // Axes are rebuilt when null or empty, and then any axis holding fewer than
                    // one cc gets its ccs initialized.
                    if (aPad.getAxes() == null || aPad.getAxes().size() == 0) {
                        aPad.initAxes();
                    }
                    for (MidiProjectMapXyPadsPadAxis aAxis : aPad.getAxes()) {
                        if (aAxis.getCcsCount() < 1) {
                            aAxis.initCcs(7);
                        }
                    }
                }
            }

            for (MidiProjectMapSlidersSlider aSlider : aMap.getMapSliders().getSliders()) {
                // Pitch bends are rebuilt when they are null or empty.
                if (aSlider.getPitchBends() == null || aSlider.getPitchBendsCount() == 0) {
                    aSlider.initPitchBends();
                }
            }
        }
    }

    /**
     * Because the field is transient, a deserialized project drops every notification until this
     * is called. Passing null stops notifications.
     */
    public void setListener(OnUpdateListener aListener) {
        listener = aListener;
    }

    // interface used to notify project changes
    public interface OnUpdateListener {
        public void onBpmChange(float aBpm);

        public void onChangeEditMapIndex(int aMapIndex);

        public void onChangeChannelMute(int aChannelId, boolean aMuted);

        /**
         * aSoundFontIndex comes only from the caller of setChannelProgram; the channel itself
         * stores the soundfont path.
         */
        public void onChangeChannelProgram(int aChannelNumber, int aSoundFontIndex, int aBankNum, int aProgram, boolean aFromMidiProgram);

        public void onChangeChannelCc(int aChannel, int aCcNumber, int aCcValue, boolean aFromMidiProgram);

        public void onChangeSequenceDivision(int aSequenceIndex, int aDivision);

        public void onAddControllersMap(int aMapIndex);

        /**
         * No position is passed, so the receiver has to re-read the maps list to learn what
         * changed.
         */
        public void onDeleteControllersMap();

        public void onChangeMapLabel(int aMap, String aLabel);

        public void onChangeMapPadLabel(int aMap, int aRow, int aCol, String aLabel);

        public void onChangeMapPadType(int aMap, int aRow, int aCol, int aType);

        public void onChangeMapPadToggleState(int aMap, int aRow, int aCol, boolean aToggleState);

        public void onChangeMapPadNoteChannel(int aMap, int aRow, int aCol, int aNoteIndex, int aChannel);

        public void onChangeMapPadNoteValue(int aMap, int aRow, int aCol, int aNoteIndex, int aValue);

        public void onChangeMapPadCcsBehavior(int aMap, int aRow, int aCol, int aCcsBehavior);

        public void onChangeMapPadCcValue(int aMap, int aRow, int aCol, int aCcIndex, int aCcValue);

        public void onChangeMapPadRpnValue(int aMap, int aRow, int aCol, int aRpnIndex, int aRpnValue);

        public void onChangeMapPadDataOnData(int aMap, int aRow, int aCol, int aDataIndex, byte[] aData, int aOffset, int aLength);

        public void onChangeMapXyPadType(int aMap, int aRow, int aCol, int aType);

        public void onChangeMapXyPadAxisLabel(int aMap, int aRow, int aCol, int aAxis, String aLabel);

        public void onChangeMapSliderLabel(int aMap, int aSlider, String aLabel);

        public void onChangeMapSlidersSliderType(int aMap, int aSlidersSlider, int aType);

        public void onChangeMapSlidersSliderCcsBehavior(int aMap, int aSlidersSlider, int aCcsBehavior);
    }
}
