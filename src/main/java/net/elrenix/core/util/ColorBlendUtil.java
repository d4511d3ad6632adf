package net.elrenix.core.util;

import androidx.annotation.ColorInt;

public class ColorBlendUtil {
    /** The colour with its alpha set to alpha (0..1) times 255. */
    @ColorInt
    public static int adjustAlpha(@ColorInt int color, float alpha) {
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
