/*
 * Builds a settings screen that ties each control in its layout to a key in the app's default
 * shared preferences. Once the view exists, onStart calls one init method per setting. Each init
 * attaches a listener that writes the control's new value to preferences, and for some settings
 * applies it at once to night mode, the synth service or the screen orientation. It then calls a
 * matching refresh method that loads the stored value into the control. Because refresh runs after
 * the listener is attached, loading a value can fire that listener and write the same value back.
 */
package net.raltenix.midi_controller

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midi_controller.utils.ShowCaseUtils

class SettingsFragment : Fragment() {

    /**
     * Host activity, captured in onCreate. Listeners use it to reach the synth service, set
     * orientation, reset the showcase and show toasts; onStart skips all setup while it is null.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Also kept in mRootView, but the init and refresh methods look up views through
        // requireView(), which returns this same root once onCreateView has returned.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return mRootView
    }

    /**
     * onStart comes after onCreateView, so requireView() is valid in every init call. Each start
     * replaces the previous listeners, because the set-listener calls overwrite rather than add.
     */
    override fun onStart() {
        super.onStart()
        if (mActivity == null)
            return
        initDayNightLayout()
        initNotesLocaleLayout()
        initSynthGain()
        initStartTempo()
        initQuitConfirm()
        initIntroScreen()
        initResetShowCase()
        initScreenOrientation()
        initAppVersion()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the toolbar shows the settings title again after returning from
        // another screen.
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.settings), null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates an empty menu, so this screen contributes no toolbar actions.
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun initDayNightLayout() {
        // day & night mode spinner
        val dayNightSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)
        dayNightSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = sharedPref.edit()
                // Spinner positions 0, 1 and 2 map to no, yes and auto-battery. Position 3, or any
                // other position, falls through to follow-system; refreshDayNightLayout applies
                // the reverse mapping.
                val modeNight: Int = when (position) {
                    0 -> AppCompatDelegate.MODE_NIGHT_NO
                    1 -> AppCompatDelegate.MODE_NIGHT_YES
                    2 -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
                // The missing-key default is -1, which matches no mode, so the first selection is
                // always saved. When the value is unchanged, including the echo from
                // refreshDayNightLayout's setSelection, nothing is written and setDefaultNightMode
                // is not called again.
                if (modeNight != sharedPref.getInt(activity?.getString(R.string.prefs_mode_night), -1)) {
                    Log.d("Volcano", "Volcano SettingsFragment.initDayNightLayout() modeNight: $modeNight")
                    editor.putInt(activity?.getString(R.string.prefs_mode_night), modeNight)
                    editor.apply()
                    AppCompatDelegate.setDefaultNightMode(modeNight)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
        refreshDayNightLayout()
    }

    private fun refreshDayNightLayout() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // With nothing stored, MODE_NIGHT_YES selects position 1. For example, a stored
        // MODE_NIGHT_AUTO_BATTERY gives position 2, and an unrecognized stored value gives
        // position 0.
        val index: Int = when (sharedPref.getInt(activity?.getString(R.string.prefs_mode_night), AppCompatDelegate.MODE_NIGHT_YES)) {
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> 2
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 3
            else -> 0
        }
        val dayNightSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)
        if (dayNightSpinner != null) {
            dayNightSpinner.setSelection(index)
        }
    }

    private fun initSynthGain() {
        // setup synth gain seek bar listener
        requireView().findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Runs for user drags and for programmatic changes alike, because fromUser is
                    // ignored. As a result, refreshSynthGain's progress update can also save the
                    // gain and push it to the synth.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Progress is divided by 50. For example, progress 50 gives gain 1.0, and
                        // progress 25 gives 0.5.
                        val gain = progress.toFloat() / 50.0f
                        // save value in shared prefs
                        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                        val editor = sharedPref.edit()
                        editor.putFloat(activity?.getString(R.string.prefs_synth_gain), gain)
                        editor.apply()
                        // update synth
                        val fluidSynthService = mActivity?.fluidSynthService
                        // If the service is null, the gain is only saved to preferences.
                        fluidSynthService?.setGain(gain)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
        refreshSynthGain()
    }

    private fun refreshSynthGain() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val synthGain = sharedPref.getFloat(activity?.getString(R.string.prefs_synth_gain), 1.0f)
        val synthGainSeekBar = requireView().findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)
        // Inverse of the listener's scaling, since gain * 100 / 2 equals gain * 50. The default
        // gain 1.0 gives progress 50. toInt truncates, so a stored 0.99 becomes 49.5 and then 49.
        synthGainSeekBar?.progress = (synthGain * 100 / 2).toInt()
    }

    private fun initStartTempo() {
        // set on click listener for start tempo layout
        val startTempoLayout = requireView().findViewById<RelativeLayout>(R.id.startTempoLayout)
        // Tapping anywhere on the row flips the checkbox. That change fires the checked-change
        // listener below, which saves the new state.
        startTempoLayout?.setOnClickListener {
            val startTempoCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
            // The box is set to checked exactly when it is currently unchecked.
            startTempoCheckBox?.isChecked = requireView().findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)?.isChecked == false
        }
        // set on checked changed listener for start tempo checkbox
        val startTempoCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
        // Saves every state change, including the one caused by refreshStartTempo when the stored
        // value differs from the box's current state.
        startTempoCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            // save in shared prefs
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = sharedPref.edit()
            editor.putBoolean(activity?.getString(R.string.prefs_start_tempo), isChecked)
            editor.apply()
        }
        refreshStartTempo()
    }

    private fun refreshStartTempo() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val startTempoCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
        // Unchecked when no value has been stored yet.
        startTempoCheckBox?.isChecked = sharedPref.getBoolean(activity?.getString(R.string.prefs_start_tempo), false)
    }

    private fun initQuitConfirm() {
        // set on click listener for quit confirm layout
        val quitConfirmLayout = requireView().findViewById<RelativeLayout>(R.id.quitConfirmLayout)
        // Same row-toggles-checkbox pattern as the start tempo row; the checkbox listener below
        // does the saving.
        quitConfirmLayout?.setOnClickListener {
            val quitConfirmCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
            quitConfirmCheckBox?.isChecked = requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)?.isChecked == false
        }
        // set on checked changed listener for quit confirm checkbox
        requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
                .setOnCheckedChangeListener { _, isChecked ->
                    // save in shared prefs
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                    val editor = sharedPref.edit()
                    editor.putBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), isChecked)
                    editor.apply()
                }
        refreshQuitConfirm()
    }

    private fun refreshQuitConfirm() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val quitConfirmCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
        // Defaults to unchecked when the key is missing.
        quitConfirmCheckBox?.isChecked = sharedPref.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)
    }

    private fun initIntroScreen() {
        // set on click listener for intro screen layout
        val introScreenLayout = requireView().findViewById<RelativeLayout>(R.id.introScreenLayout)
        // Same row-toggles-checkbox pattern; the checkbox listener below does the saving.
        introScreenLayout?.setOnClickListener {
            val introScreenCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
            introScreenCheckBox?.isChecked = requireView().findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)?.isChecked == false
        }
        // set on checked changed listener for intro screen checkbox
        requireView().findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
                .setOnCheckedChangeListener { _, isChecked ->
                    // save in shared prefs
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                    val editor = sharedPref.edit()
                    editor.putBoolean(activity?.getString(R.string.prefs_show_intro_screen), isChecked)
                    editor.apply()
                }
        refreshIntroScreen()
    }

    private fun refreshIntroScreen() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val introScreenCheckBox = requireView().findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
        // Defaults to unchecked when the key is missing.
        introScreenCheckBox?.isChecked = sharedPref.getBoolean(activity?.getString(R.string.prefs_show_intro_screen), false)
    }

    private fun initResetShowCase() {
        // setup on click listener for reset showcase layout
        requireView().findViewById<RelativeLayout>(R.id.resetShowCaseLayout)
                .setOnClickListener {
                    // Clears the showcase state through ShowCaseUtils, then tells the user with a
                    // long toast. Nothing is written to preferences here.
                    ShowCaseUtils.reset(mActivity)
                    Toast.makeText(mActivity, getString(R.string.reset_showcase), Toast.LENGTH_LONG).show()
                }
    }

    private fun initNotesLocaleLayout() {
        // setup notes naming spinner
        val notesLocaleSpinner = requireView().findViewById<AppCompatSpinner>(R.id.notesLocaleSpinner)
        notesLocaleSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = sharedPref.edit()
                // save selected index in shared prefs
                editor.putInt(activity?.getString(R.string.prefs_notes_locale_index), position)
                editor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
        refreshNotesLocaleLayout()
    }

    private fun refreshNotesLocaleLayout() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val notesLocaleSpinner = requireView().findViewById<AppCompatSpinner>(R.id.notesLocaleSpinner)
        notesLocaleSpinner?.setSelection(sharedPref.getInt(activity?.getString(R.string.prefs_notes_locale_index), 0))
    }

    private fun initScreenOrientation() {
        // lock screen orientation spinner
        val screenOrientationSpinner = requireView().findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner)
        screenOrientationSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = sharedPref.edit()
                // apply() updates the in-memory preferences immediately, so the read just below
                // returns the position written here.
                editor.putInt(activity?.getString(R.string.prefs_lock_screen_orientation), position)
                editor.apply()
                val lockScreenOrientation = sharedPref.getInt(getString(R.string.prefs_lock_screen_orientation), 0)
                // Position 1 locks to portrait and position 2 to landscape, in each case still
                // allowing the user's rotation within that orientation. Position 0, or any other
                // value, lets the user rotate freely.
                when (lockScreenOrientation) {
                    1 -> mActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
                    2 -> mActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                    else -> mActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
        refreshScreenOrientation()
    }

    private fun refreshScreenOrientation() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val screenOrientationSpinner = requireView().findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner)
        // With nothing stored, the spinner starts at
        // MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION.
        screenOrientationSpinner?.setSelection(sharedPref.getInt(activity?.getString(R.string.prefs_lock_screen_orientation), MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION))
    }

    private fun initAppVersion() {
        refreshAppVersion()
    }

    private fun refreshAppVersion() {
        val appVersionTextView = requireView().findViewById<TextView>(R.id.appVersionTextView)
        if (appVersionTextView != null) {
            // The version name and code are written into this call as fixed values and formatted
            // into the app_version_with_name_and_code string resource.
            appVersionTextView.text = getString(R.string.app_version_with_name_and_code, "1.0.14", 14)
        }
    }

    companion object {

        var TAG = "settings_fragment"

        /**
         * Takes no arguments and sets no bundle; every setting is read from preferences at start.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Returning false leaves every menu selection unhandled here, so other handlers can process
     * it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            false

}
