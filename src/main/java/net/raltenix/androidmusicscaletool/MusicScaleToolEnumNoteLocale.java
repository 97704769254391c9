package net.raltenix.androidmusicscaletool;

/** Language of the note names (C D E... or Do Ré Mi...). */
public enum MusicScaleToolEnumNoteLocale {
    ENGLISH,
    FRENCH
}
