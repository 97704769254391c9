/*
 * Stand-in for the native FluidSynth renderer, which this build cannot have. It renders no audio: it reads the preset
 * headers (phdr: bank, program, name) of the SoundFont 2 files it loads, keeps each channel's selected preset, CCs,
 * sounding notes and the gain, and keeps every channel message it is sent. A run reads it through last().
 */
package net.raltenix.fluidsynth.stub;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FluidSynthStandIn {
    public static final int CHANNELS = 16;
    private static final int DRUM_CHANNEL = 9;
    private static final int DRUM_BANK = 128;
    private static final int PHDR_RECORD_SIZE = 38;

    public static class PresetHeader {
        public final int bank;
        public final int program;
        public final String name;

        PresetHeader(int bank, int program, String name) {
            this.bank = bank;
            this.program = program;
            this.name = name;
        }
    }

    public static class Font {
        public final int id;
        public final String path;
        public final List<PresetHeader> presets;

        Font(int id, String path, List<PresetHeader> presets) {
            this.id = id;
            this.path = path;
            this.presets = Collections.unmodifiableList(presets);
        }
    }

    public static class Channel {
        // 0 = any loaded font (newest first), else the font id chosen by programSelect
        int fontId;
        int bank;
        int program;
        public volatile PresetHeader preset;
        public final int[] cc = new int[128];
        // sounding notes: key -> velocity
        public final Map<Integer, Integer> notes = new TreeMap<>();
        public int pitchBend = 8192;
    }

    private static volatile FluidSynthStandIn last;

    private final List<Font> fonts = new ArrayList<>();
    private final Channel[] channels = new Channel[CHANNELS];
    private final List<byte[]> messages = new ArrayList<>();
    private int nextFontId = 1;
    private float gain = 1.0f;

    public FluidSynthStandIn() {
        for (int i = 0; i < CHANNELS; i++) {
            channels[i] = new Channel();
            channels[i].bank = (i == DRUM_CHANNEL) ? DRUM_BANK : 0;
        }
        last = this;
    }

    /** The stand-in created last, or null. */
    public static FluidSynthStandIn last() {
        return last;
    }

    /** Loads the preset headers of a SoundFont 2 file. Returns the new font id (from 1), or -1 if it is no SF2 file. */
    public synchronized int load(String path) {
        List<PresetHeader> presets;
        try {
            presets = readPresetHeaders(path);
        } catch (IOException e) {
            return -1;
        }
        if (presets == null) {
            return -1;
        }
        Font font = new Font(nextFontId++, path, presets);
        fonts.add(font);
        resolveAll();
        return font.id;
    }

    public synchronized void unloadAll() {
        fonts.clear();
        resolveAll();
    }

    public synchronized List<Font> fonts() {
        return new ArrayList<>(fonts);
    }

    /** Selects a preset of one font on a channel; false (channel unchanged) if that font has no such preset. */
    public synchronized boolean programSelect(int channel, int fontId, int bank, int program) {
        if (channel < 0 || channel >= CHANNELS || find(fontId, bank, program) == null) {
            return false;
        }
        Channel c = channels[channel];
        c.fontId = fontId;
        c.bank = bank;
        c.program = program;
        c.preset = find(fontId, bank, program);
        return true;
    }

    /** Plays one channel message (status byte at offset). */
    public synchronized void handle(byte[] data, int offset, int count) {
        if (data == null || count < 1 || offset < 0 || offset + count > data.length) {
            return;
        }
        int status = data[offset] & 0xFF;
        int length = (status >= 0xC0 && status < 0xE0) ? 2 : 3;
        if (status < 0x80 || status >= 0xF0 || count < length) {
            return;
        }
        byte[] message = new byte[length];
        System.arraycopy(data, offset, message, 0, length);
        messages.add(message);
        Channel c = channels[status & 0x0F];
        int d1 = message[1] & 0x7F;
        int d2 = length > 2 ? message[2] & 0x7F : 0;
        switch (status & 0xF0) {
            case 0x90:
                if (d2 > 0) {
                    c.notes.put(d1, d2);
                    break;
                }
                // velocity 0 is a note off
            case 0x80:
                c.notes.remove(d1);
                break;
            case 0xB0:
                c.cc[d1] = d2;
                // 120 all sound off, 123 all notes off
                if (d1 == 120 || d1 == 123) {
                    c.notes.clear();
                }
                break;
            case 0xC0:
                c.fontId = 0;
                c.bank = ((status & 0x0F) == DRUM_CHANNEL) ? DRUM_BANK : c.cc[0];
                c.program = d1;
                c.preset = find(0, c.bank, c.program);
                break;
            case 0xE0:
                c.pitchBend = (d2 << 7) | d1;
                break;
            default:
                break;
        }
    }

    public synchronized Channel channel(int channel) {
        return (channel >= 0 && channel < CHANNELS) ? channels[channel] : null;
    }

    public synchronized List<byte[]> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized void setGain(float gain) {
        this.gain = gain;
    }

    public synchronized float getGain() {
        return gain;
    }

    private void resolveAll() {
        for (Channel c : channels) {
            c.preset = find(c.fontId, c.bank, c.program);
        }
    }

    /** fontId 0 searches every font, the one loaded last first. */
    private PresetHeader find(int fontId, int bank, int program) {
        for (int i = fonts.size() - 1; i >= 0; i--) {
            Font font = fonts.get(i);
            if (fontId != 0 && font.id != fontId) {
                continue;
            }
            for (PresetHeader p : font.presets) {
                if (p.bank == bank && p.program == program) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The phdr records of RIFF sfbk / LIST pdta, without the terminal one; null if the file is no SF2 file. */
    private static List<PresetHeader> readPresetHeaders(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (!"RIFF".equals(readId(file)) || readInt(file) < 4 || !"sfbk".equals(readId(file))) {
                return null;
            }
            long end = file.length();
            while (file.getFilePointer() + 8 <= end) {
                String id = readId(file);
                long size = readInt(file) & 0xFFFFFFFFL;
                long next = file.getFilePointer() + size + (size & 1);
                if ("LIST".equals(id) && size >= 4 && "pdta".equals(readId(file))) {
                    while (file.getFilePointer() + 8 <= next) {
                        String sub = readId(file);
                        long subSize = readInt(file) & 0xFFFFFFFFL;
                        if ("phdr".equals(sub)) {
                            return parsePhdr(file, (int) subSize);
                        }
                        file.seek(file.getFilePointer() + subSize + (subSize & 1));
                    }
                    return null;
                }
                file.seek(next);
            }
            return null;
        }
    }

    private static List<PresetHeader> parsePhdr(RandomAccessFile file, int size) throws IOException {
        int records = size / PHDR_RECORD_SIZE;
        if (records < 1) {
            return null;
        }
        byte[] raw = new byte[records * PHDR_RECORD_SIZE];
        file.readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        List<PresetHeader> presets = new ArrayList<>();
        // the last record is the terminal one ("EOP")
        for (int i = 0; i < records - 1; i++) {
            int at = i * PHDR_RECORD_SIZE;
            int length = 0;
            while (length < 20 && raw[at + length] != 0) {
                length++;
            }
            String name = new String(raw, at, length, StandardCharsets.US_ASCII).trim();
            int program = buffer.getShort(at + 20) & 0xFFFF;
            int bank = buffer.getShort(at + 22) & 0xFFFF;
            presets.add(new PresetHeader(bank, program, name));
        }
        return presets;
    }

    private static String readId(RandomAccessFile file) throws IOException {
        byte[] id = new byte[4];
        file.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static int readInt(RandomAccessFile file) throws IOException {
        return Integer.reverseBytes(file.readInt());
    }
}
