package net.raltenix.midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.lang.ref.WeakReference

class MidiClockService : Service() {
    private val binder: IBinder = MidiClockServiceBinder()

    /**
     * The listener is held weakly so the service does not keep it alive. Once it is collected,
     * every callback is silently dropped until a new listener is set.
     */
    private var onSomethingListenerRef: WeakReference<OnSomethingListener>? = null

    private var midiClock: MidiClock? = null

    inner class MidiClockServiceBinder() : Binder() {
        // This returns the live service object, which only works for clients in the same process.
        fun getService(): MidiClockService {
            return this@MidiClockService
        }
    }

    override fun onCreate() {
        // Log message.
        Log.d("Volcano", "Volcano MidiClockService::onCreate()")
    }

    /**
     * The default start mode from Service is kept.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Log message.
        Log.d("Volcano", "Volcano MidiClockService::onStartCommand() flags: " + flags)

        // Return the default start mode.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
    }

    fun setOnSomethingListener(listener: OnSomethingListener?) {
        // Passing null detaches the current listener.
        this.onSomethingListenerRef = if (listener != null) WeakReference(listener) else null
    }

    override fun onBind(intent: Intent): IBinder {
        // Log message.
        Log.d("Volcano", "Volcano MidiClockService::onBind()")

        // Return reference to binder interface.
        return binder
    }

    override fun onRebind(intent: Intent) {
        // Log message.
        Log.d("Volcano", "Volcano MidiClockService::onRebind()")

        // Call super.
        super.onRebind(intent)
    }

    /**
     * Unbinding always stops the master clock without forcing it. The default super result is
     * false, so later binds go through onBind rather than onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        // Stop clock, if active.
        this.stop()

        // Call super indicating if future binding should call onRebind() method.
        return super.onUnbind(intent)
    }

    /**
     * This init block must stay below the midiClock declaration. Property initializers and init
     * blocks run in order, so a null initializer placed later would wipe the clock built here. It
     * also runs at construction, before onCreate.
     */
    init {
        // Create an instance of the MIDI clock object.
        Log.d("Volcano", "Volcano MidiClockService::MidiClockService()")
        setupClock()
    }

    private fun setupClock() {
        // Create an instance of the MIDI clock object.
        midiClock = MidiClock()
        midiClock?.setOnClockListener(object : MidiClock.ClockListener {
            override fun onStart(isSlave: Boolean, bpm: Float, isStartTempo: Boolean) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onStart(isSlave, bpm, isStartTempo)
            }

            override fun onContinue(isSlave: Boolean) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onContinue(isSlave)
            }

            override fun onStop(isSlave: Boolean) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onStop(isSlave)
            }

            // The calculator parameter is ignored and the clock's own calculator is read instead.
            // The start-tempo flag is captured before nextClock() so that a true-to-false change
            // on this very clock can be detected below.
            override fun onClock(calculator: MidiClockCalculator?) {
                // Remember whether the start tempo was in progress before this clock.
                val startTempo = midiClock?.calculator?.getStartTempo() ?: false

                // Advance the calculator by one clock.
                midiClock?.calculator?.nextClock()

                // If the start tempo has just finished with this clock, notify the start.
                if(startTempo && midiClock?.calculator?.getStartTempo() != true){
                    onSomethingListenerRef?.get()?.let {
                        val isSlave = midiClock?.isSlaveStarted() ?: false
                        val bpm = midiClock?.getBpm() ?: 60f
                        it.onStart(isSlave, bpm, false)
                    }
                }

                // If the start tempo is in progress.
                if(midiClock?.calculator?.getStartTempo() == true){
                    // Send notification to listener.
                    onSomethingListenerRef?.get()?.let{
                        // These defaults apply only when the clock or its calculator is absent.
                        // The count of 1 pairs with index 0.
                        val startTempoClockIndex = midiClock?.calculator?.getStartTempoClockIndex() ?: 0
                        val startTempoNumberOfClocks = midiClock?.calculator?.getStartTempoNumberOfClocks() ?: 1
                        it.onStartTempoClock(true, startTempoClockIndex, startTempoNumberOfClocks)
                    }
                }
                // Otherwise send the regular clock notification.
                else{
                    // Send notification to listener.
                    onSomethingListenerRef?.get()?.let{
                        it.onClock(midiClock?.calculator)
                    }
                }

                // If the first clock signal of the Sequence length, send notification.
                if (midiClock?.calculator?.getSequenceClockEventsIndex() == 0) {
                    // Get the listener and callback if present.
                    onSomethingListenerRef?.get()?.onSequence()
                }

                // If the first clock of the Beat, send notification.
                if (midiClock?.calculator?.getBeatClockEventsIndex() == 0) {
                    // Get the listener reference.
                    onSomethingListenerRef?.get()?.let {
                        // Load variables.
                        val barIsRunning = midiClock?.calculator?.getStartTempo() ?: false
                        val barNumberOfBeats = midiClock?.calculator?.getBarNumberOfBeats() ?: 1
                        val barBeatIndex = midiClock?.calculator?.getBarBeatIndex() ?: 0
                        val sequenceNumberOfBeats = midiClock?.calculator?.getSequenceNumberOfBeats() ?: 1
                        val sequenceBeatIndex = midiClock?.calculator?.getSequenceBeatIndex() ?: 0

                        // Fire onBeat callback.
                        it.onBeat(barIsRunning, barNumberOfBeats, barBeatIndex,
                            sequenceNumberOfBeats, sequenceBeatIndex)
                    }
                }

                // If the first clock of the Division, send notification.
                if (midiClock?.calculator?.getDivisionClockEventsIndex() == 0) {
                    // Get the listener reference.
                    onSomethingListenerRef?.get()?.let {
                        // Load variables.
                        val barIsRunning = midiClock?.calculator?.getStartTempo() ?: false
                        val barNumberOfDivisions = midiClock?.calculator?.getBarNumberOfQuantizes() ?: 0
                        val barQuantizeIndex = midiClock?.calculator?.getBarQuantizeIndex() ?: 0
                        val sequenceNumberOfDivisions = midiClock?.calculator?.getSequenceNumberOfDivision() ?: 0
                        val sequenceQuantizeIndex = midiClock?.calculator?.getSequenceQuantizeIndex() ?: 0

                        // Fire onDivision callback.
                        it.onDivision(barIsRunning, barNumberOfDivisions, barQuantizeIndex,
                                sequenceNumberOfDivisions, sequenceQuantizeIndex)
                    }
                }
            }

            override fun OnResolutionChanged(resolution: Int) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.OnResolutionChanged(resolution)
            }

            override fun OnNumeratorChanged(numerator: Int) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.OnNumeratorChanged(numerator)
            }

            override fun OnDenominatorChanged(denominator: Int) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.OnDenominatorChanged(denominator)
            }

            // The value received here is forwarded unchanged as the bar count.
            override fun OnNumberOfBarsChanged(numberOfBars: Int) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.OnNumberOfBarsChanged(numberOfBars)
            }

            override fun onBpmChanged(bpm: Float) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onBpmChanged(bpm)
            }

            override fun onLengthChanged(
                numerator: Int,
                denominator: Int,
                resolution: Int,
                sequenceNumberOfBars: Int
            ) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onLengthChanged(numerator, denominator, resolution, sequenceNumberOfBars)
            }

            override fun onDivisionChanged(division: Int) {
                // Send notification to listener.
                val listener = onSomethingListenerRef?.get()
                listener?.onDivisionChanged(division)
            }
        })
    }

    /**
     * This extends ClockListener, so it receives the raw clock events forwarded by the service as
     * well as the events derived from the calculator.
     */
    interface OnSomethingListener: MidiClock.ClockListener{
        fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int,
                   sequenceBeatPosition: Int)

        fun onDivision(startTempo: Boolean, barNumberOfDivisions: Int, barQuantizeIndex: Int,
                       sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int)

        fun onSequence()

        fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int)
    }

    /*
       | --------------------------------------------------------------------------------
       | MIDI Clock Management Methods
       | --------------------------------------------------------------------------------
       */

     fun start(bpm: Float, startTempo: Boolean, isSlave: Boolean): Boolean {
         // Only start when a clock exists and is not already running.
         val startedSuccessfully = if (midiClock == null || midiClock?.isRunning() == true) {
             // A running clock is never restarted. The call reports false and leaves the clock as
             // it is.
             false
         // If a slave clock is triggered to start.
         } else if (isSlave == true) {
             // The bpm argument is not passed for a slave start.
             midiClock?.slaveStart()
         // If a master clock is triggered to start.
         } else {
             // Start.
             midiClock?.start(bpm, startTempo)
         }

         // Log message.
         if(midiClock?.getBpm() != bpm){
             Log.d("Volcano", "Volcano MidiClockService::start() midiClock.bpm: ${midiClock?.getBpm()}")
         }

         // Report result.
         return startedSuccessfully ?: false
    }

    fun stop(): Boolean {
        // The no-argument form performs a non-forced master stop.
        return stop(false, false)
    }

    /**
     * With no clock this returns false. The force flag is used only for a master stop.
     */
    fun stop(isSlave: Boolean, force: Boolean): Boolean {
         // Get result.
         val stoppedSuccessfully = if (isSlave == true) {
             midiClock?.slaveStop()
         }
         // If a master clock is triggered to stop.
         else {
             // Stop the master clock, forcing it if requested.
             midiClock?.stopMaster(force)
         }

         // Report result.
         return stoppedSuccessfully ?: false
    }

    fun continuePlaying(): Boolean {
        // Continue at the current tempo.
        return midiClock?.continueClock(midiClock?.getBpm() ?: 60f) ?: false
    }

    fun slaveContinue(): Boolean {
        // Continue the slave clock if present.
        midiClock?.let{
            return it.slaveContinue()
        }

        // No clock available.
        return false
    }

    fun slaveClock(){
         midiClock?.slaveClock()
    }

    /*
    | --------------------------------------------------------------------------------
    | Getters and Setters
    | --------------------------------------------------------------------------------
    */

    fun getCalculator(): MidiClockCalculator? {
        return  midiClock?.calculator
    }

    fun setResolution(resolution: Int) {
        // Set the resolution.
        midiClock?.setResolution(resolution)
    }

    /**
     * The fallbacks in these getters (96, 60, 4/4, 16) are returned only when no clock or
     * calculator exists. They do not reflect the clock's own defaults.
     */
    fun getResolution(): Int {
        // Get var.
        return midiClock?.calculator?.getResolution() ?: 96
    }

    fun setBpm(bpm: Float) {
        midiClock?.setBpm(bpm)
    }

    fun getBpm(): Float {
        // Get var.
        return midiClock?.getBpm() ?: 60f
    }

    /**
     * Time-signature and bar changes go straight to the calculator, bypassing MidiClock.
     * Resolution, bpm and division are set through MidiClock.
     */
    fun setNumerator(numerator: Int) {
        // Set the time signature.
        midiClock?.calculator?.setTimeSignatureNumerator(numerator)
    }

    fun getNumerator(): Int {
        // Get the time signature.
        return midiClock?.calculator?.getTimeSignatureNumerator() ?: 4
    }

    fun setDenominator(denominator: Int) {
        // Set the time signature.
        midiClock?.calculator?.setTimeSignatureDenominator(denominator)
    }

    fun getDenominator(): Int {
        // Get the time signature.
        return midiClock?.calculator?.getTimeSignatureDenominator() ?: 4
    }

    fun setNumberOfBars(numberOfBars: Int) {
        // Set the number of measures.
        midiClock?.calculator?.setSequenceNumberOfBars(numberOfBars)
    }

    fun getNumberOfBars(): Int {
        // Get the number of measures.
        return midiClock?.calculator?.getSequenceNumberOfBars() ?: 0
    }

    fun setDivision(division: Int){
        midiClock?.setDivision(division)
    }

    fun getDivision(): Int {
        return midiClock?.getDivision() ?: 16
    }

    fun getSequenceClockIndex(): Int {
        return midiClock?.calculator?.getSequenceClockEventsIndex() ?: 0
    }

    fun getDivisionNumberOfClocks(): Int {
        return midiClock?.calculator?.getDivisionNumberOfClocks() ?: 96
    }

    fun getBeatNumberOfClocks(): Int {
        return midiClock?.calculator?.getBeatNumberOfClocks() ?: 0
    }

    fun getSequenceNumberOfClock(): Int {
        return midiClock?.calculator?.getSequenceNumberOfClock() ?: 0
    }

    fun isRunning(): Boolean {
        // Return values.
        return  midiClock?.isRunning() ?: false
    }

    fun isMasterStarted(): Boolean {
        // Return values.
        return  midiClock?.isMasterStarted() ?: false
    }

    fun isSlaveStarted(): Boolean {
        // Return values.
        return  midiClock?.isSlaveStarted() ?: false
    }

    fun isStartTempo(): Boolean {
        // Return values.
        return  midiClock?.isStartTempo() ?: false
    }
}
