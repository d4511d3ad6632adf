package net.elrenix.filepreview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the caret position of each file the code editor opened, across restarts.
 */
public class CursorPositionCache {
    private final SharedPreferences preferences;

    public CursorPositionCache(Context context) {
        preferences = context.getSharedPreferences("cursor_position", Context.MODE_PRIVATE);
    }

    public void put(String path, int position) {
        preferences.edit().putInt(path, position).apply();
    }

    /** -1 when the file has no position yet. */
    public int get(String path) {
        return preferences.getInt(path, -1);
    }
}
