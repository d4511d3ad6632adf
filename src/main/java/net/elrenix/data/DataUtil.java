package net.elrenix.data;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small helpers on strings, arrays and lists. */
public class DataUtil {

    /** The value, or the default when it is null. */
    public static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String getMessageOrDefault(String message, String defaultValue) {
        return orDefault(message, defaultValue);
    }

    /** A new list that can grow, holding the items. */
    @SafeVarargs
    public static <T> ArrayList<T> toList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return toList(items);
    }

    /** toList for callers that pass a whole array (Kotlin). */
    public static <T> List<T> toItems(T[] items) {
        return toList(items);
    }

    /** The checked-items list of a single-choice adapter: just this item. */
    public static <T> List<T> keyOf(T item) {
        return toList(item);
    }

    public static <T> List<T> toCustomChoice(T item) {
        return toList(item);
    }

    public static boolean contains(String key, String[] keys) {
        return indexOf(key, keys) != -1;
    }

    /** The index of the value in the array, or -1. */
    public static int indexOf(String value, String[] array) {
        return Arrays.asList(array).indexOf(value);
    }

    /** The key a theme row was read under: its label, which parseSection set from the JSON key. */
    public static String resolveKey(String jsonKeyName, String label) {
        return label != null ? label : jsonKeyName;
    }

    /** The paths, one a line. */
    public static String joinPaths(List<File> files) {
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            if (text.length() > 0) text.append('\n');
            text.append(file.getAbsolutePath());
        }
        return text.toString();
    }

    /** The name under which the local history of a file is kept. */
    public static String getHistoryName(String path) {
        return stringToMD5(path);
    }

    /** 32 lower-case hex digits. */
    public static String stringToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
