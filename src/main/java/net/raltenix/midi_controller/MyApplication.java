/*
 * Applies the saved night-mode setting to the whole app when the process starts. It reads the
 * setting from the default shared preferences and falls back to DEFAULT_NIGHT_MODE, which is
 * MODE_NIGHT_YES, when nothing is saved.
 */
package net.raltenix.midi_controller;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class MyApplication extends Application {
    public static int DEFAULT_LOCK_SCREEN_ORIENTATION = 2;
    public static int DEFAULT_NIGHT_MODE = AppCompatDelegate.MODE_NIGHT_YES;
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // night mode
        AppCompatDelegate.setDefaultNightMode(sharedPref.getInt(getString(R.string.prefs_mode_night), DEFAULT_NIGHT_MODE));
    }
}
