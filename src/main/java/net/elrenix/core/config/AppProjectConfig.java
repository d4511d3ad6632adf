package net.elrenix.core.config;

import android.content.Context;

import java.io.File;

public class AppProjectConfig {
    /** The folder of the modules installed in the IDE, one folder each. */
    public static File getIDEModuleDir(Context context) {
        return context.getExternalFilesDir("modules");
    }
}
