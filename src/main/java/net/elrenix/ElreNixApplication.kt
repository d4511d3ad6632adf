/*
 * Sets the app-wide night mode at startup from ThemeHelper.isNightMode, forcing dark or light
 * instead of following the system, before any activity starts.
 */
package net.elrenix

import androidx.appcompat.app.AppCompatDelegate
import com.androlua.LuaApplication
import net.elrenix.util.ThemeHelper

class ElreNixApplication : LuaApplication() {
    override fun onCreate() {
        super.onCreate()
        if (ThemeHelper.isNightMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
