package net.raltenix.midi_controller.utils;

import android.graphics.Color;

public class MyColorUtils {
    /**
     * Set a color instance alpha
     *
     * @param color original color
     * @param percentageAlpha alpha percentage (0.2f 20%)
     * @return returns new color instance with given alpha
     */
    static public int setAlpha(final int color, final float percentageAlpha)
    {
        // Scales the existing alpha rather than replacing it: alpha 255 with 0.2f gives 51.
        final int a = (int) (Color.alpha(color) * percentageAlpha);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }
    /**
     * darkens color by multiplying each channel with the given factor
     * @param rgb original color
     * @param percent factor applied to red, green and blue
     * @return darkened color, alpha unchanged
     */
    static public int darken(int rgb, float percent) {
        int r = Color.red(rgb),  g = Color.green(rgb), b = Color.blue(rgb);
        r = (int) (r * percent);
        g = (int) (g * percent);
        b = (int) (b * percent);
        // A factor above 1 brightens instead; each channel is capped at 255.
        return Color.argb(Color.alpha(rgb), Math.min(r, 0xFF), Math.min(g, 0xFF), Math.min(b, 0xFF));
    }

    /**
     * lighten color by dividing each channel by (1 - percent)
     * @param rgb original color
     * @param percent amount of lightening
     * @return lightened color, alpha unchanged
     */
    static public int lighten(int rgb, float percent) {
        int r = Color.red(rgb),  g = Color.green(rgb), b = Color.blue(rgb);
        // A percent of 0.5 doubles each channel: 100 becomes 200, and 200 becomes 400, which is
        // capped to 255 below.
        r = (int) (1f * r / (1f - percent));
        g = (int) (1f * g / (1f - percent));
        b = (int) (1f * b / (1f - percent));
        return Color.argb(Color.alpha(rgb), Math.min(r, 0xFF), Math.min(g, 0xFF), Math.min(b, 0xFF));
    }
}
