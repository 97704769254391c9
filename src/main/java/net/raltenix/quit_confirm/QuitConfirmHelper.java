package net.raltenix.quit_confirm;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import net.raltenix.midi_controller.R;

public class QuitConfirmHelper {
    /**
     * Finishes the activity: at once, or after a yes/no dialog when the quit confirmation setting
     * is on (off by default).
     */
    public static void quitConfirm(Activity activity) {
        boolean confirm = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.prefs_quit_confirm_enable), false);
        if (!confirm) {
            activity.finish();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.quit_confirm_message)
                .setPositiveButton(R.string.quit_confirm_yes, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.quit_confirm_no, null)
                .show();
    }
}
