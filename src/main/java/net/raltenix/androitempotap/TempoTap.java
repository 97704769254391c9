package net.raltenix.androitempotap;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Tempo from taps: from the second tap on, each tap reports the BPM of the mean interval of the
 * last taps. A pause longer than RESET_PAUSE_MS starts a new measure.
 */
public class TempoTap implements TempoTapInterface {
    private static final long RESET_PAUSE_MS = 2000;
    private static final int MAX_TAPS = 8;

    private final ArrayList<Long> tapTimes = new ArrayList<>();
    private TempoTapInterfaceBpmListener listener;

    @Override
    public void setOnBpmListener(TempoTapInterfaceBpmListener listener) {
        this.listener = listener;
    }

    @Override
    public void tap() {
        long now = SystemClock.uptimeMillis();
        if (!tapTimes.isEmpty() && now - tapTimes.get(tapTimes.size() - 1) > RESET_PAUSE_MS) {
            tapTimes.clear();
        }
        tapTimes.add(now);
        if (tapTimes.size() > MAX_TAPS) {
            tapTimes.remove(0);
        }
        long span = now - tapTimes.get(0);
        if (tapTimes.size() >= 2 && span > 0 && listener != null) {
            listener.onBpm(60000f * (tapTimes.size() - 1) / span);
        }
    }
}
