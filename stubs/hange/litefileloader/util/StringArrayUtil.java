/*
 * Stand-in for LiteFileLoader (hange.litefileloader): string array helpers.
 */
package hange.litefileloader.util;

public class StringArrayUtil {
    public static boolean contains(String[] array, String value) {
        for (String s : array) {
            if (s.equals(value)) return true;
        }
        return false;
    }
}
