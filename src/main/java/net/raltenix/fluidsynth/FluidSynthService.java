package net.raltenix.fluidsynth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service around the synth. Sound fonts are loaded and unloaded in call order on one worker thread;
 * the load listener is called from that thread.
 */
public class FluidSynthService extends Service {

    public interface OnLoadSoundFontListener {
        void onLoaded();
        void onError();
    }

    public class LocalBinder extends Binder {
        public FluidSynthService getService() {
            return FluidSynthService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final FluidSynthStandIn synth = new FluidSynthStandIn();
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private volatile OnLoadSoundFontListener onLoadSoundFontListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        loader.shutdownNow();
        super.onDestroy();
    }

    public void setOnLoadSoundFontListener(OnLoadSoundFontListener listener) {
        this.onLoadSoundFontListener = listener;
    }

    public int getSoundFontCount() {
        return synth.fonts().size();
    }

    /** The index-th loaded sound font, in load order, or null. */
    public SoundFont getSoundFont(int index) {
        List<FluidSynthStandIn.Font> fonts = synth.fonts();
        if (index < 0 || index >= fonts.size()) {
            return null;
        }
        FluidSynthStandIn.Font font = fonts.get(index);
        return new SoundFont(font.id, font.path);
    }

    public void unloadAllSoundFonts() {
        loader.execute(synth::unloadAll);
    }

    /**
     * Loads the files (null entries are skipped), then calls onLoaded, or onError if one of them could not be loaded.
     */
    public void addSoundFonts(String[] paths) {
        final String[] toLoad = paths != null ? paths.clone() : new String[0];
        loader.execute(() -> {
            boolean loaded = true;
            for (String path : toLoad) {
                if (path != null && synth.load(path) < 0) {
                    loaded = false;
                }
            }
            OnLoadSoundFontListener listener = onLoadSoundFontListener;
            if (listener != null) {
                if (loaded) {
                    listener.onLoaded();
                } else {
                    listener.onError();
                }
            }
        });
    }

    /** Plays one channel message. */
    public void send(byte[] data, int offset, int count) {
        synth.handle(data, offset, count);
    }

    public boolean programSelect(int channel, int soundFontId, int bank, int program) {
        return synth.programSelect(channel, soundFontId, bank, program);
    }

    /** The preset the channel plays, or null when none is selected. */
    public Preset getChannelPreset(int channel) {
        FluidSynthStandIn.Channel c = synth.channel(channel);
        return (c != null && c.preset != null) ? new Preset(c.preset.name) : null;
    }

    /** 1.0 is unity gain. */
    public void setGain(float gain) {
        synth.setGain(gain);
    }
}
