/*
 * Stand-in for LiteFileLoader (hange.litefileloader): file name helpers.
 */
package hange.litefileloader.util;

public class FileNameUtil {
    /** The text after the last dot, or "" when there is none. */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
