/*
 * Robolectric tests of FluidSynthService reached through its LocalBinder: loading soundfonts,
 * reading presets and channel state, and sending raw MIDI bytes. setUp copies the raw default
 * soundfont resource into the app's files folder so it can be loaded by path. It also registers a
 * load listener that pushes "loaded" or "error" into a queue, and load waits up to ten seconds for
 * the first result.
 */
package net.raltenix.fluidsynth;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.midi_controller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FluidSynthServiceTest {
    private FluidSynthService service;
    /**
     * Capacity 4; add throws IllegalStateException if more than four results pile up unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private String defaultPath;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "default_soundfont.sf2");
        try (InputStream in = context.getResources().openRawResource(R.raw.default_soundfont)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        defaultPath = file.getPath();
        FluidSynthService created = Robolectric.buildService(FluidSynthService.class).create().get();
        service = ((FluidSynthService.LocalBinder) created.onBind(new Intent())).getService();
        service.setOnLoadSoundFontListener(new FluidSynthService.OnLoadSoundFontListener() {
            @Override public void onLoaded() { results.add("loaded"); }
            @Override public void onError() { results.add("error"); }
        });
    }

    private String load(String... paths) throws InterruptedException {
        service.addSoundFonts(paths);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void defaultSoundFontLoadsWithGeneralMidiPresetsAndDrumKit() throws Exception {
        // Passing null together with the default path still leaves a single soundfont registered.
        assertEquals("loaded", load(null, defaultPath));

        assertEquals(1, service.getSoundFontCount());
        SoundFont soundFont = service.getSoundFont(0);
        assertEquals(1, soundFont.getId());
        assertEquals(defaultPath, soundFont.getName());
        FluidSynthStandIn.Font font = FluidSynthStandIn.last().fonts().get(0);
        // Presets 0 to 127 are the General MIDI melodic programs, and entry 128 is the drum kit in
        // bank 128, program 0.
        assertEquals(129, font.presets.size());
        assertEquals("Acoustic Grand Piano", font.presets.get(0).name);
        assertEquals(0, font.presets.get(0).bank);
        assertEquals("Gunshot", font.presets.get(127).name);
        FluidSynthStandIn.PresetHeader drums = font.presets.get(128);
        assertEquals("Standard 128 0", drums.name + " " + drums.bank + " " + drums.program);
        // Channel 9 is the tenth channel, the General MIDI drum channel, so it is given the drum
        // kit.
        assertEquals("Standard", service.getChannelPreset(9).getName());
    }

    @Test
    public void programSelectChangesTheChannelPreset() throws Exception {
        assertEquals("loaded", load(defaultPath));
        assertEquals("Acoustic Grand Piano", service.getChannelPreset(0).getName());

        // The arguments are the channel, the soundfont id, bank 0 and program 40; program 40
        // counted from zero is General MIDI's Violin.
        service.programSelect(0, service.getSoundFont(0).getId(), 0, 40);

        assertEquals("Violin", service.getChannelPreset(0).getName());
    }

    @Test
    public void controllerAndNoteReachTheChannel() {
        // Offset 1 skips the leading 0, so only 0xB1 7 100 is sent: a control change on channel 1
        // (counted from zero) setting controller 7, channel volume, to 100.
        service.send(new byte[] {0, (byte) 0xB1, 7, 100}, 1, 3);
        // 0x91 60 90 is a note-on on channel 1 for note 60, middle C, at velocity 90.
        service.send(new byte[] {(byte) 0x91, 60, 90}, 0, 3);

        FluidSynthStandIn synth = FluidSynthStandIn.last();
        assertEquals(100, synth.channel(1).cc[7]);
        assertEquals(Integer.valueOf(90), synth.channel(1).notes.get(60));
        // Only the two messages reach the synth, so the byte before the offset was never sent.
        assertEquals(2, synth.messages().size());
    }

    @Test
    public void aFileThatIsNoSoundFontReportsAnError() throws Exception {
        // A plain text file is offered as a soundfont path, so the load must fail and no soundfont
        // is kept.
        File notSf2 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(notSf2.toPath(), "not a sound font".getBytes());

        assertEquals("error", load(notSf2.getPath()));
        assertEquals(0, service.getSoundFontCount());
    }
}
