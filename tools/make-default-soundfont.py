#!/usr/bin/env python3
"""Writes the app's small default SoundFont 2 file: one looped sine sample, one instrument, and a preset per
General MIDI program at bank 0 (program names) plus the drum kit "Standard" at bank 128, program 0.
usage: make-default-soundfont.py [OUT.sf2]   (default: src/main/res/raw/default_soundfont.sf2)"""
import math, os, struct, sys

GM = """Acoustic Grand Piano|Bright Acoustic Pno|Electric Grand Piano|Honky-tonk Piano|Electric Piano 1|Electric Piano 2|
Harpsichord|Clavinet|Celesta|Glockenspiel|Music Box|Vibraphone|Marimba|Xylophone|Tubular Bells|Dulcimer|Drawbar Organ|
Percussive Organ|Rock Organ|Church Organ|Reed Organ|Accordion|Harmonica|Tango Accordion|Acoustic Gtr Nylon|
Acoustic Gtr Steel|Electric Gtr Jazz|Electric Gtr Clean|Electric Gtr Muted|Overdriven Guitar|Distortion Guitar|
Guitar Harmonics|Acoustic Bass|Electric Bass Finger|Electric Bass Pick|Fretless Bass|Slap Bass 1|Slap Bass 2|
Synth Bass 1|Synth Bass 2|Violin|Viola|Cello|Contrabass|Tremolo Strings|Pizzicato Strings|Orchestral Harp|Timpani|
String Ensemble 1|String Ensemble 2|Synth Strings 1|Synth Strings 2|Choir Aahs|Voice Oohs|Synth Voice|Orchestra Hit|
Trumpet|Trombone|Tuba|Muted Trumpet|French Horn|Brass Section|Synth Brass 1|Synth Brass 2|Soprano Sax|Alto Sax|
Tenor Sax|Baritone Sax|Oboe|English Horn|Bassoon|Clarinet|Piccolo|Flute|Recorder|Pan Flute|Blown Bottle|Shakuhachi|
Whistle|Ocarina|Lead 1 (square)|Lead 2 (sawtooth)|Lead 3 (calliope)|Lead 4 (chiff)|Lead 5 (charang)|Lead 6 (voice)|
Lead 7 (fifths)|Lead 8 (bass + lead)|Pad 1 (new age)|Pad 2 (warm)|Pad 3 (polysynth)|Pad 4 (choir)|Pad 5 (bowed)|
Pad 6 (metallic)|Pad 7 (halo)|Pad 8 (sweep)|FX 1 (rain)|FX 2 (soundtrack)|FX 3 (crystal)|FX 4 (atmosphere)|
FX 5 (brightness)|FX 6 (goblins)|FX 7 (echoes)|FX 8 (sci-fi)|Sitar|Banjo|Shamisen|Koto|Kalimba|Bagpipe|Fiddle|Shanai|
Tinkle Bell|Agogo|Steel Drums|Woodblock|Taiko Drum|Melodic Tom|Synth Drum|Reverse Cymbal|Guitar Fret Noise|
Breath Noise|Seashore|Bird Tweet|Telephone Ring|Helicopter|Applause|Gunshot""".replace('\n', '').split('|')
assert len(GM) == 128 and all(len(n) <= 20 for n in GM)

def chunk(cid, data):
    return cid + struct.pack('<I', len(data)) + data + (b'\0' if len(data) % 2 else b'')

def lst(ltype, *chunks):
    return chunk(b'LIST', ltype + b''.join(chunks))

def zstr(s):  # INFO strings: zero-terminated, even length
    b = s.encode('ascii') + b'\0'
    return b + (b'\0' if len(b) % 2 else b'')

name20 = lambda s: s.encode('ascii').ljust(20, b'\0')

# sample: 8 cycles of a 64-point sine at 22050 Hz (about 344.5 Hz), followed by the 46 zero points SF2 asks for
rate, period, cycles = 22050, 64, 8
points = [int(12000 * math.sin(2 * math.pi * i / period)) for i in range(period * cycles)]
smpl = struct.pack('<%dh' % (len(points) + 46), *(points + [0] * 46))
pitch = 69 + 12 * math.log2(rate / period / 440.0)
key, cents = round(pitch), round((pitch - round(pitch)) * 100)

presets = [(n, p, 0) for p, n in enumerate(GM)] + [('Standard', 0, 128)]
phdr = b''.join(struct.pack('<20sHHHIII', name20(n), p, b, i, 0, 0, 0) for i, (n, p, b) in enumerate(presets))
phdr += struct.pack('<20sHHHIII', name20('EOP'), 0, 0, len(presets), 0, 0, 0)
pbag = b''.join(struct.pack('<HH', i, 0) for i in range(len(presets) + 1))
pgen = struct.pack('<HH', 41, 0) * len(presets) + struct.pack('<HH', 0, 0)   # 41 instrument -> instrument 0
inst = struct.pack('<20sH', name20('Sine'), 0) + struct.pack('<20sH', name20('EOI'), 1)
ibag = struct.pack('<HH', 0, 0) + struct.pack('<HH', 2, 0)
igen = struct.pack('<HH', 54, 1) + struct.pack('<HH', 53, 0) + struct.pack('<HH', 0, 0)  # 54 sampleModes loop, 53 sampleID 0
shdr = struct.pack('<20sIIIIIBbHH', name20('Sine'), 0, len(points), period, period * (cycles - 1), rate, key, cents, 0, 1)
shdr += struct.pack('<20sIIIIIBbHH', name20('EOS'), 0, 0, 0, 0, 0, 0, 0, 0, 0)
mod0 = bytes(10)

body = b'sfbk' + lst(b'INFO', chunk(b'ifil', struct.pack('<HH', 2, 1)), chunk(b'isng', zstr('EMU8000')),
                     chunk(b'INAM', zstr('MIDI Controller Default'))) \
    + lst(b'sdta', chunk(b'smpl', smpl)) \
    + lst(b'pdta', chunk(b'phdr', phdr), chunk(b'pbag', pbag), chunk(b'pmod', mod0), chunk(b'pgen', pgen),
          chunk(b'inst', inst), chunk(b'ibag', ibag), chunk(b'imod', mod0), chunk(b'igen', igen), chunk(b'shdr', shdr))
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src/main/res/raw/default_soundfont.sf2')
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, 'wb').write(chunk(b'RIFF', body))
