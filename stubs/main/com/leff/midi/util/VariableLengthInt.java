// Replacement written for this app (MIDI controller) for the com.leff.midi library (android-midi-lib); only the members the app calls.
package com.leff.midi.util;

import java.io.IOException;
import java.io.InputStream;

/** A MIDI variable-length quantity: 7 bits per byte, high bit set on every byte but the last (at most 4 bytes). */
public class VariableLengthInt {
    private int value;

    public VariableLengthInt(InputStream in) throws IOException {
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                break;
            }
        }
    }

    public int getValue() {
        return value;
    }
}
