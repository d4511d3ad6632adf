package net.elrenix.util;

public final class TextUtils {
    private TextUtils() {
    }

    /** Keeps only the ASCII letters of the text, e.g. "Demo 2!" gives "Demo". */
    public static String matchEnglish(String text) {
        return text.replaceAll("[^A-Za-z]", "");
    }
}
