/*
 * Robolectric tests of the bpm values TempoTap reports to its listener, with SystemClock.sleep
 * spacing the taps.
 */
package net.raltenix.androitempotap;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TempoTapTest {
    private final ArrayList<Float> bpms = new ArrayList<>();
    private final TempoTap tempoTap = new TempoTap();

    private void tapAfter(long ms) {
        SystemClock.sleep(ms);
        tempoTap.tap();
    }

    @Test
    public void tapsGiveTheBpmOfTheirMeanInterval() {
        tempoTap.setOnBpmListener(bpms::add);
        tapAfter(0);
        // With intervals of 400 and 600 ms, the second tap reports 60000/400 = 150 bpm and the
        // third reports the 500 ms mean, 120 bpm. The first tap alone reports nothing.
        tapAfter(400);
        tapAfter(600);
        assertEquals(2, bpms.size());
        assertEquals(150f, bpms.get(0), 0.01f);
        assertEquals(120f, bpms.get(1), 0.01f);
    }

    @Test
    public void aPauseStartsANewMeasure() {
        tempoTap.setOnBpmListener(bpms::add);
        tapAfter(0);
        tapAfter(500);
        // The 3000 ms gap reports nothing and restarts the count, so the next 1000 ms interval
        // alone gives 60 bpm.
        tapAfter(3000);
        tapAfter(1000);
        assertEquals(2, bpms.size());
        assertEquals(60f, bpms.get(1), 0.01f);
    }
}
