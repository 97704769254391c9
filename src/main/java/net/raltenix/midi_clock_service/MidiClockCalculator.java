package net.raltenix.midi_clock_service;

import java.util.ArrayList;
import java.util.List;

/**
 * The MIDI Clock calculator is the heart of the MIDI clock engine.<br>
 * To Use the MIDI clock calculator :<br>
 * - You have to set the properties with the constructors<br>
 * - When you want to start the clock, call the start method with true if you want to enable the start tempo, false else<br>
 * - When you want to continue the clock, call the continuePlaying method<br>
 * - When you want to stop the clock, call the stop method<br>
 * - When you want to calculate the next clock, call the nextClock method<br><br>
 * The MIDI Clock calculator support :<br>
 * - Sequence length in bars from 1 to N<br>
 * - Time Signature Numerator like 2, 3, 4, 5...<br>
 * - Time Signature Denominator like 2, 4, 8...<br>
 * - Division like 1, 2, 3, 4, 5, 6, 8, 9, 12, 24...<br>
 * - Start Tempo (Count down of one bar)<br>
 * - Tracking of the notes held for an arpeggiator<br>
 * - All indexes needed to get the current position in the sequence (Sequence clock index, Bar clock index, startTempo clock index...)<br>
 * - All flags needed to sequences management<br>
 * - All flags needed to send Start or Continue messages<br><br>
 */

public class MidiClockCalculator
{
    private static final int START_TYPE_START = 0;
    private static final int START_TYPE_CONTINUE = 1;

    /**
     * True for exactly one clock, the first clock of each new loop of the sequence.
     */
    private boolean CanChangeSequence;

    public interface ChangeListener
    {
        void onLengthChanged(int newNumerator, int newDenominator, int newResolution, int newNumberOfBar);

        void onDivisionChanged(int newValue);

        void OnNumberOfBarsChanged(int newValue);

        void OnNumeratorChanged(int newValue);

        void OnDenominatorChanged(int newValue);

        void OnResolutionChanged(int newValue);
    }

    private ChangeListener changeListener;

    private int resolution;
    private int timeSignatureNumerator;
    private int timeSignatureDenominator;

    private int sequenceNumberOfBars;
    private int division;

    private boolean startTempo;
    private int startTempoNbBeats;
    private int startTempoNumberOfClocks;

    private int sequenceNumberOfClock;
    private int sequenceNumberOfBeats;
    private int sequenceNumberOfDivision;

    private int barNumberOfBeats;
    private int barNumberOfQuantizes;
    private int barNumberOfClocks;
    private int beatNumberOfClocks;
    private int divisionNumberOfClocks;

    private int startTempoBeatCpt;

    private int clockIndex;

    private int startTempoClockIndex;
    private int startTempoQuantizedClockIndex;

    private int sequenceBarIndex;
    private int sequenceBeatIndex;
    private int sequenceQuantizeIndex;
    private int barQuantizeIndex;
    private int barBeatIndex;

    private int sequenceClockEventsIndex;
    private int sequenceQuantizedClockEventsIndex;
    private int barClockEventsIndex;
    private int beatClockEventsIndex;
    private int divisionClockEventsIndex;

    private boolean endOfSequenceReached;

    /**
     * Velocity is updated in place when an already held note is added again.
     */
    public class MyNote
    {
        int Channel;
        int Note;
        int Velocity;

        MyNote(int channel, int note, int velocity)
        {
            this.Channel = channel;
            this.Note = note;
            this.Velocity = velocity;
        }

        public int getChannel()
        {
            return Channel;
        }

        public int getNote()
        {
            return Note;
        }

        public int getVelocity()
        {
            return Velocity;
        }
    }

    private List<MyNote> arpeggiatorPlayingNotes;
    private int arpeggiatorCurrentNoteIndex;
    private int arpeggiatorLastNote;
    private int arpeggiatorOctave;

    private int startType;
    private boolean sendStartExpandedEvent;
    private boolean startExpandedEventSent;

    private boolean sendContinueExpandedEvent;
    private boolean continueExpandedEventSent;

    private void initVars()
    {
        // Set to -1 so the first increment in nextClockRefreshVars yields 0.
        clockIndex = -1;

        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;

        // Beat and quantize indexes are seeded from startType. start() sets it to START_TYPE_START
        // before calling initVars.
        sequenceBeatIndex = startType;
        sequenceQuantizeIndex = startType;
        barBeatIndex = startType;
        barQuantizeIndex = startType;

        // The modulo increment turns -1 into 0 on the first clock.
        sequenceClockEventsIndex = -1;
        sequenceQuantizedClockEventsIndex = -1;
        barClockEventsIndex = -1;
        beatClockEventsIndex = -1;
        divisionClockEventsIndex = -1;

        startExpandedEventSent = false;
        endOfSequenceReached = false;

        this.CanChangeSequence = false;

        // Run last so all derived lengths match the current settings before the first clock.
        calculateSettingsVars();
    }

    /**
     * Class constructor to create a new instance of MIDI Clock Calculator
     *
     * @param resolution  the sequence resolution
     * @param timeSigNumerator  the time signature numerator
     * @param timeSigDenominator  the time signature denominator
     * @param sequenceNbOfBars  the number of bars for the sequence
     * @param numberOfSequenceDivision  the number of sequence division
     */
    public MidiClockCalculator(int resolution, int timeSigNumerator, int timeSigDenominator, int sequenceNbOfBars, int numberOfSequenceDivision)
    {
        this.resolution = resolution;
        this.timeSignatureNumerator = timeSigNumerator;
        this.timeSignatureDenominator = timeSigDenominator;
        this.sequenceNumberOfBars = sequenceNbOfBars;
        this.division = numberOfSequenceDivision;

        this.startTempo = false;
        this.startTempoNbBeats = 4;

        this.startTempoBeatCpt = 0;

        this.barNumberOfBeats = this.timeSignatureNumerator;
        this.barNumberOfQuantizes = this.division * this.timeSignatureNumerator / this.timeSignatureDenominator;

        this.sequenceNumberOfBeats = this.barNumberOfBeats * this.sequenceNumberOfBars;
        this.sequenceNumberOfDivision = this.barNumberOfQuantizes * this.sequenceNumberOfBars;

        // No listener can be registered yet, so the recalculation in initVars fires no callback.
        initVars();

        // Arpeggiator
        if (arpeggiatorPlayingNotes == null)
            arpeggiatorPlayingNotes = new ArrayList<>();

        clearArpeggiatorPlayingNotes();

        // Start and continue settings
        startType = START_TYPE_START;
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;
    }

    /**
     * Start the MIDI Clock Calculator at the beginning of the sequence
     *
     * @param useStartTempo start play with the start tempo
     */
    public void start(boolean useStartTempo)
    {
        startType = START_TYPE_START;
        // startType must be set before initVars, which seeds the beat and quantize indexes from
        // it.
        initVars();
        setStartTempo(useStartTempo);
    }

    /**
     * Continue the MIDI Clock Calculator playing the sequence where it stopped
     */
    public void continuePlaying()
    {
        // initVars is not called, so the sequence position kept by stop() is where playback
        // resumes.
        startType = START_TYPE_CONTINUE;
    }

    /**
     * Stop the MIDI Clock Calculator
     */
    public void stop()
    {
        // No clock anymore
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;

        // The sequence indexes are kept so continuePlaying() can resume. Only the count-in state
        // is reset, so the next count-in starts from its first clock.
        startTempo = false;

        startTempoBeatCpt = 0;
        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;
    }

    /**
     * Calculate the next clock
     */
    public void nextClock()
    {
        nextClockRefreshVars();

        if (!startTempo)
        {
            // Send a start event when the clock will be receive
            if (startType == START_TYPE_START)
            {
                // The start flag stays true for exactly one call. It rises on the first clock
                // outside the count-in and drops on the next clock, when startExpandedEventSent
                // latches. It rises again only after stop() or start() clears that latch.
                // nextClockRefreshVars runs first, so the flag can rise on the same clock the
                // count-in ends.
                if (!sendStartExpandedEvent)
                {
                    if (!startExpandedEventSent)
                        sendStartExpandedEvent = true;
                }
                else
                {
                    // The start expanded event will be sent
                    sendStartExpandedEvent = false;
                    startExpandedEventSent = true;
                }
            }
            // Send a continue event when the next clock will be receive
            else if (startType == START_TYPE_CONTINUE)
            {
                if (!sendContinueExpandedEvent)
                {
                    // The continue flag is raised only if neither a start nor a continue has been
                    // flagged as sent since the last stop().
                    if (!startExpandedEventSent && !continueExpandedEventSent)
                        sendContinueExpandedEvent = true;
                }
                else
                {
                    // The continue expanded event will be sent
                    sendContinueExpandedEvent = false;
                    continueExpandedEventSent = true;
                }
            }
        }
    }

    @Deprecated
    public void setCurrentInfo(int resolution, int timeSigNumerator, int timeSigDenominator, int sequenceNbOfBars)
    {
        // If the sequence is on its last clock, the indexes are reset so the next clock starts the
        // new layout at 0.
        if (sequenceClockEventsIndex == sequenceNumberOfClock - 1)
        {
            sequenceClockEventsIndex = -1;

            sequenceQuantizedClockEventsIndex = -1;

            barClockEventsIndex = -1;

            sequenceBeatIndex = 0;

            sequenceQuantizeIndex = 0;

            barBeatIndex = 0;

            barQuantizeIndex = 0;
        }

        this.resolution = resolution;

        this.timeSignatureNumerator = timeSigNumerator;
        this.timeSignatureDenominator = timeSigDenominator;

        this.sequenceNumberOfBars = sequenceNbOfBars;

        calculateSettingsVars();
    }

    // This method is called when any property affecting the MIDI Clock Calculator settings is changed
    public void calculateSettingsVars()
    {
        this.barNumberOfBeats = this.timeSignatureNumerator;
        // Integer arithmetic truncates. Division 4 in 4/4 gives 4 quantize steps per bar.
        this.barNumberOfQuantizes = this.division * this.timeSignatureNumerator / this.timeSignatureDenominator;
        // resolution counts clocks per whole note. Example: 24 in 4/4 gives 24 clocks per bar, 6
        // per beat and 48 for two bars. In 3/8 the bar is 9 clocks.
        this.barNumberOfClocks = (int)((float)this.resolution * (float)this.timeSignatureNumerator / (float)this.timeSignatureDenominator);

        this.sequenceNumberOfBeats = this.barNumberOfBeats * this.sequenceNumberOfBars;
        this.sequenceNumberOfDivision = this.barNumberOfQuantizes * this.sequenceNumberOfBars;
        this.sequenceNumberOfClock = this.barNumberOfClocks * this.sequenceNumberOfBars;

        this.beatNumberOfClocks = (int)((float)this.resolution / (float)this.timeSignatureDenominator);

        // The count-in always lasts exactly one bar, so it tracks time signature changes.
        this.startTempoNbBeats = this.timeSignatureNumerator;
        this.startTempoNumberOfClocks = this.barNumberOfClocks;

        this.divisionNumberOfClocks = (int)((float)this.resolution / (float)this.division);

        // Every setter that calls this method fires onLengthChanged first and then its own
        // specific callback. start() fires onLengthChanged too, through initVars.
        if (changeListener != null)
            changeListener.onLengthChanged(this.timeSignatureNumerator, this.timeSignatureDenominator, this.resolution, this.sequenceNumberOfBars);
    }

    private void nextClockRefreshVars()
    {
        clockIndex++;

        // Start Tempo
        if (this.startTempo)
        {
            this.startTempoClockIndex = (this.startTempoClockIndex + 1) % this.startTempoNumberOfClocks;
            // The modulo folds a round-up to the full bar length back to 0, so the quantized
            // count-in index stays inside one bar.
            this.startTempoQuantizedClockIndex = quantize(this.startTempoClockIndex, this.divisionNumberOfClocks, sequenceNumberOfClock) % this.startTempoNumberOfClocks;

            // The bar position follows whichever counter is active, the count-in clock or the
            // sequence clock.
            this.barClockEventsIndex = this.startTempoClockIndex % this.barNumberOfClocks;
        }
        else
        {
            this.sequenceClockEventsIndex = (this.sequenceClockEventsIndex + 1) % this.sequenceNumberOfClock;

            this.barClockEventsIndex = this.sequenceClockEventsIndex % this.barNumberOfClocks;
        }

        this.sequenceQuantizedClockEventsIndex = quantize(this.sequenceClockEventsIndex, this.divisionNumberOfClocks, sequenceNumberOfClock);

        this.beatClockEventsIndex = this.barClockEventsIndex % this.beatNumberOfClocks;

        this.divisionClockEventsIndex = this.barClockEventsIndex % this.divisionNumberOfClocks;

        // On every beat boundary the count-in either keeps counting or ends. Example at resolution
        // 24 in 4/4: beats fall on count-in clocks 0, 6, 12 and 18, which raise startTempoBeatCpt
        // to 4. On the 25th call startTempoClockIndex wraps to 0 and the count is no longer below
        // 4, so the 25th clock becomes sequence clock 0.
        if (this.beatClockEventsIndex == 0)
        {
            if (this.startTempoBeatCpt < this.startTempoNbBeats && this.startTempo)
                ;
            else
            {
                // Ending the count-in here lets the else branch below compute bar, beat and
                // sequence indexes from sequence clock 0 on this same call.
                if (this.startTempo)
                {
                    this.startTempo = false;
                    this.startTempoClockIndex = -1;
                    this.startTempoQuantizedClockIndex = -1;
                    this.sequenceClockEventsIndex = 0;
                    this.sequenceQuantizedClockEventsIndex = 0;
                    this.barClockEventsIndex = 0;
                }
            }

            // --- advance at each beat even during the start tempo for the sequence beat index --- //
            {
                if (startTempo)
                {
                    startTempoBeatCpt ++;

                    this.barBeatIndex = (int)((float)this.startTempoClockIndex / ((float)this.resolution / (float)this.timeSignatureDenominator));
                    this.barBeatIndex %= this.timeSignatureNumerator;
                }
                else
                {
                    // Integer arithmetic on a bar length of resolution times numerator over
                    // denominator clocks.
                    this.sequenceBarIndex = this.sequenceClockEventsIndex / (this.resolution * this.timeSignatureNumerator / this.timeSignatureDenominator);

                    this.barBeatIndex = (int)((float)this.sequenceClockEventsIndex / ((float)this.resolution / (float)this.timeSignatureDenominator));
                    this.barBeatIndex %= this.timeSignatureNumerator;

                    this.sequenceBeatIndex = (int)((float)this.sequenceClockEventsIndex / ((float)this.resolution / (float)this.timeSignatureDenominator));
                    this.sequenceBeatIndex %= this.timeSignatureNumerator * this.sequenceNumberOfBars;
                }
            }

            // At the first beat of the sequence this forces the quantize indexes below to be
            // recomputed, even if the beat clock is not a division boundary.
            if (this.sequenceBeatIndex == 0)
                this.divisionClockEventsIndex = 0;
        }

        if (this.divisionClockEventsIndex == 0)
        {
            // Example at resolution 24, division 4: each step is 6 clocks, so sequence clock 30
            // gives quantize index 5.
            this.sequenceQuantizeIndex = (int)((float)this.sequenceClockEventsIndex / ((float)this.resolution / (float)this.division));
            this.barQuantizeIndex = (int)((float)this.barClockEventsIndex / ((float)this.resolution / (float)this.division));
        }

        // The order of these three checks matters. The end flag is set on the last clock,
        // CanChangeSequence rises on the following clock 0, and it is cleared on the next non-zero
        // clock, so it is true for exactly one call per loop. It stays false on the very first
        // clock 0 after start() and after a count-in, because initVars clears
        // endOfSequenceReached.
        if (this.endOfSequenceReached && this.sequenceClockEventsIndex == 0)
        {
            this.endOfSequenceReached = false;
            this.CanChangeSequence = true;
        }

        if (this.CanChangeSequence && this.sequenceClockEventsIndex != 0)
            this.CanChangeSequence = false;

        if (this.sequenceClockEventsIndex == this.sequenceNumberOfClock - 1)
            this.endOfSequenceReached = true;
    }

    /**
     * Return the division
     *
     * @return the division
     */
    public int getDivision() { return this.division; }

    /**
     * Set the division
     *
     * @param value the division
     */
    public void setDivision(int value)
    {
        this.division = value;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.onDivisionChanged(value);
    }

    public int getDivisionClockEventsIndex() { return this.divisionClockEventsIndex; }
    public int getDivisionNumberOfClocks() { return divisionNumberOfClocks; }

    /**
     * Adds a note to the list of notes currently held by the arpeggiator.
     * If the note is already held, only its velocity is updated.
     *
     * @param channel MIDI channel [0, 15]
     * @param noteNumber The pitch of the note [0, 127]
     * @param velocity The velocity of the note [0, 127]
     */
    public void addArpeggiatorPlayingNotes(int channel, int noteNumber, int velocity)
    {
        int heldNoteIndex = -1;
        for (int i = 0; i < this.arpeggiatorPlayingNotes.size(); i++)
        {
            // A note is identified by channel and pitch together, so the list never holds two
            // entries for the same pair through this method.
            if (this.arpeggiatorPlayingNotes.get(i).Channel == channel && this.arpeggiatorPlayingNotes.get(i).Note == noteNumber)
            {
                this.arpeggiatorPlayingNotes.get(i).Velocity = velocity;
                heldNoteIndex = i;
            }
        }

        if (heldNoteIndex < 0)
        {
            this.arpeggiatorPlayingNotes.add(new MyNote(channel, noteNumber, velocity));
            // Start at zero index just after the first note played
            if (this.arpeggiatorPlayingNotes.size() == 1)
            {
                this.arpeggiatorCurrentNoteIndex = -1;
                this.arpeggiatorOctave = -1;
            }
        }
    }

    /**
     * Clears a note from the arpeggiator immediately
     *
     * @param channel MIDI channel [0, 15]
     * @param noteNumber The pitch of the note [0, 127]
     */
    public void removeArpeggiatorPlayingNotes(int channel, int noteNumber)
    {
        int indexToRemove = -1;
        for (int i = 0; i < this.arpeggiatorPlayingNotes.size(); i++)
        {
            if (this.arpeggiatorPlayingNotes.get(i).Channel == channel && this.arpeggiatorPlayingNotes.get(i).Note == noteNumber)
                indexToRemove = i;
        }

        // Nothing happens when the note is not held.
        if (indexToRemove >= 0)
        {
            this.arpeggiatorPlayingNotes.remove(indexToRemove);
            // Stop at zero index because no notes anymore
            if (this.arpeggiatorPlayingNotes.size() == 0)
            {
                this.arpeggiatorCurrentNoteIndex = -1;
                this.arpeggiatorOctave = -1;
            }
        }
    }

    /**
     * Clears all currently playing notes from the arpeggiator immediately.
     */
    public void clearArpeggiatorPlayingNotes()
    {
        this.arpeggiatorPlayingNotes.clear();
        this.arpeggiatorCurrentNoteIndex = -1;
        this.arpeggiatorLastNote = -1;
        // The octave starts at 0 after a clear, but adding the first note afterwards sets it to
        // -1.
        this.arpeggiatorOctave = 0;
    }

    public List<MyNote> getArpeggiatorPlayingNotes()
    {
        // Returns the live list, so changes made through it affect the calculator.
        return this.arpeggiatorPlayingNotes;
    }

    public int getArpeggiatorCurrentNoteIndex()
    {
        return arpeggiatorCurrentNoteIndex;
    }

    public int getArpeggiatorLastNote()
    {
        return this.arpeggiatorLastNote;
    }
    public int getArpeggiatorOctave()
    {
        return this.arpeggiatorOctave;
    }

    // Rounds the index to the nearest multiple of division, wrapping to 0 past the end of the sequence
    int quantize(int index, int division, int sequenceMaxIndex)
    {
        // A negative index, such as -1 before the first clock, is returned unchanged. A remainder
        // of exactly half the step rounds up. With a step of 6: 8 gives 6, 9 gives 12 and 10 gives
        // 12. In a 48-clock sequence, 46 would round to 48, past the last clock 47, so it wraps to
        // 0. A step of 0 throws ArithmeticException.
        if (index >= 0)
        {
            int remainder = index % division;
            int lower = (division + 1) / 2;

            if (remainder < lower)
                index -= remainder;
            else
            {
                int tmpValue = index;
                tmpValue += division - remainder;
                if (tmpValue > sequenceNumberOfClock - 1)
                    tmpValue = 0;

                index = tmpValue;
            }
        }

        return index;
    }

    public int getResolution() { return resolution; }

    @Deprecated
    public void setResolution(int resolution)
    {
        this.resolution = resolution;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.OnResolutionChanged(this.resolution);
    }

    public int getSequenceNumberOfBeats() { return sequenceNumberOfBeats; }

    public int getSequenceNumberOfDivision() { return sequenceNumberOfDivision; }

    public int getSequenceNumberOfClock() { return sequenceNumberOfClock; }

    public int getSequenceNumberOfBars() { return sequenceNumberOfBars; }

    public void setSequenceNumberOfBars(int sequenceNumberOfBars)
    {
        this.sequenceNumberOfBars = sequenceNumberOfBars;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.OnNumberOfBarsChanged(this.sequenceNumberOfBars);
    }

    public int getSequenceBarIndex() { return sequenceBarIndex; }

    public int getSequenceBeatIndex() { return sequenceBeatIndex; }

    public int getSequenceQuantizeIndex() { return sequenceQuantizeIndex; }

    public int getSequenceClockEventsIndex() { return sequenceClockEventsIndex; }

    public int getSequenceQuantizedClockEventsIndex() { return sequenceQuantizedClockEventsIndex; }

    public int getBarNumberOfBeats() { return barNumberOfBeats; }

    public int getBarNumberOfQuantizes() { return barNumberOfQuantizes; }

    public int getBarNumberOfClocks() { return barNumberOfClocks; }

    public int getBarBeatIndex() { return barBeatIndex; }

    public int getBarQuantizeIndex() { return barQuantizeIndex; }

    public int getBarClockEventsIndex() { return barClockEventsIndex; }

    public int getBeatClockEventsIndex() { return beatClockEventsIndex; }

    public int getBeatNumberOfClocks() { return beatNumberOfClocks; }

    public boolean getStartTempo() { return startTempo; }

    public void setStartTempo(boolean value)
    {
        this.startTempo = value;
        // The beat counter is reset so a count-in always runs for its full bar.
        this.startTempoBeatCpt = 0;
    }

    public int getStartTempoBeatCpt() { return startTempoBeatCpt; }

    public int getStartTempoNbBeats() { return startTempoNbBeats; }

    public int getStartTempoClockIndex() { return startTempoClockIndex; }

    public int getStartTempoNumberOfClocks() { return startTempoNumberOfClocks; }

    public int getStartTempoQuantizedClockIndex() { return startTempoQuantizedClockIndex; }

    public int getTimeSignatureNumerator() { return timeSignatureNumerator; }

    public void setTimeSignatureNumerator(int value)
    {
        this.timeSignatureNumerator = value;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.OnNumeratorChanged(this.timeSignatureNumerator);
    }

    public int getTimeSignatureDenominator() { return timeSignatureDenominator; }

    public void setTimeSignatureDenominator(int value)
    {
        this.timeSignatureDenominator = value;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.OnDenominatorChanged(this.timeSignatureDenominator);
    }

    public int getClockIndex() { return clockIndex; }

    public boolean getCanChangeSequence() { return this.CanChangeSequence; }

    public boolean getSendStartExpandedEvent() { return sendStartExpandedEvent; }

    public boolean getStartExpandedEventSent() { return startExpandedEventSent; }

    public boolean getSendContinueExpandedEvent() { return sendContinueExpandedEvent; }

    public boolean getContinueExpandedEventSent() { return continueExpandedEventSent; }

    @Deprecated
    public int getArpeggiatorQuantize() { return getDivision(); }

    @Deprecated
    public void setArpeggiatorQuantize(int newQuantize) { setDivision(newQuantize); }

    public void setOnChangeListener(ChangeListener changeListener)
    {
        this.changeListener = changeListener;
    }
}
