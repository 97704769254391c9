/*
 * Checks quitConfirm on a bare AppCompatActivity. With no stored preference the activity finishes
 * at once. With the quit-confirm preference set to true, a dialog appears and the activity
 * finishes only after the positive button is clicked and the main looper runs.
 */
package net.raltenix.quit_confirm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import net.raltenix.midi_controller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuitConfirmHelperTest {
    /**
     * Each test gets its own activity, because JUnit creates a new instance per test.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void quitsAtOnceByDefault() {
        QuitConfirmHelper.quitConfirm(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitsAfterYesWhenConfirmationIsOn() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), true).commit();
        QuitConfirmHelper.quitConfirm(activity);
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so that whatever the click posted has executed before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
