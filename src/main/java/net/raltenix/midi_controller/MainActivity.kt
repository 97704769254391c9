/*
 * Hosts the app's screens inside a navigation drawer and relays events from the view model to
 * whichever screens currently have a view. onCreate applies the window flags, the audio stream and
 * the saved orientation, registers every view model listener and LiveData observer, then builds
 * the layout, toolbar, first screen and billing client. onStart wires the drawer and back stack,
 * and onStop saves the active project. Each callback finds its target screens by tag through
 * findShownFragment and mostly posts the update with runOnUiThread. A granted storage permission
 * stores its request code, and onResume turns that code into one navigation step and then clears
 * it.
 */
package net.raltenix.midi_controller

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_clock_service.MidiClockCalculator
import net.raltenix.midi_controller.model.MainActivityViewModel
import net.raltenix.midi_controller.synth.MidiVirtualDeviceService
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityBackStackUtils
import net.raltenix.midi_controller.utils.MainActivityDrawerHelper
import net.raltenix.midi_controller.utils.LeffMidiTools
import net.raltenix.midi_controller.utils.MainActivityInAppUtils
import net.raltenix.midi_controller.utils.MainActivityInitUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper
import net.raltenix.quit_confirm.QuitConfirmHelper

/**
 * Service, project and billing references start as null and are filled by the LiveData observers
 * and onCreate, so other code reading these public fields must allow for null until those have
 * run.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        // Storage permission request codes; the action of a granted request
        // is remembered and run on activity resume.
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE = -1
        /**
         * Stored in permissionRequestOnResumeAction when write storage is granted; onResume then
         * opens the projects screen. Any permission request meant to trigger this must use this
         * value as its request code.
         */
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS = 1
        /**
         * Same pattern as above, but onResume opens the save-project screen. These codes are plain
         * mutable vars, so onResume compares against whatever values they hold at that moment.
         */
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT = 0
    }

    /**
     * Pending navigation step carried from onRequestPermissionsResult to onResume. For example, if
     * code 1 is granted, onResume shows the projects screen and then resets this to -1, so the
     * step runs only once.
     */
    private var permissionRequestOnResumeAction = REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE

    /**
     * Obtained through ViewModelProviders, so the same instance outlives configuration changes
     * while this activity is rebuilt. Every use is a safe call, so a null value simply skips
     * registration and saving.
     */
    var viewModel: MainActivityViewModel? = null

    /**
     * Found in onCreate after setContentView and handed to the drawer helper in onStart. The home
     * button and back button also read it to open or close the drawer.
     */
    private var drawerLayout: DrawerLayout? = null

    /**
     * Drawer menu view, looked up together with drawerLayout and passed to
     * MainActivityDrawerHelper.setupDrawer on every start.
     */
    private var navigationView: NavigationView? = null

    /**
     * Mirror of the latest midiProjectLiveData value. It may be null; the observer only logs that
     * case.
     */
    var midiProject: MidiProject? = null

    /**
     * Read in onStart right after setupDrawer and passed to setupBackStack, so the back stack
     * setup receives whatever value it holds at that point.
     */
    var actionBarDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Set from fluidSynthServiceLiveData; becomes null again when the LiveData delivers null.
     */
    var fluidSynthService: FluidSynthService? = null
    /**
     * True exactly when the last delivered FluidSynth service was non-null. Only then is the
     * program list refreshed.
     */
    private var fluidSynthServiceBound = false

    /**
     * Latest service delivered by midiConnectorLiveData, kept for other code to reach through the
     * activity.
     */
    var midiConnectorService: MidiConnectorService? = null

    /**
     * Latest service delivered by midiVirtualDeviceServiceLiveData.
     */
    var midiVirtualDeviceService: MidiVirtualDeviceService? = null

    /**
     * Created by MainActivityInAppUtils.setupInApp as the last step of onCreate. Outside code can
     * read it but never replace it.
     */
    var billingClient: BillingClient? = null
        private set

    var toolbar: Toolbar? = null

    /**
     * Starts as an empty list and is never filled in this class, so readers must handle the empty
     * case.
     */
    var inAppBillingProducts: List<MainActivityInAppUtils.InAppBillingProduct> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // full screen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Reads the orientation lock preference, falling back to the application default. Value 1
        // locks user portrait and 2 locks user landscape. Any other value, such as 0, leaves the
        // requested orientation as it was.
        PreferenceManager.getDefaultSharedPreferences(this).let {
            when (it.getInt(getString(R.string.prefs_lock_screen_orientation), MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION)) {
                1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
        }

        // A failed initialisation is only logged, and onCreate carries on building the screen.
        if (!MainActivityInitUtils.init(this)) {
            Log.e("Volcano", "Volcano MainActivity::onCreate activity NOT WELL INITIATED")
        }

        // Listeners and observers are registered before the layout exists. This is fine because
        // every callback looks up its fragments by tag at call time, and those lookups return null
        // until a fragment is added.
        initViewModel()
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationView)

        // The toolbar must be the support action bar before initToolbar runs and before the drawer
        // toggle and home item are used.
        setSupportActionBar(toolbar)

        MainActivityToolbarUtils.initToolbar(this, toolbar)

        // Only on a fresh start. After recreation the fragment manager restores the previous
        // screens, and showing the start screen again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentsUtils.showActivityStartFragment(this)
        }

        // Billing setup runs last, after the layout and toolbar exist.
        billingClient = MainActivityInAppUtils.setupInApp(this)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, not just the first, so the drawer is set up again each time the
        // activity becomes visible.
        MainActivityDrawerHelper.setupDrawer(this, drawerLayout, navigationView, R.string.drawer_open, R.string.drawer_close)

        // Must follow setupDrawer so that the back stack helper gets the toggle as it stands after
        // the drawer setup.
        MainActivityBackStackUtils.setupBackStack(this, actionBarDrawerToggle)
    }

    override fun onResume() {
        super.onResume()

        // The navigation is deferred from onRequestPermissionsResult to here, where the activity
        // is resumed and fragment transactions can be committed. Only codes 1 and 0 lead to a
        // screen; any other stored code is dropped.
        if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS) {
            FragmentsUtils.showProjectsFragment(this)
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT) {
            FragmentsUtils.showSaveProjectFragment(this)
        }

        // Cleared unconditionally, so a later resume without a new grant does not reopen the same
        // screen.
        permissionRequestOnResumeAction = REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE
    }

    override fun onStop() {
        Log.d("Volcano", "Volcano MainActivity::onStop()")

        // Saved before super.onStop on every stop, including stops caused by rotation or leaving
        // the app.
        viewModel?.saveActiveProject()

        super.onStop()

        Log.d("Volcano", "Volcano MainActivity::onStop() end")
    }

    override fun onDestroy() {
        Log.d("Volcano", "Volcano MainActivity::onDestroy()")

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    /**
     * The home button pops the back stack when it has entries. On the root screen it toggles the
     * drawer instead, closing it if open and opening it otherwise.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout?.closeDrawer(GravityCompat.START)
                    } else {
                        drawerLayout?.openDrawer(GravityCompat.START)
                    }
                }
                // The home item is always reported as handled, so the superclass never sees it.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Registers six forward listeners on the view model and observes five LiveData streams. Each
     * listener is a new object capturing this activity instance. Most callbacks wrap their work in
     * runOnUiThread because the callers may use other threads. Several callbacks are empty, and
     * their events are ignored here.
     */
    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(MainActivityViewModel::class.java)

        // Of these clock callbacks, only onStop and onDivision reach any screen.
        viewModel?.setMidiClockServiceListenerForward(object:MainActivityViewModel.OnMidiClockListener {

            override fun onClockBind() {
                runOnUiThread {
                }
            }

            override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
                runOnUiThread {
                }
            }

            // Stops the pads screen's clock-driven display when the MIDI clock stops. The slave
            // flag is not used.
            override fun onStop(slave: Boolean) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onMidiClockStop()
                    }
                }
            }

            override fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int) {
                runOnUiThread {
                }
            }

            override fun onContinue(slave: Boolean) {
            }

            override fun onClock(midiClockCalculator: MidiClockCalculator?) {
                runOnUiThread {
                }
            }

            override fun onSequence() {
                runOnUiThread {
                }
            }

            override fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int) {
                runOnUiThread {
                }
            }

            // Only the sequence values are forwarded, and the bar values are ignored. For example,
            // with 16 sequence divisions and index 4, both the piano and pads progress bars
            // receive (16, 4).
            override fun onDivision(startTempo: Boolean, barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int) {
                runOnUiThread {
                    // piano fragment
                    (findShownFragment("piano_fragment") as PianoFragment?)?.let {
                        it.refreshProgressBar(sequenceNumberOfDivisions, sequenceQuantizeIndex)
                    }

                    // pad fragment
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions, sequenceQuantizeIndex)
                    }
                }
            }

            override fun onDivisionChanged(division: Int) {
            }

            override fun OnResolutionChanged(resolution: Int) {
            }

            override fun onBpmChanged(bpm: Float) {
            }

            override fun OnNumberOfBarsChanged(newNumberOfBars: Int) {
            }

            override fun OnNumeratorChanged(newNumerator: Int) {
            }

            override fun OnDenominatorChanged(newDenominator: Int) {
            }

            override fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int) {
            }
        })

        // Connector events refresh the "no MIDI connection" screen and the connections list.
        // Failures, open errors and onSend are ignored.
        viewModel?.setMidiConnectorServiceListenerForward(object:MidiConnectorService.MidiConnectorListener {

            // A newly connected input port may change what the "no MIDI connection" screen shows,
            // so that screen is refreshed if it is visible.
            override fun onInputPortConnected(midiPortWrapper: MidiPortWrapper?) {
                runOnUiThread {
                    (findShownFragment("no_midi_connection_fragment") as NoMidiConnectionFragment?)?.let {
                        it.refreshView()
                    }
                }
            }

            override fun onOutputPortConnected(midiPortWrapper: MidiPortWrapper?) {
                runOnUiThread {
                    (findShownFragment("no_midi_connection_fragment") as NoMidiConnectionFragment?)?.let {
                        it.refreshView()
                    }
                }
            }

            override fun onInputPortConnectionFailed(midiPortWrapper: MidiPortWrapper?) {
            }

            override fun onOutputPortConnectionFailed(midiPortWrapper: MidiPortWrapper?) {
            }

            // Shows a snackbar for every added device, even when no MIDI screen is open, and
            // refreshes both device lists if the connections screen is visible.
            override fun onDeviceAdded(deviceInfo: MidiDeviceInfo?) {
                runOnUiThread {
                    // show an activity message
                    // set a midi activity view onClick() to go to midi connections fragment
                    val snackBar = Snackbar.make(findViewById(R.id.fragment_container), getString(R.string.midi_device_added), Snackbar.LENGTH_LONG)
                    // Overrides the LENGTH_LONG constant passed above with 5000 ms, so the message
                    // stays for five seconds.
                    snackBar.duration = 5000

                    val snackView = snackBar.view
                    // Finds the snackbar's own message TextView so its text can be drawn white.
                    val tv : TextView = snackView.findViewById(R.id.snackbar_text)

                    tv.setTextColor(Color.WHITE)

                    // The Manage action opens the MIDI connections screen and then dismisses the
                    // snackbar itself.
                    snackBar.setAction(getString(R.string. manage)) {
                        FragmentsUtils.showMidiConnectionsFragment(this@MainActivity)
                        // dismiss snackbar on action selected
                        snackBar.dismiss()
                    }.show()

                    // refresh the connections list
                    (findShownFragment("midi_connections_fragment") as MidiConnectionsFragment?)?.let {
                        it.refreshInputsDevices()
                        it.refreshOutputDevices()
                    }
                }
            }

            // A removed device refreshes both device lists and the "no MIDI connection" screen,
            // because either may have listed that device.
            override fun onDeviceRemoved(deviceInfo: MidiDeviceInfo?) {
                runOnUiThread {
                    (findShownFragment("midi_connections_fragment") as MidiConnectionsFragment?)?.let {
                        it.refreshInputsDevices()
                        it.refreshOutputDevices()
                    }
                    (findShownFragment("no_midi_connection_fragment") as NoMidiConnectionFragment?)?.let {
                        it.refreshView()
                    }
                }
            }

            override fun onDeviceOpenFailed(deviceInfo: MidiDeviceInfo?) {

            }

            override fun onSend(bytes: ByteArray?, offset: Int, count: Int, timestamp: Long) {

            }
        })

        // Virtual device status changes and closing both refresh the virtual device list on the
        // connections screen. Creation is only logged and sends are ignored.
        viewModel?.setMidiVirtualDeviceServiceForward(object : MidiVirtualDeviceService.OnSomethingListener {

            override fun onInstanceCreated(service: MidiVirtualDeviceService?) {
                Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onInstanceCreated()")
            }

            override fun onSend(service: MidiVirtualDeviceService, data: ByteArray, offset: Int, count: Int, timestamp: Long) {

            }
            override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
                Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onDeviceStatusChanged()")

                // The refresh is limited to API 23 (Marshmallow) and above, the level where
                // android.media.midi is available. On older versions the event is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    runOnUiThread {
                        (findShownFragment("midi_connections_fragment") as MidiConnectionsFragment?)?.let {
                            it.refreshVirtualDevices()
                        }
                    }
                }
            }

            override fun onClose() {
                Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onClose()")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    runOnUiThread {
                        (findShownFragment("midi_connections_fragment") as MidiConnectionsFragment?)?.let {
                            it.refreshVirtualDevices()
                        }
                    }
                }
            }
        })

        // Project changes are routed to the screens that display the changed part. Most callbacks
        // pass on only the indices the screen needs, not the new value.
        viewModel?.setMidiProjectListenerForward(object : MainActivityViewModel.OnMidiProjectUpdateListener {

            override fun onProjectLoaded(midiProject: MidiProject?, filePath: String?) {
                Log.d("Volcano", "Volcano MainActivity::MidiProject.onProjectLoaded() filePath: $filePath")

            }

            // ProjectBpmFragment is refreshed directly on the calling thread, while the pads
            // update is posted with runOnUiThread. The new BPM is passed only to the BPM screen.
            override fun onBpmChange(bpm: Float) {
                (findShownFragment(ProjectBpmFragment.TAG) as ProjectBpmFragment?)?.let {
                    it.refreshBpmViews(bpm)
                }

                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onBpmChange()
                    }
                }

            }

            override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
                runOnUiThread {
                    (findShownFragment("mixer_fragment") as MixerFragment?)?.let {
                        it.refreshChannelViewMute(channelIndex, mute)
                    }
                }
            }

            // The channel settings screen gets only the channel and controller type. The pads
            // screen also receives the new value.
            override fun onChangeChannelCc(channelIndex: Int, type: Int, value: Int, forwardEvent: Boolean) {
                runOnUiThread {
                    (findShownFragment("channel_settings_fragment") as ChannelSettingsFragment?)?.let {
                        it.onChangeChannelCc(channelIndex, type)
                    }

                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeChannelCc(channelIndex, type, value)
                    }
                }
            }

            // Any program change refreshes the whole program list adapter; the soundfont, bank and
            // program numbers are not passed on.
            override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, banknum: Int, num: Int, sendMidiEvent: Boolean) {
                runOnUiThread {
                    (findShownFragment(ChannelProgramFragment.TAG) as ChannelProgramFragment?)?.let {
                        it.refreshItemsAdapter()
                    }
                }
            }

            override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
                Log.e("Volcano", "Volcano MainActivity::MidiProject.onChangeSequenceDivision() sequenceIndex: $sequenceIndex, division: $division")
                runOnUiThread {
                    (findShownFragment("time_signature_fragment") as TimeSignatureFragment?)?.let {
                        it.onChangeSequenceDivision(sequenceIndex)
                    }
                }
            }

            override fun onAddControllersMap(mapIndex: Int) {

                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onAddControllersMap()
                    }
                }
            }

            override fun onDeleteControllersMap() {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onDeleteControllersMap()
                    }
                }
            }

            override fun onChangeMapLabel(mapIndex: Int, label: String?) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeMapLabel(mapIndex)
                    }
                }
            }

            override fun onChangeEditMapIndex(mapIndex: Int) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeEditMapIndex()
                    }
                }
            }

            override fun onChangeMapPadLabel(mapIndex: Int, entryRow: Int, entryColumn: Int, label: String?) {
            }

            // Only the position within the pad's data is passed on; the changed bytes, offset and
            // count are not.
            override fun onChangeMapPadDataOnData(mapIndex: Int, entryRow: Int, entryColumn: Int, position: Int, data: ByteArray?, offset: Int, count: Int) {
                runOnUiThread {
                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadDataOnData(mapIndex, entryRow, entryColumn, position)
                    }
                }
            }

            override fun onChangeMapPadType(drumPadsMapIndex: Int, entryRow: Int, entryColumn: Int, type: Int) {
                runOnUiThread {
                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadType()
                    }
                }
            }

            // A toggle state change is shown both on the pads grid and on the pad settings screen
            // if each is visible.
            override fun onChangeMapPadToggleState(mapIndex: Int, entryRow: Int, entryColumn: Int, enable: Boolean) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangePadsMapEntryToggleState(mapIndex, entryRow, entryColumn)
                    }

                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadToggleState(mapIndex, entryRow, entryColumn)
                    }
                }
            }

            override fun onChangeMapPadNoteValue(mapIndex: Int, row: Int, col: Int, noteIndex: Int, value: Int) {
                runOnUiThread {
                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadNoteValue(mapIndex, row, col, noteIndex)
                    }
                }
            }

            override fun onChangeMapPadNoteChannel(mapIndex: Int, row: Int, col: Int, noteIndex: Int, channel: Int) {
                runOnUiThread {
                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadNoteChannel(mapIndex, row, col, noteIndex)
                    }
                }
            }

            override fun onChangeMapPadCcsBehavior(mapIndex: Int, row: Int, col: Int, behavior: Int) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeMapPadCcsBehavior(mapIndex, row, col, behavior)
                    }
                }
            }

            // The pads grid is told only which pad changed, while pad settings also learns which
            // CC slot changed.
            override fun onChangeMapPadCcValue(mapIndex: Int, entryRow: Int, entryColumn: Int, ccIndex: Int, value: Int) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeMapPadCcValue(mapIndex, entryRow, entryColumn)
                    }

                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadCcValue(mapIndex, entryRow, entryColumn, ccIndex)
                    }
                }
            }

            override fun onChangeMapPadRpnValue(mapIndex: Int, entryRow: Int, entryColumn: Int, rpnIndex: Int, value: Int) {
                runOnUiThread {
                    (findShownFragment("pad_settings_fragment") as PadSettingsFragment?)?.let {
                        it.onChangeMapPadRpnValue(mapIndex, entryRow, entryColumn, rpnIndex)
                    }
                }
            }

            // XY pad type changes go to the XY pad settings screen, which uses its own
            // onChangeMapPadType.
            override fun onChangeMapXyPadType(mapIndex: Int, entryRow: Int, entryColumn: Int, type: Int) {
                runOnUiThread {
                    (findShownFragment("xy_pad_settings_fragment") as XyPadSettingsFragment?)?.let {
                        it.onChangeMapPadType()
                    }
                }
            }

            override fun onChangeMapXyPadAxisLabel(mapIndex: Int, entryRow: Int, entryColumn: Int, axisPosition: Int, label: String) {
            }

            override fun onChangeMapSlidersSliderType(mapIndex: Int, sliderIndex: Int, type: Int) {
                runOnUiThread {
                    (findShownFragment("slider_settings_fragment") as SliderSettingsFragment?)?.let {
                        it.onChangeMapSlidersSliderType()
                    }
                }
            }

            override fun onChangeMapSliderLabel(mapIndex: Int, sliderIndex: Int, label: String) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onChangeMapSliderLabel(mapIndex, sliderIndex)
                    }
                }
            }

            override fun onChangeMapSlidersSliderCcsBehavior(mapIndex: Int, sliderIndex: Int, behavior: Int) {
            }

        })

        // When a soundfont finishes loading, a visible program screen rebuilds its item list. Load
        // errors are ignored.
        viewModel?.setFluidSynthListenerForward(object : MainActivityViewModel.OnLoadSoundFontListener {

            override fun onLoaded() {
                runOnUiThread {
                    (findShownFragment(ChannelProgramFragment.TAG) as ChannelProgramFragment?)?.let {
                        it.refreshItemList()
                    }
                }
            }

            override fun onError() {
            }
        })

        // Playback position callbacks are empty. Incoming events, outgoing messages and record
        // state reach the pads, mixer and piano screens.
        viewModel?.setOnSomethingListener(object : MainActivityViewModel.OnSomethingListener {

            override fun onPlayingTypeChanged(playingType: Int) {
                runOnUiThread {
                }
            }

            override fun onPlayingSequenceIndexChanged(playingSequenceIndex: Int) {
                runOnUiThread {
                }
            }

            override fun onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex: Int) {
                runOnUiThread {

                }
            }

            override fun onPlayingSequencerItemIndexChanged(playingSequencerItemIndex: Int) {
                runOnUiThread {
                }
            }

            // Only pitch bend events reach the pads screen. Every other received event type is
            // dropped here.
            override fun onReceive(midiEvent: MidiEvent) {
                if (midiEvent is PitchBend) {
                    runOnUiThread {
                        (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                            it.onReceive(midiEvent)
                        }
                    }
                }
            }

            // Each sent MIDI message is fanned out to whichever of the percussion mixer, pads,
            // mixer and piano fragments are present, with the same data, offset, count and timestamp.
            override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
                // Every target screen receives the same bytes, offset, count and timestamp.
                runOnUiThread {
                    (findShownFragment("mixer_percussion_fragment") as MixerPercussionFragment?)?.let {
                        it.onSendMidiEvent(data, offset, count, timestamp)
                    }
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onSendMidiEvent(data, offset, count, timestamp)
                    }
                    (findShownFragment("mixer_fragment") as MixerFragment?)?.let {
                        it.onSendMidiEvent(data, offset, count, timestamp)
                    }
                    (findShownFragment("piano_fragment") as PianoFragment?)?.let {
                        // The piano needs note details, so the raw bytes are parsed into a
                        // MidiEvent first. Event types other than note on and note off leave the
                        // piano untouched.
                        val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
                        // A note on passes its channel, note and velocity. For example, channel 0,
                        // note 60 and velocity 100 become noteOnNoteOff(0, 60, 100).
                        if (midiEvent is NoteOn) it.noteOnNoteOff(midiEvent.channel, midiEvent.noteValue, midiEvent.velocity)
                        if (midiEvent is NoteOff) it.noteOff(midiEvent.channel, midiEvent.noteValue)
                    }
                }
            }

            override fun onRecordChange(enable: Boolean) {
                runOnUiThread {
                    (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                        it.onRecordChange()
                    }
                }
            }

            override fun onMetronomeChange(enable: Boolean) {
            }

            override fun onMetronomeDivisionChange(enable: Boolean) {
            }
        })

        // midi clock service connection live data changed
        viewModel?.midiClockServiceLiveData()?.observe(this, Observer {
        })

        // fluid synth service connection live data changed
        viewModel?.fluidSynthServiceLiveData()?.observe(this, Observer { fluidSynthService ->
            this.fluidSynthService = fluidSynthService

            // LiveData observers run on the main thread, so runOnUiThread below runs its block
            // immediately rather than posting it.
            fluidSynthServiceBound = this.fluidSynthService != null
            if (fluidSynthServiceBound) {

                // Once a synth service is present, a visible program screen reloads its list from
                // it.
                runOnUiThread {
                    // refresh the program list
                    (findShownFragment(ChannelProgramFragment.TAG) as ChannelProgramFragment?)?.let {
                        it.refreshItemList()
                    }
                }
            }
        })

        // Every delivery, including null, refreshes the "no MIDI connection" screen so that it
        // reflects the current connector.
        viewModel?.midiConnectorLiveData()?.observe(this, Observer { srv ->
            this.midiConnectorService = srv

            runOnUiThread {
                (findShownFragment("no_midi_connection_fragment") as NoMidiConnectionFragment?)?.let {
                    it.refreshView()
                }
            }

        })

        // Only the input device list is refreshed when the virtual device service changes.
        viewModel?.midiVirtualDeviceServiceLiveData()?.observe(this, Observer { srv ->
            this.midiVirtualDeviceService = srv

            runOnUiThread {
                (findShownFragment("midi_connections_fragment") as MidiConnectionsFragment?)?.let {
                    it.refreshInputsDevices()
                }
            }

        })

        viewModel?.midiProjectLiveData()?.observe(this, Observer { project ->
            this.midiProject = project

            // A null project is only logged; the pads and mixer screens are still told to rebuild
            // from it.
            if (this.midiProject == null) {
                Log.d("Volcano", "Volcano MainActivity::midiProjectLiveData::observe() midiProject IS NULL")
            }

            // create or recreate menu / controllers, sliders, etc
            (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.refreshMenu()
            (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.onMidiProjectLoaded()
            (findShownFragment("mixer_fragment") as MixerFragment?)?.createFaders()

            runOnUiThread {
                (findShownFragment(PadsFragment.TAG) as PadsFragment?)?.let {
                    it.onMidiProjectLoaded()
                }
            }
        })
    }

    // A screen waiting on the back stack keeps its tag but has no view: the callbacks skip it.
    private fun findShownFragment(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.view != null }

    /**
     * Back first closes an open drawer. On the root screen it asks for quit confirmation;
     * otherwise the default handling pops the back stack.
     */
    override fun onBackPressed() {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            if (supportFragmentManager.backStackEntryCount == 0) {
                QuitConfirmHelper.quitConfirm(this)
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Every request code takes the same path. The code is remembered only when write storage was
     * granted, and onResume then acts on codes 1 and 0.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            else -> {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults)

                // Permissions and grant results are matched by index.
                for ((index, permission) in permissions.withIndex()) {
                    // Guards against a results array shorter than the permissions array. An
                    // unmatched permission is logged as an error and skipped.
                    if (index < grantResults.size) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            Log.d("Volcano", "Volcano     Permission: $permission granted")

                            // Only a write storage grant stores the request code. For example,
                            // code 0 granted for both read and write leads to the save-project
                            // screen on resume. If write is denied, nothing is stored.
                            if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                                permissionRequestOnResumeAction = requestCode
                            }
                        } else {
                            Log.d("Volcano", "Volcano     Permission: $permission revoked, grantResult: ${grantResults[index]}")
                        }
                    } else {
                        Log.e("Volcano", "Volcano MainActivity::onRequestPermissionsResult invalid grantResult at index $index")
                    }
                }
            }
        }
    }
}
