package net.elrenix.helper;

import java.util.regex.Pattern;

public final class ColorUtil {
    private static final Pattern HEX_COLOR = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    private ColorUtil() {
    }

    /** The colour as "#AARRGGBB", which Color.parseColor reads back. */
    public static String toHexString(int color) {
        return String.format("#%08X", color);
    }

    /** True for "#RRGGBB" and "#AARRGGBB". */
    public static boolean isValidColor(String text) {
        return HEX_COLOR.matcher(text).matches();
    }
}
