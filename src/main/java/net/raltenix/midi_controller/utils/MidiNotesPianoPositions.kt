/*
 * Computes the left edge of every MIDI note from 0 to 127 on a drawn keyboard that spans octaves
 * fromOctave through toOctave across a container of a given width. setValues runs from the
 * constructor and can be called again to recompute. It fills xPositionsPercent with fractions of
 * the width and xPositions with pixels, and it sets the white and black key widths. Each octave
 * holds seven equal white keys, and each black key is half as wide and centered on the boundary
 * between two white keys.
 */
package net.raltenix.midi_controller.utils

class MidiNotesPianoPositions(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
    private val NUMBER_OF_MIDI_NOTES = 128

    private val NUMBER_OF_NOTES = 12

    private val BLACK_NOTES_RATIO = 0.5f

    var whiteNoteWidth = 0
    var blackNoteWidth = 0

    val xPositionsPercent = mutableListOf<Float>()
    val xPositions = mutableListOf<Int>()

    private val whiteNoteWidthSingleOctavePercent = 1f / 7f
    private val blackNoteWidthSingleOctavePercent = whiteNoteWidthSingleOctavePercent * BLACK_NOTES_RATIO

    private var fromOctave = 0
    private var toOctave = 0
    private var octaveCount = 0
    private var containerWidth = 0

    init {
        setValues(vFromOctave, vToOctave, vContainerWidth)
    }

    fun setValues(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
        this.fromOctave = vFromOctave
        this.toOctave = vToOctave
        this.containerWidth = vContainerWidth

        // Both ends are counted, so octaves 3 to 4 give 2. With a 1400 px container that makes
        // white keys 100 px wide and black keys 50 px wide.
        this.octaveCount = this.toOctave - this.fromOctave + 1

        this.whiteNoteWidth = (this.containerWidth / 7f / this.octaveCount).toInt()
        this.blackNoteWidth = (this.whiteNoteWidth * BLACK_NOTES_RATIO).toInt()

        xPositionsPercent.clear()
        xPositions.clear()
        // All 128 notes are filled, even those outside the range. Notes below fromOctave get
        // negative fractions, and notes above toOctave get fractions of 1 or more.
        for (i in 0 until NUMBER_OF_MIDI_NOTES) {
            var noteInOctave = (i % NUMBER_OF_NOTES)

            val isWhiteNote = noteInOctave == 0 || noteInOctave == 2 || noteInOctave == 4
                    || noteInOctave == 5 || noteInOctave == 7 || noteInOctave == 9 || noteInOctave == 11

            var distance = 0f

            if (isWhiteNote) {
                if (noteInOctave == 2) {
                    distance += whiteNoteWidthSingleOctavePercent
                }

                if (noteInOctave == 4) {
                    distance += 2 * whiteNoteWidthSingleOctavePercent
                }

                if (noteInOctave == 5) {
                    distance += 3 * whiteNoteWidthSingleOctavePercent
                }

                if (noteInOctave == 7) {
                    distance += 4 * whiteNoteWidthSingleOctavePercent
                }

                if (noteInOctave == 9) {
                    distance += 5 * whiteNoteWidthSingleOctavePercent
                }

                if (noteInOctave == 11) {
                    distance += 6 * whiteNoteWidthSingleOctavePercent
                }
            }

            // A black key's left edge is the white-key boundary minus half the black key's width,
            // so the first one sits at 1/7 - 1/28 = 3/28 of an octave.
            if (noteInOctave == 1) {
                distance += whiteNoteWidthSingleOctavePercent - blackNoteWidthSingleOctavePercent / 2
            }

            if (noteInOctave == 3) {
                distance += 2 * whiteNoteWidthSingleOctavePercent -
                        blackNoteWidthSingleOctavePercent / 2
            }

            if (noteInOctave == 6) {
                distance += 4 * whiteNoteWidthSingleOctavePercent -
                        blackNoteWidthSingleOctavePercent / 2
            }

            if (noteInOctave == 8) {
                distance += 5 * whiteNoteWidthSingleOctavePercent -
                        blackNoteWidthSingleOctavePercent / 2
            }

            if (noteInOctave == 10) {
                distance += 6 * whiteNoteWidthSingleOctavePercent -
                        blackNoteWidthSingleOctavePercent / 2
            }

            // Takes the note's octave index minus fromOctave, adds the in-octave offset and
            // divides by octaveCount. Note 49 with octaves 3 to 4 gives (4 - 3 + 3/28) / 2 ≈
            // 0.554, which is about 775 px at 1400 px.
            val leftPercentPosition = ((i - (i % NUMBER_OF_NOTES)) / NUMBER_OF_NOTES - fromOctave +
                    distance) / octaveCount

            xPositionsPercent.add(leftPercentPosition)
            xPositions.add((containerWidth * leftPercentPosition).toInt())
        }
    }
}
