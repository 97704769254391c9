/*
 * Turns a loaded MIDI project into live behaviour for the main screen by connecting the project
 * model to three bound services (clock, FluidSynth synth, MIDI connector) and an optional virtual
 * MIDI device. Incoming MIDI from devices, from the virtual device or from on-screen pads passes
 * through receive(), which updates project channel state or drives the clock. Then send() fans the
 * bytes out to the outputs. Each service and model callback is handled here first (metronome
 * clicks, clock start/stop bytes, pad toggle sync) and then relayed to one optional forward
 * listener per source. Services bind asynchronously, so the project is applied again whenever a
 * service connects.
 */
package net.raltenix.midi_controller.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.ProgramChange

import java.io.File

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_clock_service.MidiClockCalculator
import net.raltenix.midi_clock_service.MidiClockService
import net.raltenix.midi_controller.R
import net.raltenix.midi_controller.synth.MidiVirtualDeviceService
import net.raltenix.midi_controller.utils.EnumMidiController
import net.raltenix.midi_controller.utils.LeffMidiTools
import net.raltenix.midi_controller.utils.MainActivityInitUtils
import net.raltenix.midi_controller.utils.MidiBufferUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectMap
import net.raltenix.midi_project.MidiProjectMapPadsPad
import net.raltenix.midi_project.MidiProjectMapPadsPadApp
import net.raltenix.midi_project.MidiProjectMapPadsPadData
import net.raltenix.midi_project.MidiProjectMapPadsPadExpanded
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.midi_project.MidiProjectSoundFont
import net.raltenix.midi_record_counter.MidiRecordCounter
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper

/**
 * Owns the current MidiProject and the play position within it, and survives screen recreation as
 * an AndroidViewModel. It talks to the services only through nullable references that are filled
 * in by the connection callbacks. Every use of a service therefore has to cope with that service
 * not being connected yet.
 */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The first four values are the modes stored in playingType. PLAYING_TYPE_SEQUENCES makes
     * every start go back to sequence 0, and PLAYING_TYPE_SEQUENCER makes every stop go back to
     * startSequencerItemIndex. They are declared var, so other code can reassign them at runtime.
     */
    companion object {
        var PLAYING_TYPE_SEQUENCES = 0

        var PLAYING_TYPE_SEQUENCE_EDIT = 1

        var PLAYING_TYPE_SEQUENCER = 2

        var PLAYING_TYPE_SEQUENCE = 3

        var MIDI_ACTION_START = 20

        var MIDI_ACTION_STOP = 21

        var MIDI_ACTION_SELECT_SEQUENCE = 23

        var MIDI_ACTION_SELECT_NEXT_SEQUENCE = 24
    }

    /**
     * Each bound flag is set in onServiceConnected. onCleared checks the flag to decide which
     * connections to unbind, so a flag must stay true for as long as the binding is held.
     */
    private var midiClockServiceBound = false
    private var midiClockService: MidiClockService? = null
    /**
     * Each LiveData receives the service through postValue when the service connects, and receives
     * null in onCleared. Observers can therefore learn about a service that arrives after the
     * screen is built.
     */
    private val midiClockServiceLiveData = MutableLiveData<MidiClockService>()
    private var fluidSynthService: FluidSynthService? = null
    private var isFluidSynthServiceBound = false
    private val fluidSynthServiceLiveData = MutableLiveData<FluidSynthService>()
    private var midiConnectorService: MidiConnectorService? = null
    private var isMidiConnectorServiceBound = false
    private val midiConnectorServiceLiveData = MutableLiveData<MidiConnectorService>()
    private var midiVirtualDeviceService: MidiVirtualDeviceService? = null
    private val midiVirtualDeviceServiceLiveData = MutableLiveData<MidiVirtualDeviceService>()
    /**
     * Replaced only by loadProject. Nearly every callback reads it again on each call instead of
     * caching it, so a project swap takes effect immediately.
     */
    private var midiProject: MidiProject? = null
    private val midiProjectLiveData = MutableLiveData<MidiProject>()
    /**
     * File path that saveProject chose as the editing target; null means the project has no user
     * file. It is passed to saveActiveProject and trimmed by getProjectUserFileName.
     */
    private var projectUserFilePath: String? = null
    /**
     * Single UI listener for play-state changes and for every event received or sent.
     */
    private var listener: OnSomethingListener? = null
    /**
     * One forward slot per event source. The matching internal listener does its own work first
     * and then calls the slot if it is set. Each setter replaces the slot, so only one receiver
     * per source exists.
     */
    private var midiClockServiceListenerForward: OnMidiClockListener? = null
    private var midiConnectorServiceListenerForward: MidiConnectorService.MidiConnectorListener? = null
    private var midiProjectListenerForward: OnMidiProjectUpdateListener? = null
    private var midiVirtualDeviceServiceForward: MidiVirtualDeviceService.OnSomethingListener? = null
    private var fluidSynthListenerForward: OnLoadSoundFontListener? = null
    private var notificationManager: NotificationManagerCompat? = null
    /**
     * Compared against the PLAYING_TYPE_* constants. It decides whether onStart rewinds to
     * sequence 0 and whether onStop rewinds the sequencer item.
     */
    private var playingType = PLAYING_TYPE_SEQUENCES
    private var playingSequenceIndex = 0
    /**
     * Reset to 0 by startPlaying and by setPlayingSequencerItemIndex. It is exposed through
     * getPlayingSequenceLoopCpt.
     */
    private var playingSequenceLoopCpt = 0
    private var playingSequencerItemIndex = 0
    /**
     * Item that onStop restores while in PLAYING_TYPE_SEQUENCER, so each run starts from the same
     * item.
     */
    private var startSequencerItemIndex = 0
    /**
     * Starts at -1 and is changed only through setNextPlayingSequenceIndex, which also notifies
     * the listener.
     */
    private var nextPlayingSequenceIndex = -1
    /**
     * While true, onClock waits in 5 ms steps, up to 1000 times (about 5 seconds in all), before
     * it handles a tick. onStart leaves it false.
     */
    private var sendingProjectChannelsMidiSettings = true
    /**
     * metronome adds a click on each beat and at each sequence start; metronomeDivision adds a
     * quieter click on each division. Both are toggled by setters or by app pads.
     */
    private var metronome = false
    private var metronomeDivision = false
    private var record = false
    /**
     * Used here only to release held notes when recording is switched off.
     */
    private var recordCounter = MidiRecordCounter()

    /**
     * When the clock service connects, it takes its division from the currently playing sequence
     * (16 if there is no project or sequence). It then attaches the internal clock listener and
     * aligns the expanded pads' toggle states with the clock's running state. Only after that does
     * it tell the forward listener and post the LiveData, so observers see a fully configured
     * clock.
     */
    private val midiClockServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            midiClockService = (binder as MidiClockService.MidiClockServiceBinder).getService()
            midiClockServiceBound = true
            var midiProjectSequence: MidiProjectSequence? = null
            if (this@MainActivityViewModel.midiProject != null) {
                midiProjectSequence = this@MainActivityViewModel.midiProject!!.getSequence(playingSequenceIndex)
            }
            var division = 16
            if (midiProjectSequence != null) {
                division = midiProjectSequence.division
            }
            midiClockService?.let {
                it.setDivision(division)
            }
            midiClockService?.let {
                it.setOnSomethingListener(midiClockServiceListener)
            }
            // Start/continue pads show a toggle state. This copies the clock's actual state into
            // the pads so they are correct even when the clock was already running before the
            // bind.
            MainActivityViewModelProjectUtils.setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(this@MainActivityViewModel.midiProject, this@MainActivityViewModel.midiClockService)
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onClockBind()
            }
            midiClockServiceLiveData.postValue(midiClockService)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }
    /**
     * Clock events arrive here before the forward listener. This layer adds metronome notes,
     * clock, start and stop bytes for external gear, sequencer rewinding and note cleanup. The
     * first seven callbacks only relay their values.
     */
    private val midiClockServiceListener: MidiClockService.OnSomethingListener = object : MidiClockService.OnSomethingListener {
        override fun OnResolutionChanged(resolution: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.OnResolutionChanged(resolution)
            }
        }

        override fun OnNumeratorChanged(numerator: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.OnNumeratorChanged(numerator)
            }
        }

        override fun OnDenominatorChanged(denominator: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.OnDenominatorChanged(denominator)
            }
        }

        override fun OnNumberOfBarsChanged(numberOfBars: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.OnNumberOfBarsChanged(numberOfBars)
            }
        }

        override fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onLengthChanged(numerator, denominator, resolution, sequenceNumberOfBars)
            }
        }

        override fun onDivisionChanged(division: Int) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onDivisionChanged(division)
            }
        }

        override fun onBpmChanged(bpm: Float) {
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onBpmChanged(bpm)
            }
        }

        // The division click is sent straight to the synth, the connector and the virtual device
        // through MainActivityViewModelMidiSendUtils. This bypasses send(), so the clock-forward
        // filter and listener.onSend do not see it.
        override fun onDivision(startTempo: Boolean, barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int) {
            if (metronomeDivision) {
                val midiBuffer = MidiBufferUtils.getNoteOnBuffer(75, 9, 50)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, midiBuffer, 0, midiBuffer.size)
            }
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onDivision(startTempo, barNumberOfDivisions, barQuantizeIndex, sequenceNumberOfDivisions, sequenceQuantizeIndex)
            }
        }

        // When the metronome is on, a note is played at the start of each pass through the
        // sequence, with a different note argument than the beat click.
        override fun onSequence() {
            if (metronome) {
                val midiBuffer = MidiBufferUtils.getNoteOnBuffer(54, 9, 127)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, midiBuffer, 0, midiBuffer.size)
            }
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onSequence()
            }
        }

        // During the start-tempo count-in (startTempo true) every beat clicks even when the
        // metronome is off. Otherwise a beat clicks only while metronome is set. Both cases send
        // the same note bytes.
        override fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int) {
            if (startTempo) {
                val midiBuffer = MidiBufferUtils.getNoteOnBuffer(75, 9, 127)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, midiBuffer, 0, midiBuffer.size)
            } else {
                if (metronome) {
                    val midiBuffer = MidiBufferUtils.getNoteOnBuffer(75, 9, 127)
                    MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, midiBuffer, 0, midiBuffer.size)
                }
            }
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onBeat(startTempo, barBeatCount, barBeatPosition, sequenceBeatCount, sequenceBeatPosition)
            }
        }

        // Called on every clock tick, so the wait below delays the tick and everything after it.
        override fun onClock(midiClockCalculator: MidiClockCalculator?) {
            if (sendingProjectChannelsMidiSettings) {
                var cpt = 0
                // Exits when another thread clears the flag, or after 1000 waits of 5 ms each.
                while (sendingProjectChannelsMidiSettings && cpt < 1000) {
                    SystemClock.sleep(5)
                    Log.d("Volcano", "Volcano MainActivityViewModel::onClock() cpt: $cpt")
                    cpt++
                }
            }
            // A clock byte is emitted only when this device is the clock source: a calculator is
            // present and the service is not started as slave. send() still drops it unless the
            // project's sendMidiClock is enabled.
            if (midiClockCalculator != null && (midiClockService == null || !midiClockService!!.isSlaveStarted())) {
                val midiBuffer = MidiBufferUtils.getExpandedClockClock()
                send(midiBuffer, 0, midiBuffer.size, 0, false)
            }
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onClock(midiClockCalculator)
            }
        }

        override fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int) {
            MainActivityViewModelProjectUtils.setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(this@MainActivityViewModel.midiProject, this@MainActivityViewModel.midiClockService)
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onStartTempoClock(startTempo, startTempoClockIndex, startTempoNumberOfClocks)
            }
        }

        override fun onContinue(slave: Boolean) {
            MainActivityViewModelProjectUtils.setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(this@MainActivityViewModel.midiProject, this@MainActivityViewModel.midiClockService)
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onContinue(slave)
            }
        }

        // Order matters here. The sequencer position and pad states are reset before the forward
        // listener runs, so the UI sees the rewound state. A stop byte goes out only when the
        // local clock is the master, and every channel is silenced last.
        override fun onStop(slave: Boolean) {
            if (playingType == PLAYING_TYPE_SEQUENCER) {
                setPlayingSequencerItemIndex(startSequencerItemIndex)
            }
            MainActivityViewModelProjectUtils.setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(this@MainActivityViewModel.midiProject, this@MainActivityViewModel.midiClockService)
            if (midiClockServiceListenerForward != null) {
                midiClockServiceListenerForward!!.onStop(slave)
            }
            if (!slave) {
                val midiEventBuffer = MidiBufferUtils.getExpandedClockStop()
                send(midiEventBuffer, 0, midiEventBuffer.size, 0, false)
            }
            allNotesOff()
        }

        // Sets up the clock for the sequence about to play. If there is no project or sequence it
        // uses 4/4, two bars and 60 bpm. It then sends a start byte when acting as master, and
        // syncs pads before forwarding.
        override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
            sendingProjectChannelsMidiSettings = true
            sendingProjectChannelsMidiSettings = false
            // In sequences mode every start rewinds to the first sequence. setPlayingSequenceIndex
            // also pushes that sequence's timing and bpm to the clock and releases all notes.
            if (playingType == PLAYING_TYPE_SEQUENCES) {
                setPlayingSequenceIndex(0)
            }
            val midiProjectSequence = if (midiProject != null) midiProject!!.getSequence(playingSequenceIndex) else null
            midiClockService?.let {
                it.setNumerator(if (midiProjectSequence != null) midiProjectSequence.numerator else 4)
            }
            midiClockService?.let {
                it.setDenominator(if (midiProjectSequence != null) midiProjectSequence.denominator else 4)
            }
            midiClockService?.let {
                it.setNumberOfBars(if (midiProjectSequence != null) midiProjectSequence.numberOfBars else 2)
            }
            if (!slave) {
                val midiBuffer = MidiBufferUtils.getExpandedClockStart()
                send(midiBuffer, 0, midiBuffer.size, 0, false)
            }
            MainActivityViewModelProjectUtils.setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(this@MainActivityViewModel.midiProject, this@MainActivityViewModel.midiClockService)
            if (midiClockServiceListenerForward != null) {
                // The bpm passed on is the sequence's own bpm, or 60 with no sequence. It does not
                // go through useBpm() the way startPlaying does, so it can differ from the tempo
                // the clock actually started with.
                midiClockServiceListenerForward!!.onStart(slave, if (midiProjectSequence != null) midiProjectSequence.bpm else 60f, startTempo)
            }
        }
    }
    /**
     * When the synth connects, it registers the sound-font load listener and sends the project's
     * channel settings to the synth only, passing null for the other outputs. It then reloads the
     * project's fonts. onLoaded sends the settings again once loading finishes.
     */
    private val fluidSynthServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            fluidSynthService = (service as FluidSynthService.LocalBinder).service
            isFluidSynthServiceBound = true
            fluidSynthServiceLiveData.postValue(fluidSynthService)
            if (fluidSynthService != null) {
                fluidSynthService!!.setOnLoadSoundFontListener(fluidSynthServiceOnLoadSoundFontListener)
            }
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, null, null, MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>()))
            loadProjectSoundFonts()
        }

        // Only the bound flag is cleared; fluidSynthService keeps its reference.
        // loadProjectSoundFonts checks both values before it touches the synth.
        override fun onServiceDisconnected(componentName: ComponentName) {
            isFluidSynthServiceBound = false
        }
    }
    /**
     * Handles events from physical MIDI devices. Most of them are just relayed; the ones below
     * also act on this class's state first.
     */
    var midiConnectorServiceListener: MidiConnectorService.MidiConnectorListener = object : MidiConnectorService.MidiConnectorListener {
        override fun onDeviceOpenFailed(midiDeviceInfo: MidiDeviceInfo) {
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onDeviceOpenFailed(midiDeviceInfo)
            }
        }

        // A newly connected input port receives the project's channel settings, sent only through
        // the connector, so the external device matches the project.
        override fun onInputPortConnected(midiPortWrapper: MidiPortWrapper) {
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, null, midiConnectorService, null, MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>()))
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onInputPortConnected(midiPortWrapper)
            }
        }

        override fun onInputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onInputPortConnectionFailed(midiPortWrapper)
            }
        }

        override fun onOutputPortConnected(midiPortWrapper: MidiPortWrapper) {
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onOutputPortConnected(midiPortWrapper)
            }
        }

        override fun onOutputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onOutputPortConnectionFailed(midiPortWrapper)
            }
        }

        // Each newly attached device triggers another round of automatic port connection.
        override fun onDeviceAdded(midiDeviceInfo: MidiDeviceInfo) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MainActivityViewModelMidiConnectorUtils.autoConnectMidiPorts(getApplication<Application>().applicationContext, midiConnectorService)
            }
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onDeviceAdded(midiDeviceInfo)
            }
        }

        override fun onDeviceRemoved(midiDeviceInfo: MidiDeviceInfo) {
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onDeviceRemoved(midiDeviceInfo)
            }
        }

        // Bytes arriving from a device are handled by receiveFromExternalInputs, which applies
        // them to the project and clock but does not echo them back out. The bytes are then
        // relayed.
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            receiveFromExternalInputs(data, offset, count, timestamp)
            if (midiConnectorServiceListenerForward != null) {
                midiConnectorServiceListenerForward!!.onSend(data, offset, count, timestamp)
            }
        }
    }

    /**
     * When the connector connects, it installs the device listener and right away auto-connects
     * ports for devices that are already attached, because onDeviceAdded fires only for later
     * arrivals.
     */
    private val midiConnectorServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            midiConnectorService = (service as MidiConnectorService.LocalBinder).service
            isMidiConnectorServiceBound = true
            midiConnectorServiceLiveData.postValue(midiConnectorService)
            if (midiConnectorService != null) {
                midiConnectorService!!.setListener(midiConnectorServiceListener)
            }
            MainActivityViewModelMidiConnectorUtils.autoConnectMidiPorts(getApplication<Application>().applicationContext, midiConnectorService)
        }

        // Unlike the synth connection, this clears the service reference as well as the flag.
        override fun onServiceDisconnected(arg0: ComponentName) {
            midiConnectorService = null
            isMidiConnectorServiceBound = false
        }
    }

    /**
     * Once the synth has loaded the fonts, the channel settings are sent to the synth again. This
     * also runs for loads started from any code that uses the synth's listener.
     */
    private val fluidSynthServiceOnLoadSoundFontListener: FluidSynthService.OnLoadSoundFontListener = object : FluidSynthService.OnLoadSoundFontListener {
        override fun onLoaded() {
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, null, null, MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>()))
            if (fluidSynthListenerForward != null) {
                fluidSynthListenerForward!!.onLoaded()
            }
        }

        override fun onError() {
            Log.i("Volcano", "Volcano MainActivityViewModel::fluidSynthServiceOnLoadSoundFontListener::onError()")
            if (fluidSynthListenerForward != null) {
                fluidSynthListenerForward!!.onError()
            }
        }
    }

    /**
     * Handles the notification's play and stop buttons. The action id in the extras chooses the
     * action. Play starts only if the current sequence exists, and it reads the start-tempo
     * preference, which defaults to false.
     */
    private val notificationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null) {
                val bundle = intent.extras
                val id = bundle!!.getInt(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_ID)
                // 0: stop, 1: start
                if (id == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_STOP) {
                    stopPlaying()
                } else if (id == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_PLAY) {
                    if (midiProject!!.getSequence(playingSequenceIndex) != null) {
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                        val startTempo = sharedPreferences.getBoolean(context.getString(R.string.prefs_start_tempo), false)
                        startPlaying(startTempo, false)
                    }
                }
            }
        }
    }

    /**
     * bindService connects asynchronously and reports on the main thread after this constructor
     * returns. So loadInitProject below runs while all three services are still null, and each
     * onServiceConnected then applies the loaded project. The connector is bound only on API 23+
     * devices that report the MIDI feature.
     */
    init {
        application.bindService(Intent(application, MidiClockService::class.java), midiClockServiceConnection, Context.BIND_AUTO_CREATE)
        application.bindService(Intent(application, FluidSynthService::class.java), fluidSynthServiceConnection, Context.BIND_AUTO_CREATE)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                application.bindService(Intent(application, MidiConnectorService::class.java), midiConnectorServiceConnection, Context.BIND_AUTO_CREATE)
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The virtual device service is a singleton that may not exist yet. onInstanceCreated
            // below fills in the reference and the LiveData when the system creates it.
            midiVirtualDeviceService = MidiVirtualDeviceService.getInstance()
            MidiVirtualDeviceService.setOnSomethingListener(object : MidiVirtualDeviceService.OnSomethingListener {
                override fun onInstanceCreated(midiVirtualDeviceService: MidiVirtualDeviceService?) {
                    Log.d("Volcano", "Volcano MainActivityViewModel::MidiVirtualDeviceService::onInstanceCreated()")
                    this@MainActivityViewModel.midiVirtualDeviceService = midiVirtualDeviceService
                    midiVirtualDeviceServiceLiveData.postValue(this@MainActivityViewModel.midiVirtualDeviceService)
                    if (midiVirtualDeviceServiceForward != null) {
                        midiVirtualDeviceServiceForward!!.onInstanceCreated(midiVirtualDeviceService)
                    }
                }

                override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
                    if (midiVirtualDeviceServiceForward != null) {
                        midiVirtualDeviceServiceForward!!.onDeviceStatusChanged(status)
                    }
                }

                override fun onClose() {
                    if (midiVirtualDeviceServiceForward != null) {
                        midiVirtualDeviceServiceForward!!.onClose()
                    }
                }

                // Data that another app writes to the virtual device goes through the same
                // external-input path as hardware input.
                override fun onSend(midiVirtualDeviceService: MidiVirtualDeviceService, data: ByteArray, offset: Int, count: Int, timestamp: Long) {
                    receiveFromExternalInputs(data, offset, count, timestamp)
                    if (midiVirtualDeviceServiceForward != null) {
                        midiVirtualDeviceServiceForward!!.onSend(midiVirtualDeviceService, data, offset, count, timestamp)
                    }
                }
            })
            midiVirtualDeviceServiceLiveData.postValue(midiVirtualDeviceService)
            if (midiVirtualDeviceService == null) {
                Log.d("Volcano", "Volcano MainActivityViewModel::MainActivityViewModel() midiVirtualDeviceService is null")
            }
        }
        // Loads a project, using fallbacks, before the notification is set up, so the notification
        // receiver always finds a project.
        loadInitProject()
        initNotification(getApplication<Application>().applicationContext)
        midiProjectLiveData.postValue(midiProject)
    }

    fun midiClockServiceLiveData(): MutableLiveData<MidiClockService> {
        return midiClockServiceLiveData
    }

    /**
     * Resets the loop counter and starts the clock at the sequence bpm if the sequence uses its
     * own bpm, otherwise at the project bpm. For example, a sequence with useBpm() false in a 120
     * bpm project starts at 120. The clock's onStart callback then does the rest of the setup.
     */
    fun startPlaying(startTempo: Boolean, slave: Boolean) {
        playingSequenceLoopCpt = 0
        val midiProjectSequence = midiProject!!.getSequence(playingSequenceIndex)
        if (midiClockService != null) {
            midiClockService!!.start(if (midiProjectSequence != null && midiProjectSequence.useBpm())
                midiProjectSequence.bpm
            else
                if (midiProject != null) midiProject!!.bpm else 60F, startTempo, slave)
        }
    }

    /**
     * The clock's onStop callback handles the stop byte, the sequencer rewind and silencing all
     * notes.
     */
    fun stopPlaying() {
        if (midiClockService != null) {
            midiClockService!!.stop()
        }
    }

    private fun continuePlaying() {
        if (midiClockService != null) {
            midiClockService!!.continuePlaying()
        }
    }

    private fun clockIsRunning(): Boolean {
        return if (midiClockService != null) {
            midiClockService!!.isRunning()
        } else false
    }

    fun fluidSynthServiceLiveData(): MutableLiveData<FluidSynthService> {
        return fluidSynthServiceLiveData
    }

    private fun getSoundFontByPath(path: String): SoundFont? {
        for (i in 0 until fluidSynthService!!.soundFontCount) {
            val soundFont = fluidSynthService!!.getSoundFont(i)
            if (soundFont != null && soundFont.name == path) {
                return soundFont
            }
        }
        return null
    }

    /**
     * Does nothing unless the synth is bound and a project is loaded. It unloads every font and
     * then adds the project's fonts in list order. A font without a path takes the default path
     * when external storage is available, otherwise its slot stays null. For example, paths [a,
     * null, c] become [a, default, c].
     */
    private fun loadProjectSoundFonts() {
        if (fluidSynthService != null && isFluidSynthServiceBound && midiProject != null) {
            fluidSynthService?.let {
                it.unloadAllSoundFonts()
            }
            // The array is sized from soundFontsCount but filled by walking soundFonts, so the two
            // are expected to agree.
            val soundFontPaths = arrayOfNulls<String>(if (midiProject != null) midiProject!!.soundFontsCount else 0)
            val midiProjectSoundFonts: List<MidiProjectSoundFont> = midiProject?.soundFonts ?: emptyList()
            var i = 0
            for (midiProjectSoundFont in midiProjectSoundFonts) {
                var path: String? = midiProjectSoundFont.path
                // projects without a path fall back on the default sound font
                if (path == null) {
                    if (getApplication<Application>().applicationContext.getExternalFilesDir(null) != null) {
                        path = MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>())
                    }
                }
                soundFontPaths[i++] = path
            }
            fluidSynthService?.let {
                it.addSoundFonts(soundFontPaths)
            }
        }
    }

    fun midiConnectorLiveData(): MutableLiveData<MidiConnectorService> {
        return midiConnectorServiceLiveData
    }

    fun midiVirtualDeviceServiceLiveData(): MutableLiveData<MidiVirtualDeviceService> {
        return midiVirtualDeviceServiceLiveData
    }

    /**
     * External input is applied locally but not re-sent, so device data is not echoed back to the
     * outputs.
     */
    fun receiveFromExternalInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        receive(data, offset, count, timestamp, false)
    }

    /**
     * UI input is applied locally and then sent to the connector and the virtual device. The synth
     * gets channel changes through the project listener instead.
     */
    fun receiveFromUiInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        receive(data, offset, count, timestamp, true)
    }

    /**
     * Parses the bytes once. Clock messages drive the clock service only when the project listens
     * to MIDI clock, controllers and program changes update project channel state, and the parsed
     * event goes to the listener. Forwarding happens whether or not parsing succeeded.
     */
    private fun receive(data: ByteArray, offset: Int, count: Int, timestamp: Long, forwardEvent: Boolean) {
        var midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (midiEvent != null) {
            if (midiEvent is ExpandedEvent) {
                if (midiProject != null && midiProject!!.midiSettings != null && midiProject!!.midiSettings.listenMidiClock) {
                    // system real-time messages: clock, start, continue, stop
                    when (midiEvent.id) {
                        0xf8 -> {
                            midiClockService?.let {
                                it.slaveClock()
                            }
                        }
                        0xfa -> {
                            midiClockService?.let {
                                // Arguments in startPlaying's order: bpm 0, no start tempo, slave
                                // true. The clock then follows the external source.
                                it.start(0f, false, true)
                            }
                        }
                        0xfb -> {
                            midiClockService?.let {
                                it.slaveContinue()
                            }
                        }
                        0xfc -> {
                            midiClockService?.let {
                                it.stop(true, false)
                            }
                        }
                    }
                }
            } else if (midiEvent is ChannelEvent) {
                if (midiEvent is Controller) {
                    if (midiProject != null) {
                        // Passing false makes onChangeChannelCc send the controller to the synth
                        // only. This keeps external gear from receiving its own message back
                        // through the project listener.
                        midiProject!!.setChannelCc(midiEvent.channel, midiEvent.controllerType, midiEvent.value, false)
                    }
                } else if (midiEvent is ProgramChange) {
                    if (midiProject != null) {
                        // With the final false, onChangeChannelProgram applies the program to the
                        // synth only.
                        midiProject!!.setChannelProgram(midiEvent.channel, null, -1, 0, midiEvent.programNumber, false)
                    }
                }
            }
            if (listener != null) {
                listener!!.onReceive(midiEvent)
            }
        }
        if (forwardEvent) {
            send(data, offset, count, 0, false)
        }
    }

    /**
     * Any non-clock bytes, including bytes that fail to parse, are always sent to the connector
     * and the virtual device, and to the synth only when sendToFluidSynth is set. Clock messages
     * are dropped when there is no project or when its settings turn off sendMidiClock. Settings
     * that are null still let them through. listener.onSend fires only for bytes that were sent.
     */
    fun send(data: ByteArray?, offset: Int, count: Int, timestamp: Long, sendToFluidSynth: Boolean) {
        if (data != null) {
            var forwardExpandedEvent = true
            val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
            if (midiEvent is ExpandedEvent) {
                if (midiProject == null || (midiProject!!.midiSettings != null && !midiProject!!.midiSettings.sendMidiClock)) {
                    forwardExpandedEvent = false
                }
            }
            if (forwardExpandedEvent) {
                MainActivityViewModelMidiSendUtils.send(if (sendToFluidSynth) fluidSynthService else null, midiConnectorService, midiVirtualDeviceService,
                        data, offset, count)
                if (listener != null) {
                    listener!!.onSend(data, offset, count, timestamp)
                }
            }
        }
    }

    /**
     * Sent to all three outputs, so every sound source is silenced together.
     */
    fun allNotesOff() {
        MainActivityViewModelMidiSendUtils.sendAllNotesOff(fluidSynthService, midiConnectorService, midiVirtualDeviceService)
    }

    fun midiProjectLiveData(): MutableLiveData<MidiProject> {
        return midiProjectLiveData
    }

    /**
     * Goes through loadProject with no user file path, so saveActiveProject stores it without a
     * path.
     */
    fun createProject(): Boolean {
        return loadProject(MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext), null)
    }

    /**
     * A null project is logged but not rejected. Otherwise it upgrades the project version,
     * installs the update listener, posts it, reloads fonts and pushes channel settings to every
     * output. It also sets the clock's bpm, jumps to the edit sequence and its division, saves it
     * as active and notifies. It always returns true.
     */
    fun loadProject(_project: MidiProject?, projectUserFilePath: String?): Boolean {
        if (_project == null) {
            Log.e("Volcano", "Volcano MainActivityViewModel::loadProject() _project IS NULL")
        }
        _project?.checkVersion()
        midiProject = _project
        if (midiProject != null) {
            midiProject.let {
                it!!.setListener(object : MidiProject.OnUpdateListener {
                    // Tempo edits in the project reach the running clock immediately.
                    override fun onBpmChange(bpm: Float) {
                        if (midiClockService != null) {
                            midiClockService!!.setBpm(bpm)
                        }
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onBpmChange(bpm)
                        }
                    }

                    // The synth always receives the controller. The connector and virtual device
                    // receive it only when forwardEvent is true, which is not the case for changes
                    // that came in as MIDI input.
                    override fun onChangeChannelCc(channelIndex: Int, controllerType: Int, value: Int, forwardEvent: Boolean) {
                        MainActivityViewModelMidiSendUtils.send(fluidSynthService, if (forwardEvent) midiConnectorService else null, if (forwardEvent) midiVirtualDeviceService else null, Controller(0, channelIndex, controllerType, value))
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeChannelCc(channelIndex, controllerType, value, forwardEvent)
                        }
                    }

                    override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeChannelMute(channelIndex, mute)
                        }
                    }

                    // Same rule as controllers. The synth always gets the program along with its
                    // sound-font and bank, and the external outputs get it only when sendMidiEvent
                    // is set.
                    override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, banknum: Int, num: Int, sendMidiEvent: Boolean) {
                        MainActivityViewModelMidiSendUtils.sendProgramChange(fluidSynthService, if (sendMidiEvent) midiConnectorService else null, if (sendMidiEvent) midiVirtualDeviceService else null, soundfontId, banknum, ProgramChange(0, 0, channelIndex, num))
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeChannelProgram(channelIndex, soundfontId, banknum, num, sendMidiEvent)
                        }
                    }

                    // Only an edit to the sequence that is playing changes the clock; other
                    // sequences take effect when they are selected.
                    override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
                        if (sequenceIndex == playingSequenceIndex) {
                            midiClockService?.let {
                                it.setDivision(division)
                            }
                        }
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeSequenceDivision(sequenceIndex, division)
                        }
                    }

                    // The forward listener hears about the new map before it becomes the edit map,
                    // so the following onChangeEditMapIndex arrives after the add.
                    override fun onAddControllersMap(mapIndex: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onAddControllersMap(mapIndex)
                        }
                        midiProject?.let {
                            it.setEditMapIndex(mapIndex)
                        }
                    }

                    // The remaining map, pad and slider edits change no state here and are only
                    // relayed.
                    override fun onDeleteControllersMap() {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onDeleteControllersMap()
                        }
                    }

                    override fun onChangeMapLabel(mapIndex: Int, label: String?) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapLabel(mapIndex, label)
                        }
                    }

                    override fun onChangeMapPadNoteChannel(mapIndex: Int, row: Int, col: Int, noteIndex: Int, channel: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadNoteChannel(mapIndex, row, col, noteIndex, channel)
                        }
                    }

                    override fun onChangeMapPadNoteValue(mapIndex: Int, row: Int, col: Int, noteIndex: Int, value: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadNoteValue(mapIndex, row, col, noteIndex, value)
                        }
                    }

                    override fun onChangeEditMapIndex(mapIndex: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeEditMapIndex(mapIndex)
                        }
                    }

                    override fun onChangeMapPadLabel(mapIndex: Int, row: Int, col: Int, label: String?) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadLabel(mapIndex, row, col, label)
                        }
                    }

                    override fun onChangeMapPadType(mapIndex: Int, row: Int, col: Int, type: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadType(mapIndex, row, col, type)
                        }
                    }

                    override fun onChangeMapPadToggleState(mapIndex: Int, row: Int, col: Int, enable: Boolean) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadToggleState(mapIndex, row, col, enable)
                        }
                    }

                    override fun onChangeMapPadCcsBehavior(mapIndex: Int, row: Int, col: Int, behavior: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadCcsBehavior(mapIndex, row, col, behavior)
                        }
                    }

                    override fun onChangeMapPadCcValue(mapIndex: Int, row: Int, col: Int, ccIndex: Int, value: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadCcValue(mapIndex, row, col, ccIndex, value)
                        }
                    }

                    override fun onChangeMapPadRpnValue(mapIndex: Int, row: Int, col: Int, rpnIndex: Int, value: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadRpnValue(mapIndex, row, col, rpnIndex, value)
                        }
                    }

                    override fun onChangeMapPadDataOnData(mapIndex: Int, row: Int, col: Int, position: Int, data: ByteArray?, offset: Int, count: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapPadDataOnData(mapIndex, row, col, position, data, offset, count)
                        }
                    }

                    override fun onChangeMapXyPadType(mapIndex: Int, row: Int, col: Int, type: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapXyPadType(mapIndex, row, col, type)
                        }
                    }

                    override fun onChangeMapXyPadAxisLabel(mapIndex: Int, row: Int, col: Int, axisPosition: Int, label: String) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapXyPadAxisLabel(mapIndex, row, col, axisPosition, label)
                        }
                    }

                    override fun onChangeMapSliderLabel(mapIndex: Int, sliderIndex: Int, label: String) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapSliderLabel(mapIndex, sliderIndex, label)
                        }
                    }

                    override fun onChangeMapSlidersSliderType(mapIndex: Int, sliderIndex: Int, type: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapSlidersSliderType(mapIndex, sliderIndex, type)
                        }
                    }

                    override fun onChangeMapSlidersSliderCcsBehavior(mapIndex: Int, sliderIndex: Int, behavior: Int) {
                        if (midiProjectListenerForward != null) {
                            midiProjectListenerForward!!.onChangeMapSlidersSliderCcsBehavior(mapIndex, sliderIndex, behavior)
                        }
                    }
                })
            }
        }
        // Set after the listener is installed but before saveActiveProject, so the save records
        // the new path.
        this.projectUserFilePath = projectUserFilePath
        midiProjectLiveData.postValue(midiProject)
        loadProjectSoundFonts()
        MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(this.midiProject, this.fluidSynthService, this.midiConnectorService, this.midiVirtualDeviceService, MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>()))
        if (midiClockService != null) {
            midiClockService.let {
                it!!.setBpm(midiProject!!.bpm)
            }
        }
        // Playback starts from the sequence that was being edited, or 0 when there is no project.
        setPlayingSequenceIndex(midiProject?.editSequenceIndex ?: 0)
        val midiProjectSequence = midiProject?.getSequence(playingSequenceIndex)
        // The division is applied again after setPlayingSequenceIndex because that call skips the
        // clock when the sequence is missing; 16 is the fallback.
        val division = if (midiProjectSequence != null) midiProjectSequence.division else 16
        midiClockService?.let {
            it.setDivision(division)
        }
        saveActiveProject()
        if (midiProjectListenerForward != null) {
            midiProjectListenerForward!!.onProjectLoaded(midiProject, projectUserFilePath)
        }
        return true
    }

    /**
     * Tries the last opened project, then the default project, then a new one. Only a last-opened
     * project comes with a user file path, and the other two load with null.
     */
    private fun loadInitProject(): Boolean {
        var midiProjectUserFilePath: String? = null
        var loadedProject: MidiProject? = MainActivityViewModelProjectUtils.getLastOpenedProject(getApplication<Application>().applicationContext)
        if (loadedProject != null) {
            midiProjectUserFilePath = MainActivityViewModelProjectUtils.getLastOpenedProjectUserFilePath(getApplication<Application>().applicationContext)
        } else {
            Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject not loaded from last")
        }
        if (loadedProject == null) {
            loadedProject = MainActivityViewModelProjectUtils.getDefaultProject(getApplication<Application>().applicationContext)
        }
        if (loadedProject == null) {
            Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject not loaded from default")
        }
        if (loadedProject == null) {
            loadedProject = MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext)
        }
        Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject userFilePath: $midiProjectUserFilePath")
        return loadProject(loadedProject, midiProjectUserFilePath)
    }

    /**
     * The path changes only when the save succeeds. Saving a copy with setAsCurrentEditProject
     * false clears the path, so the active project is no longer tied to a user file.
     */
    fun saveProject(file: File, setAsCurrentEditProject: Boolean): Boolean {
        var projectSaved = MainActivityViewModelProjectUtils.saveProject(getApplication<Application>().applicationContext, midiProject, file, setAsCurrentEditProject)
        Log.d("Volcano", "Volcano MainActivityViewModel::saveProject projectSaved: $projectSaved")
        if (projectSaved) {
            projectUserFilePath = if (setAsCurrentEditProject) file.path else null
            Log.d("Volcano", "Volcano MainActivityViewModel::saveProject midiProjectUserFilePath: $projectUserFilePath")
        }
        return projectSaved
    }

    fun saveActiveProject(): Boolean {
        return MainActivityViewModelProjectUtils.saveActiveProject(getApplication<Application>().applicationContext, midiProject, projectUserFilePath)
    }

    /**
     * Turns a pad press or release into MIDI according to the pad type. Data and note pads send
     * bytes directly and skip the synth. Controller, program and RPN pads go through
     * receiveFromUiInputs, so project channel state updates and reaches the synth. Missing maps,
     * pads or lists make it do nothing.
     */
    fun sendProjectPadMappingEntryMessage(mapIndex: Int, row: Int, column: Int, buttonDown: Boolean) {
        var map: MidiProjectMap? = null
        var pad: MidiProjectMapPadsPad? = null
        if (midiProject != null) {
            map = midiProject!!.getMap(mapIndex)
        }
        if (map != null) {
            pad = map.getPad(row, column)
        }
        // Each data entry carries separate on and off byte ranges, sent in list order for press
        // and release.
        if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_DATA) {
            // raw data pad
            val datas: List<MidiProjectMapPadsPadData> = pad.datas ?: return
            if (buttonDown) {
                for (midiProjectMapPadsPadData in datas) {
                    send(midiProjectMapPadsPadData.onData, midiProjectMapPadsPadData.getOnOffset(), midiProjectMapPadsPadData.getOnCount(), 0, false)
                }
            } else {
                for (midiProjectMapPadsPadData in datas) {
                    send(midiProjectMapPadsPadData.offData, midiProjectMapPadsPadData.getOffOffset(), midiProjectMapPadsPadData.getOffCount(), 0, false)
                }
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_NOTES) {
            // note pad
            if (buttonDown) {
                for (midiProjectMapPadsPadNote in pad.notes) {
                    val midiBuffer = MidiBufferUtils.getNoteOnBuffer(midiProjectMapPadsPadNote.noteValue, midiProjectMapPadsPadNote.channel, midiProjectMapPadsPadNote.velocity)
                    send(midiBuffer, 0, midiBuffer.size, 0, false)
                }
            } else {
                for (midiProjectMapPadsPadNote in pad.notes) {
                    val midiBuffer = MidiBufferUtils.getNoteOffBuffer(midiProjectMapPadsPadNote.noteValue, midiProjectMapPadsPadNote.channel)
                    send(midiBuffer, 0, midiBuffer.size, 0, false)
                }
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_CONTROL_CHANGE) {
            // controller pad
            if (pad.ccsBehavior == MidiProjectMapPadsPad.CC_BEHAVIOR_DEFAULT) {
                val midiProjectMapPadsPadCcs = pad.ccs ?: return
                if (buttonDown) {
                    for (midiProjectMapPadsPadCc in midiProjectMapPadsPadCcs) {
                        val midiBuffer = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadCc.channel, midiProjectMapPadsPadCc.type, if (pad.ccsReverse) 0 else midiProjectMapPadsPadCc.value)
                        receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                    }
                } else {
                    for (midiProjectMapPadsPadCc in midiProjectMapPadsPadCcs) {
                        val midiBuffer = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadCc.channel, midiProjectMapPadsPadCc.type, if (pad.ccsReverse) midiProjectMapPadsPadCc.value else 0)
                        receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                    }
                }
            } else if (pad.ccsBehavior == MidiProjectMapPadsPad.CC_BEHAVIOR_PRESS_ONLY) {
                val midiProjectMapPadsPadCcs = pad.ccs ?: return
                if (buttonDown) {
                    for (midiProjectMapPadsPadCc in midiProjectMapPadsPadCcs) {
                        val midiBuffer = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadCc.channel, midiProjectMapPadsPadCc.type, if (pad.ccsReverse) 0 else midiProjectMapPadsPadCc.value)
                        receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                    }
                }
            } else if (pad.ccsBehavior == MidiProjectMapPadsPad.CC_BEHAVIOR_TOGGLE) {
                val midiProjectMapPadsPadCcs = pad.ccs ?: return
                if (buttonDown) {
                    val toggle = !pad.toggleState
                    val sendValue = if (pad.ccsReverse) !toggle else toggle
                    for (midiProjectMapPadsPadCc in midiProjectMapPadsPadCcs) {
                        val midiBuffer = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadCc.channel, midiProjectMapPadsPadCc.type, if (sendValue) midiProjectMapPadsPadCc.value else 0)
                        receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                    }
                    if (midiProject != null) {
                        midiProject!!.setPadsMapEntryToggleState(mapIndex, row, column, toggle)
                    }
                }
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_PROGRAMS) {
            // program change pad
            if (buttonDown) {
                val midiProjectMapPadsPadPrograms = pad.programs ?: return
                for (midiProjectMapPadsPadProgram in midiProjectMapPadsPadPrograms) {
                    val midiBuffer = MidiBufferUtils.getProgramBuffer(midiProjectMapPadsPadProgram.channel, midiProjectMapPadsPadProgram.program)
                    receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                }
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_EXPANDED) {
            // clock start / continue pad
            if (!buttonDown || pad.getExpanded() == null) {
                return
            }
            val toggle = !pad.toggleState
            if (toggle) {
                if (pad.getExpanded().type == MidiProjectMapPadsPadExpanded.TYPE_START) {
                    startPlaying(false, false)
                } else if (pad.getExpanded().type == MidiProjectMapPadsPadExpanded.TYPE_CONTINUE) {
                    continuePlaying()
                }
            } else {
                if (pad.getExpanded().type == MidiProjectMapPadsPadExpanded.TYPE_START) {
                    stopPlaying()
                } else if (pad.getExpanded().type == MidiProjectMapPadsPadExpanded.TYPE_CONTINUE) {
                    stopPlaying()
                }
            }
            if (midiProject != null) {
                midiProject!!.setPadsMapEntryToggleState(mapIndex, row, column, toggle)
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_APP) {
            // metronome toggle pad
            if (!buttonDown || pad.getApp() == null) {
                return
            }
            val toggle = !pad.toggleState
            if (!toggle) {
                if (pad.getApp().type == MidiProjectMapPadsPadApp.TYPE_METRONOME) {
                    setMetronome(false)
                } else if (pad.getApp().type == MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME) {
                    setMetronomeDivision(false)
                }
            } else {
                if (pad.getApp().type == MidiProjectMapPadsPadApp.TYPE_METRONOME) {
                    setMetronome(true)
                } else if (pad.getApp().type == MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME) {
                    setMetronomeDivision(true)
                }
            }
        } else if (pad != null && pad.type == MidiProjectMapPadsPad.TYPE_RPNS && buttonDown) {
            // RPN pad: select parameter, set data entry, then deselect
            val midiProjectMapPadsPadRpns = pad.rpns ?: return
            // For each entry, the LSB takes the RPN type with the MSB at 0, and the value goes
            // through data entry. Both parameter controllers are then set to 127, all on the
            // entry's channel.
            for (midiProjectMapPadsPadRpn in midiProjectMapPadsPadRpns) {
                val lsbOnData = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadRpn.channel, EnumMidiController.REGISTER_PARAMETER_LSB, midiProjectMapPadsPadRpn.type)
                receiveFromUiInputs(lsbOnData, 0, lsbOnData.size, 0)
                val msbOnData = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadRpn.channel, EnumMidiController.REGISTER_PARAMETER_MSB, 0)
                receiveFromUiInputs(msbOnData, 0, msbOnData.size, 0)
                val data = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadRpn.channel, EnumMidiController.DATA_ENTRY, midiProjectMapPadsPadRpn.value)
                receiveFromUiInputs(data, 0, data.size, 0)
                val lsbOffData = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadRpn.channel, EnumMidiController.REGISTER_PARAMETER_LSB, 127)
                receiveFromUiInputs(lsbOffData, 0, lsbOffData.size, 0)
                val msbOffData = MidiBufferUtils.getControllerBuffer(midiProjectMapPadsPadRpn.channel, EnumMidiController.REGISTER_PARAMETER_MSB, 127)
                receiveFromUiInputs(msbOffData, 0, msbOffData.size, 0)
            }
        }
    }

    /**
     * Returns the text after the last slash; for example "/a/b/song.mid" gives "song.mid". A path
     * without a slash, or null, is returned unchanged.
     */
    fun getProjectUserFileName(): String? {
        if (projectUserFilePath != null && projectUserFilePath!!.contains("/")) {
            return projectUserFilePath!!.substring(projectUserFilePath!!.lastIndexOf("/") + 1)
        }
        return projectUserFilePath
    }

    /**
     * Each forward setter replaces its single slot. Passing null stops relaying, but the internal
     * handling goes on.
     */
    fun setMidiClockServiceListenerForward(midiClockServiceListenerForward: OnMidiClockListener?) {
        this.midiClockServiceListenerForward = midiClockServiceListenerForward
    }

    fun setMidiConnectorServiceListenerForward(midiConnectorServiceListenerForward: MidiConnectorService.MidiConnectorListener?) {
        this.midiConnectorServiceListenerForward = midiConnectorServiceListenerForward
    }

    fun setMidiVirtualDeviceServiceForward(listener: MidiVirtualDeviceService.OnSomethingListener?) {
        midiVirtualDeviceServiceForward = listener
    }

    fun setMidiProjectListenerForward(midiProjectListenerForward: OnMidiProjectUpdateListener?) {
        this.midiProjectListenerForward = midiProjectListenerForward
    }

    fun setFluidSynthListenerForward(fluidSynthListenerForward: OnLoadSoundFontListener?) {
        this.fluidSynthListenerForward = fluidSynthListenerForward
    }

    fun setOnSomethingListener(listener: OnSomethingListener?) {
        this.listener = listener
    }

    fun getPlayingType(): Int {
        return playingType
    }

    /**
     * Only an actual change is stored and reported. sequenceIndex is used only when switching to
     * PLAYING_TYPE_SEQUENCE_EDIT and is ignored otherwise.
     */
    fun setPlayingType(playingType: Int, sequenceIndex: Int) {
        if (playingType != this@MainActivityViewModel.playingType) {
            this@MainActivityViewModel.playingType = playingType
            if (this@MainActivityViewModel.playingType == PLAYING_TYPE_SEQUENCE_EDIT) {
                setPlayingSequenceIndex(sequenceIndex)
            }
            if (listener != null) {
                listener!!.onPlayingTypeChanged(playingType)
            }
        }
    }

    fun getPlayingSequenceIndex(): Int {
        return playingSequenceIndex
    }

    /**
     * Negative indexes are ignored. If getSequence returns null, the index falls back to 0 and the
     * clock is left unchanged. Otherwise the sequence's meter, bar count, bpm and division go to
     * the clock. In both cases all notes are released and the listener receives the final index.
     */
    fun setPlayingSequenceIndex(index: Int) {
        if (index >= 0) {
            var midiProjectSequence: MidiProjectSequence? = null
            playingSequenceIndex = index
            midiProjectSequence = midiProject!!.getSequence(playingSequenceIndex)
            if (midiProjectSequence != null) {
                if (midiClockService != null) {
                    midiClockService!!.setNumerator(midiProjectSequence.numerator)
                }
                if (midiClockService != null) {
                    midiClockService!!.setDenominator(midiProjectSequence.denominator)
                }
                if (midiClockService != null) {
                    midiClockService!!.setNumberOfBars(midiProjectSequence.numberOfBars)
                }
                if (midiClockService != null) {
                    // Same bpm rule as startPlaying: the sequence's bpm only when useBpm() is
                    // true, then the project's bpm, then 60.
                    midiClockService!!.setBpm(if (midiProjectSequence.useBpm()) midiProjectSequence.bpm else if (midiProject != null) midiProject!!.bpm else 60f)
                }
                if (midiClockService != null) {
                    midiClockService!!.setDivision(midiProjectSequence.division)
                }
            } else {
                Log.d("Volcano", "Volcano MainActivityViewModel::onClock sequence IS NULL playingSequenceIndex: $playingSequenceIndex")
                playingSequenceIndex = 0
            }
            allNotesOff()
            if (listener != null) {
                listener!!.onPlayingSequenceIndexChanged(playingSequenceIndex)
            }
        }
    }

    fun getNextPlayingSequenceIndex(): Int {
        return nextPlayingSequenceIndex
    }

    fun setNextPlayingSequenceIndex(nextPlayingSequenceIndex: Int) {
        this.nextPlayingSequenceIndex = nextPlayingSequenceIndex
        if (listener != null) {
            listener!!.onNextPlayingSequenceIndexChanged(this.nextPlayingSequenceIndex)
        }
    }

    fun getPlayingSequenceLoopCpt(): Int {
        return playingSequenceLoopCpt
    }

    fun getPlayingSequencerItemIndex(): Int {
        return playingSequencerItemIndex
    }

    /**
     * Moving to another sequencer item also restarts that item's loop count.
     */
    fun setPlayingSequencerItemIndex(index: Int) {
        playingSequenceLoopCpt = 0
        playingSequencerItemIndex = index
        if (listener != null) {
            listener!!.onPlayingSequencerItemIndexChanged(playingSequencerItemIndex)
        }
    }

    fun setStartSequencerItemIndex(itemIndex: Int) {
        startSequencerItemIndex = itemIndex
    }

    fun getMetronome(): Boolean {
        return metronome
    }

    /**
     * Pad toggle states are updated on every call, even without a change, so pads stay in line.
     * The listener hears only real changes.
     */
    fun setMetronome(enable: Boolean) {
        MainActivityViewModelProjectUtils.setPadsMapsEntriesAppToggleState(midiProject, MidiProjectMapPadsPadApp.TYPE_METRONOME, enable)
        if (this@MainActivityViewModel.metronome != enable) {
            this@MainActivityViewModel.metronome = enable
            if (listener != null) {
                listener!!.onMetronomeChange(this@MainActivityViewModel.metronome)
            }
        }
    }

    fun getMetronomeDivision(): Boolean {
        return metronomeDivision
    }

    fun setMetronomeDivision(enable: Boolean) {
        MainActivityViewModelProjectUtils.setPadsMapsEntriesAppToggleState(midiProject, MidiProjectMapPadsPadApp.TYPE_DIVISION_METRONOME, enable)
        if (this@MainActivityViewModel.metronomeDivision != enable) {
            this@MainActivityViewModel.metronomeDivision = enable
            if (listener != null) {
                listener!!.onMetronomeDivisionChange(this@MainActivityViewModel.metronomeDivision)
            }
        }
    }

    fun getRecord(): Boolean {
        return record
    }

    /**
     * Turning recording off releases any notes that recordCounter is still tracking.
     */
    fun setRecord(enable: Boolean) {
        if (this@MainActivityViewModel.record != enable) {
            this@MainActivityViewModel.record = enable
            if (listener != null) {
                listener!!.onRecordChange(this@MainActivityViewModel.record)
            }
            if (!this@MainActivityViewModel.record) {
                recordCounter.allNotesOff()
            }
        }
    }

    fun setEditMapIndex(mapIndex: Int) {
        if (midiProject != null) {
            midiProject!!.setEditMapIndex(mapIndex)
        }
    }

    /**
     * Tears down in order: removes the notification receiver and notifications, unbinds only the
     * services whose flags are set, and detaches the virtual-device listener. It clears the
     * LiveData and saves the still-held project last.
     */
    override fun onCleared() {
        getApplication<Application>().applicationContext.unregisterReceiver(notificationBroadcastReceiver)
        if (notificationManager != null) {
            notificationManager!!.cancel("TAG", 1)
        }
        if (notificationManager != null) {
            notificationManager!!.cancelAll()
        }
        super.onCleared()
        if (midiClockServiceBound) {
            getApplication<Application>().unbindService(midiClockServiceConnection)
            midiClockServiceBound = false
            midiClockServiceLiveData.postValue(null)
        }
        if (isFluidSynthServiceBound) {
            getApplication<Application>().unbindService(fluidSynthServiceConnection)
            isFluidSynthServiceBound = false
            fluidSynthServiceLiveData.postValue(null)
        }
        if (isMidiConnectorServiceBound) {
            getApplication<Application>().unbindService(midiConnectorServiceConnection)
            isMidiConnectorServiceBound = false
            midiConnectorServiceLiveData.postValue(null)
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MidiVirtualDeviceService.setOnSomethingListener(null)
        }
        midiProjectLiveData.postValue(null)
        saveActiveProject()
    }

    /**
     * The receiver is registered before the notification is built, so its buttons work from the
     * start. onCleared unregisters it.
     */
    private fun initNotification(context: Context) {
        context.registerReceiver(notificationBroadcastReceiver, IntentFilter(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_INTENT_ACTION))
        notificationManager = NotificationManagerCompat.from(context)
        MainActivityViewModelNotificationUtils.initNotification(context, notificationManager!!)
    }

    /**
     * Reports play-state changes and every MIDI event received or sent, for the UI.
     */
    interface OnSomethingListener {
        fun onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex: Int)
        fun onPlayingSequencerItemIndexChanged(playingSequencerItemIndex: Int)
        fun onRecordChange(enable: Boolean)
        fun onMetronomeChange(enable: Boolean)
        fun onMetronomeDivisionChange(enable: Boolean)
        fun onPlayingSequenceIndexChanged(playingSequenceIndex: Int)
        fun onPlayingTypeChanged(playingType: Int)
        fun onReceive(midiEvent: MidiEvent)
        fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long)
    }

    /**
     * Adds onClockBind, which runs after the clock service is connected and configured.
     */
    interface OnMidiClockListener : MidiClockService.OnSomethingListener {
        fun onClockBind()
    }

    /**
     * Adds onProjectLoaded, which is called last in loadProject with the project and its user file
     * path.
     */
    interface OnMidiProjectUpdateListener : MidiProject.OnUpdateListener {
        fun onProjectLoaded(midiProject: MidiProject?, filePath: String?)
    }

    interface OnLoadSoundFontListener : FluidSynthService.OnLoadSoundFontListener
}
