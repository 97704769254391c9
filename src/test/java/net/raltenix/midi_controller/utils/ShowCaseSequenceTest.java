/*
 * Builds a MaterialShowcaseSequence the way the app's showcase helpers do and starts it on a bare
 * Robolectric activity. It then reads the overlay through the decor view. The overlay is found by
 * the sequence id used as its view tag, and its title text and dismiss button are picked by child
 * index. The activity field must be set before start or any reader is called. Dismissing moves to
 * the next item. Once every item under the id has been seen, a new start with the same id shows
 * nothing until resetAll clears that record.
 */
package net.raltenix.midi_controller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/** A showcase sequence with an id plays its items one after another once, until resetAll. */
@RunWith(RobolectricTestRunner.class)
public class ShowCaseSequenceTest {
    /**
     * The same string serves as the sequence id and as the tag used to find the overlay. A
     * mismatch would make every lookup return null.
     */
    private static final String ID = "showcase_toolbar_map_settings_and_edit_mode";

    /**
     * The test assigns this before calling any helper, and every helper reads it.
     */
    private Activity activity;

    /** Built as ShowCaseUtils.getSequence / initShowCaseItem build it, then started. */
    private void start(String... titles) {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setRenderOverNavigationBar(true);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, ID);
        sequence.setConfig(config);
        for (String title : titles) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(new View(activity))
                    .setTitleText(title).setContentText("content").setDismissText("Got it").setMaskColour(0xCC000000)
                    .build());
        }
        sequence.start();
    }

    /** The overlay's block of title, content and dismiss button, or null when nothing is shown. */
    private ViewGroup shownBlock() {
        ViewGroup overlay = activity.getWindow().getDecorView().findViewWithTag(ID);
        // Child 0 of the overlay is taken as the text block. shownTitle uses index 0 of that block
        // for the title, and dismiss uses index 2 for the button.
        return overlay == null ? null : (ViewGroup) overlay.getChildAt(0);
    }

    private String shownTitle() {
        return shownBlock() == null ? null : ((TextView) shownBlock().getChildAt(0)).getText().toString();
    }

    private void dismiss() {
        shownBlock().getChildAt(2).performClick();
    }

    @Test
    public void shownOnceUntilResetAll() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start("first", "second");
        assertEquals("first", shownTitle());
        dismiss();
        assertEquals("second", shownTitle());
        dismiss();
        assertNull(shownTitle());

        // The same id after both items were dismissed, so nothing is expected to appear.
        start("first", "second");
        assertNull(shownTitle());

        MaterialShowcaseView.resetAll(activity); // what ShowCaseUtils.reset (Settings) calls
        // After the reset, the sequence starts again from its first item.
        start("first", "second");
        assertEquals("first", shownTitle());
    }
}
