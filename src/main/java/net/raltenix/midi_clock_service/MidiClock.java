/*
 * Drives a MIDI clock either as master, where a single-thread scheduled executor wakes every 10 ms
 * and emits enough clock ticks to keep 24 per quarter note at the current tempo, or as slave,
 * where an outside caller feeds each tick through slaveClock. Both modes report start, continue,
 * stop and every tick to one ClockListener, and the calculator's change callbacks are relayed to
 * that same listener. A start or continue only succeeds while isRunning is false, so one mode must
 * be stopped through stopMaster or slaveStop before the other can begin.
 */
package net.raltenix.midi_clock_service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MidiClock {
    /**
     * Period of the scheduler, and also the nominal gap between runs that the measured delay is
     * taken against.
     */
    private static final int DEFAULT_SLEEP_TIME_MILLI = 10;

    /**
     * Because it extends the calculator's ChangeListener, one listener receives both transport
     * events and calculator setting changes.
     */
    public interface ClockListener extends MidiClockCalculator.ChangeListener {
        void onStart(boolean slave, float bpm, boolean startTempo);
        void onContinue(boolean slave);
        void onStop(boolean slave);
        void onClock(MidiClockCalculator calculator);
        void onBpmChanged(float bpm);
    }

    /**
     * A new Player is made on each start, but it reads and writes the outer class's timing fields,
     * so all timing state lives in MidiClock.
     */
    private class Player implements Runnable {
        boolean slave;

        public void start(boolean slave) {
            // The null check means a second start while an executor exists resets nothing and
            // schedules nothing.
            if (scheduler == null) {
                this.slave = slave;
                clockDurationMilli = 0.0f;
                clockMilli = 0.0f;
                scheduler = Executors.newSingleThreadScheduledExecutor();
                lastSystemTimeMilli = -1;
                elapsedTimeMilli = 0;
                delay = 0;
                // Zero initial delay makes the first run fire at once; lastSystemTimeMilli of -1
                // makes that run count no delay.
                scheduler.scheduleAtFixedRate(this, 0, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            if (lastSystemTimeMilli >= 0) {
                // Example: a run 13 ms after the previous one gives elapsedTimeMilli 13 and delay
                // 3.
                elapsedTimeMilli = (int) (System.currentTimeMillis() - lastSystemTimeMilli);
                delay = elapsedTimeMilli - DEFAULT_SLEEP_TIME_MILLI;

            } else {
                elapsedTimeMilli = 0;
                delay = 0;
            }
            lastSystemTimeMilli = System.currentTimeMillis();
            if (!slave) {
                // 24 MIDI clocks per quarter note
                clockDurationMilli = 60000.0f / bpm / 24.0f;
                // clockMilli is a time budget; one clock is emitted per clock duration until it
                // goes negative. It starts at 0, so the first run emits one clock. At 120 bpm with
                // on-time runs: 0 becomes -20.83 then -10.83, -0.83, 9.17, then the next run emits
                // again, about one clock every two runs.
                while (clockMilli >= 0) {
                    clockMilli -= clockDurationMilli;
                    clockEventSent();
                }
                // compensate for scheduling delay of this tick
                clockMilli += (DEFAULT_SLEEP_TIME_MILLI+delay);
            }
        }
    }

    /**
     * Null means no master timer exists; start and isRunning depend on this.
     */
    private ScheduledExecutorService scheduler = null;
    private float bpm = 60.0f;
    /**
     * Public, so callers can use it directly as well as through the delegating getters and setters
     * below.
     */
    public MidiClockCalculator calculator = new MidiClockCalculator(96, 4, 4, 4, 16);
    private boolean masterStarted;
    private boolean slaveStarted;
    private long lastSystemTimeMilli;
    private int elapsedTimeMilli;
    /**
     * These timing fields are written by the scheduler thread during each run.
     */
    private int delay;
    private float clockDurationMilli;
    private float clockMilli;
    private ClockListener clockListener;

    public MidiClock() {
        // Most relays ignore the callback argument and re-read the value from the calculator;
        // onLengthChanged passes its arguments through.
        calculator.setOnChangeListener(new MidiClockCalculator.ChangeListener() {
            @Override
            public void OnResolutionChanged(int resolution) {
                if (clockListener != null) {
                    clockListener.OnResolutionChanged(calculator.getResolution());
                }
            }

            @Override
            public void OnNumeratorChanged(int numerator) {
                if (clockListener != null) {
                    clockListener.OnNumeratorChanged(calculator.getTimeSignatureNumerator());
                }
            }

            @Override
            public void OnDenominatorChanged(int denominator) {
                if (clockListener != null) {
                    clockListener.OnDenominatorChanged(calculator.getTimeSignatureDenominator());
                }
            }

            @Override
            public void OnNumberOfBarsChanged(int numberOfBars) {
                if (clockListener != null) {
                    clockListener.OnNumberOfBarsChanged(calculator.getSequenceNumberOfBars());
                }
            }

            @Override
            public void onLengthChanged(int numerator, int denominator, int resolution, int numberOfBars) {
                if (clockListener != null) {
                    clockListener.onLengthChanged(numerator, denominator, resolution, numberOfBars);
                }
            }

            @Override
            public void onDivisionChanged(int division) {
                if (clockListener != null) {
                    clockListener.onDivisionChanged(calculator.getDivision());
                }
            }
        });

        masterStarted = false;
        slaveStarted = false;

        lastSystemTimeMilli = -1;
        elapsedTimeMilli = 0;
        delay = 0;
    }

    /**
     * Order matters: setBpm fires onBpmChanged, then onStart is sent before the scheduler exists,
     * so the listener sees onStart before the first onClock.
     */
    public boolean start(float bpm, boolean startTempo) {
        if (!isRunning()) {
            masterStarted = true;
            setBpm(bpm);
            calculator.start(startTempo);
            if (clockListener != null) {
                clockListener.onStart(false, getBpm(), startTempo);
            }
            new Player().start(false);
            return true;
        }
        return false;
    }

    /**
     * Here the Player is scheduled before onContinue is sent, so the first clock can reach the
     * listener on the scheduler thread before onContinue does.
     */
    public boolean continueClock(float bpm) {
        if (!isRunning()) {
            masterStarted = true;
            setBpm(bpm);
            calculator.continuePlaying();
            new Player().start(false);
            if (clockListener != null) {
                clockListener.onContinue(false);
            }
            return true;
        }
        return false;
    }

    /**
     * While slave mode is active only a call with slave true stops anything; a master stop then
     * returns false. In master mode the slave argument is ignored.
     */
    public boolean stopMaster(boolean slave) {
        if (slaveStarted) {
            if (slave) {
                return slaveStop();
            }
        } else if (masterStarted) {
            if (scheduler != null) {
                // shutdown stops further periodic runs of the Player; nulling the field lets
                // isRunning and a later start see that no timer exists.
                scheduler.shutdown();
                scheduler = null;
            }
            calculator.stop();
            masterStarted = false;
            if (clockListener != null) {
                clockListener.onStop(false);
            }
            return true;
        }
        return false;
    }

    // Deprecated use stopMaster
    @Deprecated
    public boolean stop(boolean slave) {
        return stopMaster(slave);
    }

    // Deprecated use stopMaster
    @Deprecated
    public boolean stop() {
        return stopMaster(false);
    }

    /**
     * No scheduler is created in slave mode; clocks arrive only through slaveClock, and the stored
     * bpm is reported as is.
     */
    public boolean slaveStart() {
        if (!isRunning()) {
            slaveStarted = true;
            calculator.start(false);
            if (clockListener != null) {
                clockListener.onStart(true, getBpm(), false);
            }
            return true;
        }
        return false;
    }

    public boolean slaveContinue() {
        if (!isRunning()) {
            slaveStarted = true;
            calculator.continuePlaying();
            if (clockListener != null) {
                clockListener.onContinue(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false and sends nothing when slave mode is not active.
     */
    public boolean slaveStop() {
        boolean stopped = false;
        if (slaveStarted) {
            slaveStarted = false;
            calculator.stop();
            stopped = true;
            if (clockListener != null) {
                clockListener.onStop(true);
            }
        }
        return stopped;

    }

    /**
     * Ticks arriving while slave mode is not started are dropped.
     */
    public void slaveClock() {
        if (slaveStarted) {
            clockEventSent();
        }
    }

    /**
     * Runs on the scheduler thread in master mode and on the caller's thread in slave mode.
     */
    private void clockEventSent() {
        if (clockListener != null) {
            clockListener.onClock(calculator);
        }
    }

    public boolean isSchedulerRunning() {
        return (scheduler != null);
    }

    public boolean isMasterStarted() {
        return masterStarted;
    }

    public boolean isSlaveStarted() {
        return slaveStarted;
    }

    public boolean isRunning() {
        return (scheduler != null || masterStarted || slaveStarted);
    }

    public boolean isStartTempo() {
        return calculator.getStartTempo();
    }

    public float getBpm() {
        return bpm;
    }

    /**
     * Non-positive values such as 0 or -5 become 1, which also keeps the clock duration division
     * in run finite. onBpmChanged fires even when the value is unchanged, and a running master
     * picks up the new tempo on its next run.
     */
    public void setBpm(float bpm) {
        if (bpm > 0.0f) {
            this.bpm = bpm;
        } else {
            this.bpm = 1.0f;
        }
        if (clockListener != null) {
            clockListener.onBpmChanged(this.bpm);
        }
    }

    public int getResolution() {
        return calculator.getResolution();
    }

    public void setResolution(int resolution) {
        calculator.setResolution(resolution);
    }

    public int getNumerator() {
        return calculator.getTimeSignatureNumerator();
    }

    public void setNumerator(int numerator) {
        calculator.setTimeSignatureNumerator(numerator);
    }

    public int getDenominator() {
        return calculator.getTimeSignatureDenominator();
    }

    public void setDenominator(int denominator) {
        calculator.setTimeSignatureDenominator(denominator);
    }

    public int getDivision() {
        return calculator.getDivision();
    }

    public void setDivision(int division) {
        calculator.setDivision(division);
    }

    public int getNumberOfBars() {
        return calculator.getSequenceNumberOfBars();
    }

    public void setNumberOfBars(int numberOfBars) {
        calculator.setSequenceNumberOfBars(numberOfBars);
    }

    /**
     * Passing null silences all callbacks, since every notification checks for null.
     */
    public void setOnClockListener(MidiClock.ClockListener clockListener) {
        this.clockListener = clockListener;
    }

}
