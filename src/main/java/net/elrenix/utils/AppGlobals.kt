package net.elrenix.utils

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.androlua.LuaApplication

/** App-wide preferences, as typed entries that are read and written one at a time. */
object AppGlobals {
    class Pref<T>(private val read: () -> T, private val write: (T) -> Unit) {
        fun get(): T = read()
        fun set(value: T) = write(value)
    }

    class Prefs(private val prefs: SharedPreferences) {
        fun boolean(key: String, default: Boolean) =
            Pref({ prefs.getBoolean(key, default) }, { prefs.edit().putBoolean(key, it).apply() })
    }

    @JvmStatic
    fun rxPrefs() = Prefs(PreferenceManager.getDefaultSharedPreferences(LuaApplication.getInstance()))
}
