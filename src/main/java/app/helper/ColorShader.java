package app.helper;

import android.graphics.Color;

public final class ColorShader {

    private ColorShader() {
    }

    /** The colour darkened by the given share (0.2 takes a fifth off each channel). */
    public static int shade(int color, double share) {
        double keep = 1 - share;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
