package net.elrenix.filepreview;

/**
 * Fixed settings of the project editor: the symbol bar of the code editor, the theme file suffix
 * and the largest picture a page may take.
 */
public class EditorConfig {

    /** Theme files are named name + this suffix. */
    public static final String FILE_SUFFIX = ".json";
    public static final String THEME_EXTENSION = FILE_SUFFIX;

    private static final String[] SYMBOLS = {"(", ")", "[", "]", "{", "}", "\"", "=", ":", ".", ",",
            ";", "_", "+", "-", "*", "/", "\\", "%", "#", "^", "$", "?", "&", "|", "<", ">", "~", "'"};

    public static String[] getSymbols() {
        return SYMBOLS.clone();
    }

    /** Bytes: 2 MB. */
    public static long getMaxFileSize() {
        return 2L * 1024 * 1024;
    }
}
