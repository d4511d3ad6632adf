package net.elrenix.common.env;

import android.content.Context;

import java.io.File;

import net.elrenix.core.config.AppFusionConfig;

public class CodeCacheConfig {
    /** The project that holds the built-in pages (luadoc, javaapi, logcat). */
    public static File getWorkDir(Context context) {
        return AppFusionConfig.getFusionProjectsDir(context);
    }
}
