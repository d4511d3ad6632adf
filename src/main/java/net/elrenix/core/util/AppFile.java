package net.elrenix.core.util;

import android.content.Context;

import java.io.File;

public class AppFile {
    /** A new unused path in the cache folder. */
    public static File getNewFile(Context context) {
        return CacheFileUtil.createTempFile(context);
    }

    public static File getTimeTemporaryFile(Context context) {
        return CacheFileUtil.createTempFile(context);
    }

    /** A named folder in the app's external files, made when missing. */
    public static File getFileDir(Context context, String name) {
        return CacheFileUtil.getDir(context, name);
    }
}
