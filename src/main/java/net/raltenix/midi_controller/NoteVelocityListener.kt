/*
 * Turns a seek bar's position into a MIDI velocity for one note of a pad entry, writing each
 * change straight into the entry.
 */
package net.raltenix.midi_controller

import android.widget.SeekBar

import net.raltenix.midi_project.MidiProjectMapPadsPad

internal class NoteVelocityListener(private val entry: MidiProjectMapPadsPad?,
                                       private val noteIndex: Int ) : SeekBar.OnSeekBarChangeListener {
    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Scales percent to the 0..127 velocity range with integer division: 100 gives 127, 50
        // gives 6350 / 100 = 63.
        entry?.setNoteVelocity(noteIndex, 127 * progress / 100)
    }

}
