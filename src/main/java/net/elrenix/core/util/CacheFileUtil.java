package net.elrenix.core.util;

import android.content.Context;

import java.io.File;

/**
 * Temporary files live in one cache folder, which the app clears at each launch; named folders
 * (e.g. "project") live in the app's external files.
 */
public class CacheFileUtil {
    private static int counter;

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "temp");
    }

    /** A fresh folder in the cache folder. */
    public static File createTempDir(Context context, String name) {
        File dir = new File(getCacheDir(context), name);
        dir.mkdirs();
        return dir;
    }

    public static File getDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        dir.mkdirs();
        return dir;
    }

    /** A new unused path in the cache folder; the file itself is not made. */
    public static synchronized File createTempFile(Context context) {
        File dir = getCacheDir(context);
        dir.mkdirs();
        File file;
        do {
            file = new File(dir, System.currentTimeMillis() + "_" + (counter++));
        } while (file.exists());
        return file;
    }

    public static File getTempFile(Context context) {
        return createTempFile(context);
    }

    public static File getCacheFile(Context context) {
        return createTempFile(context);
    }

    public static File createCacheFile(Context context) {
        return createTempFile(context);
    }

    public static File getTempZipFile(Context context) {
        return new File(createTempFile(context).getPath() + ".zip");
    }
}
