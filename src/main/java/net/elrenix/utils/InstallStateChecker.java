/*
 * Classifies a launch as a first install, an update or a normal start by comparing the running
 * version code with the one kept in private preferences.
 */
package net.elrenix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class InstallStateChecker {
    public enum InstallState { FIRST_INSTALL, UPDATED, NORMAL }

    private static final String KEY = "installed_version_code";

    /** Compares the stored version code with the running one, then stores the running one. */
    public static InstallState check(Context context) {
        long current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            current = 0;
        }
        SharedPreferences prefs = context.getSharedPreferences("install_state", Context.MODE_PRIVATE);
        // -1 means nothing was stored. For example, stored 3 with current 4 gives UPDATED, and the
        // next call then gives NORMAL. A lower code also counts as UPDATED.
        long stored = prefs.getLong(KEY, -1);
        prefs.edit().putLong(KEY, current).apply();
        if (stored == -1) return InstallState.FIRST_INSTALL;
        return stored == current ? InstallState.NORMAL : InstallState.UPDATED;
    }
}
