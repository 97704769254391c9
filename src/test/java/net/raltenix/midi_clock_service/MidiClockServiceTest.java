/*
 * Robolectric tests of the MIDI clock service and its helper classes. The first test starts the
 * clock at 600 bpm, waits for the second beat and then unbinds. It checks the order of the first
 * events and that nothing more arrives once the stop is reported. The second test checks quantize
 * rounding, that a continued clock keeps its tempo after stopping, and that onStartCommand accepts
 * a null intent.
 */
package net.raltenix.midi_clock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MidiClockServiceTest {

    @Test
    public void startedClockReportsStartBeatsAndDivisionsInOrderThenStopsOnUnbind() throws Exception {
        List<String> events = new ArrayList<>();
        // Released by the beat at position 1, so the test waits for one full beat after the first.
        CountDownLatch secondBeat = new CountDownLatch(1);
        MidiClockService.OnSomethingListener listener = new MidiClockService.OnSomethingListener() {
            // Callbacks and the test thread both touch the list, so every access holds the list's
            // own lock.
            private void add(String event) {
                synchronized (events) {
                    events.add(event);
                }
            }
            @Override public void onStart(boolean slave, float bpm, boolean startTempo) { add("start " + bpm); }
            @Override public void onStop(boolean slave) { add("stop"); }
            @Override public void onBeat(boolean startTempo, int barBeatCount, int barBeatPosition, int sequenceBeatCount,
                                         int sequenceBeatPosition) {
                add("beat " + barBeatPosition);
                if (barBeatPosition == 1) {
                    secondBeat.countDown();
                }
            }
            @Override public void onDivision(boolean startTempo, int barNumberOfDivisions, int barQuantizeIndex,
                                             int sequenceNumberOfDivisions, int sequenceQuantizeIndex) {
                add("div " + barQuantizeIndex);
            }
            @Override public void onContinue(boolean slave) { }
            @Override public void onClock(MidiClockCalculator calculator) { }
            @Override public void onBpmChanged(float bpm) { }
            @Override public void onSequence() { }
            @Override public void onStartTempoClock(boolean startTempo, int index, int numberOfClocks) { }
            @Override public void onLengthChanged(int numerator, int denominator, int resolution, int numberOfBars) { }
            @Override public void onDivisionChanged(int division) { }
            @Override public void OnNumberOfBarsChanged(int numberOfBars) { }
            @Override public void OnNumeratorChanged(int numerator) { }
            @Override public void OnDenominatorChanged(int denominator) { }
            @Override public void OnResolutionChanged(int resolution) { }
        };
        ServiceController<MidiClockService> controller = Robolectric.buildService(MidiClockService.class).create();
        MidiClockService service =
                ((MidiClockService.MidiClockServiceBinder) controller.get().onBind(new Intent())).getService();
        service.setOnSomethingListener(listener);

        // At 600 bpm a beat lasts 60000/600 = 100 ms.
        assertTrue(service.start(600f, false, false));
        assertTrue(secondBeat.await(10, TimeUnit.SECONDS));
        // Unbinding stops the clock at once, as isRunning shows immediately afterwards.
        controller.unbind();
        assertFalse(service.isRunning());

        // The pause gives any last callback time to land before the snapshot. In the expected
        // order each beat is followed by its divisions, starting from division 0.
        Thread.sleep(100);
        List<String> seen = snapshot(events);
        assertEquals(Arrays.asList("start 600.0", "beat 0", "div 0", "div 1", "div 2", "div 3", "beat 1"), seen.subList(0, 7));
        assertTrue(seen.contains("stop"));
        // Another 200 ms, two beats at this tempo, must add no event after the stop.
        Thread.sleep(200);
        assertEquals(seen, snapshot(events));
        // the service holds its listener weakly
        Reference.reachabilityFence(listener);
    }

    @Test
    public void quantizeRoundsToTheNearestStepContinueTakesItsTempoAndARestartHasNoIntent() {
        // resolution 24, division 8: a 3-clock step
        MidiClockCalculator calculator = new MidiClockCalculator(24, 4, 4, 4, 8);
        // With a 3-clock step, 4 is one clock from 3 and two from 6, so it rounds down to 3; 5 is
        // nearer 6.
        assertEquals(3, calculator.quantize(4, 3, 384));
        assertEquals(6, calculator.quantize(5, 3, 384));

        MidiClock clock = new MidiClock();
        // The tempo given to continueClock survives stopMaster(false), so getBpm still returns
        // 150.
        assertTrue(clock.continueClock(150f));
        clock.stopMaster(false);
        assertEquals(150f, clock.getBpm(), 0f);

        // a sticky service restarted by the system gets a null intent
        Robolectric.buildService(MidiClockService.class).create().get().onStartCommand(null, 0, 1);
    }

    /**
     * Copies under the lock, so a comparison never reads the list while a callback is still adding
     * to it.
     */
    private static List<String> snapshot(List<String> events) {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
