/*
 * Launches the app through AppHost and checks which fragment it shows first: the intro when the
 * intro preference is left unset, and the pads with the no-connection banner when it is stored as
 * false. Both tests go through shownScreen. It picks the first visible fragment, checking the
 * fullscreen container before the normal one. It then draws the window's decor view into a bitmap,
 * writes it as a PNG under target/ and prints the screen tag and file path.
 */
package net.raltenix.midi_controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the app launched as a fresh install would be (README), printing the screen it shows and writing a
 * screenshot under target/. startPastIntro is the same start with the intro already seen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshStart() throws IOException {
        // No intro preference is stored before this start, so the app takes its default and shows
        // the intro fragment.
        MainActivity activity = AppHost.start();
        assertEquals("intro_fragment", shownScreen(activity, "start-intro.png"));
    }

    @Test
    public void startPastIntro() throws IOException {
        // commit() writes synchronously, so the preference is already stored when AppHost.start
        // builds MainActivity and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_show_intro_screen), false)
                .commit();
        MainActivity activity = AppHost.start();
        assertEquals(PadsFragment.Companion.getTAG(), shownScreen(activity, "start-pads.png"));
        // The banner is looked up by tag; if it were never added, banner would be null and the
        // next line would throw a NullPointerException rather than fail the assertion.
        Fragment banner = activity.getSupportFragmentManager().findFragmentByTag("no_midi_connection_fragment");
        assertTrue(banner.getView().isShown());
    }

    /** Prints which screen shows and writes a screenshot of the window to target/NAME. */
    static String shownScreen(MainActivity activity, String name) throws IOException {
        String screen = null;
        // The fullscreen container is checked first, so a visible fullscreen fragment such as the
        // intro wins over whatever sits in fragment_container.
        for (int id : new int[] {R.id.fullscreen_fragment_container, R.id.fragment_container}) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(id);
            // screen == null keeps the first visible match; a later visible fragment does not
            // overwrite it.
            if (screen == null && fragment != null && fragment.getView() != null && fragment.getView().isShown()) {
                screen = fragment.getTag();
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target/ does not exist there.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored by the compressor.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen + ", screenshot: " + file.getAbsolutePath());
        return screen;
    }
}
