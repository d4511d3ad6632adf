package net.elrenix.core.config;

import android.content.Context;

import com.androlua.LuaApplication;

import java.io.File;

/**
 * Where the IDE keeps its own files: the built-in pages, the core APK and the code history.
 */
public class AppFusionConfig {
    /** Version of the fusionproject assets; a lower stored version copies them again. */
    public static final int FUSION_PROJECTS_VERSION = 6;

    public static boolean needsProjectsUpdate() {
        LuaApplication app = LuaApplication.getInstance();
        int stored = ((Number) app.getSharedData("FUSION_PROJECTS_VERSION_KEY", -1)).intValue();
        return stored < FUSION_PROJECTS_VERSION || !getFusionProjectsDir(app).exists();
    }

    public static File getFusionProjectsDir(Context context) {
        return new File(context.getFilesDir(), "fusionproject");
    }

    public static File getCoreApkFile(Context context) {
        return new File(context.getFilesDir(), "core/app.apk");
    }

    public static File getCodeCacheDir(Context context) {
        File dir = new File(context.getFilesDir(), "code_cache");
        dir.mkdirs();
        return dir;
    }
}
