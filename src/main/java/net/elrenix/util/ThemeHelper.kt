/*
 * Keeps the night-mode choice in the default shared preferences under one key and applies it
 * through AppCompatDelegate. isNightMode defaults to false, so an app with no stored choice reads
 * as day.
 */
package net.elrenix.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.androlua.LuaApplication

/** The stored day/night choice of the app. */
object ThemeHelper {
    private const val KEY_NIGHT_MODE = "night_mode"

    @JvmStatic
    fun isNightMode(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NIGHT_MODE, false)

    /** Stores the choice and applies it to every activity. */
    @JvmStatic
    fun setNightMode(nightMode: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(LuaApplication.getInstance()).edit()
            .putBoolean(KEY_NIGHT_MODE, nightMode).apply()
        // MODE_NIGHT_NO forces day instead of following the system setting.
        AppCompatDelegate.setDefaultNightMode(
            if (nightMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }
}
