/*
 * Tap-tempo contract: each tap may report a BPM to the listener.
 */
package net.raltenix.androitempotap;

public interface TempoTapInterface {
    void setOnBpmListener(TempoTapInterfaceBpmListener listener);

    void tap();

    interface TempoTapInterfaceBpmListener {
        void onBpm(float bpm);
    }
}
