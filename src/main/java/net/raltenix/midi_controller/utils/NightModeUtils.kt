/*
 * Toggles the app's night theme. A stored mode of MODE_NIGHT_NO becomes night mode, and any other
 * stored value becomes day mode. The new mode is saved to preferences first, so it persists, and
 * is then applied across the app.
 */
package net.raltenix.midi_controller.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import net.raltenix.midi_controller.MyApplication
import net.raltenix.midi_controller.R

object NightModeUtils {

    fun switchNightTheme(context: Context?) {
        if (context != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val nightMode = prefs.getInt(context.getString(R.string.prefs_mode_night),
                MyApplication.DEFAULT_NIGHT_MODE
            )
            val newNightMode = if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
            prefs.edit().putInt(context.getString(R.string.prefs_mode_night), newNightMode).apply()

            AppCompatDelegate.setDefaultNightMode(newNightMode)
        }
    }
}
