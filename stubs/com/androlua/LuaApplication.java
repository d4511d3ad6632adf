/*
 * Stand-in for the AndroLua runtime's Application base class (com.androlua.LuaApplication), which
 * no registry serves. It keeps what the app calls: the instance, the shared data (kept in
 * SharedPreferences so that it survives a restart) and the Lua directories.
 */
package com.androlua;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

public class LuaApplication extends Application {

    private static LuaApplication instance;

    private SharedPreferences sharedData;

    public static LuaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedData = getSharedPreferences("lua_shared_data", MODE_PRIVATE);
        new File(getMdDir()).mkdirs();
    }

    /** The folder that holds the Lua libraries the runtime loads. */
    public String getMdDir() {
        return new File(getFilesDir(), "lua").getAbsolutePath();
    }

    public Map<String, ?> getSharedData() {
        return sharedData.getAll();
    }

    public Object getSharedData(String key) {
        return sharedData.getAll().get(key);
    }

    public Object getSharedData(String key, Object def) {
        Object value = sharedData.getAll().get(key);
        return value != null ? value : def;
    }

    /** Keeps a string, number or boolean; null removes the key. */
    public boolean setSharedData(String key, Object value) {
        SharedPreferences.Editor editor = sharedData.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            editor.putString(key, value.toString());
        }
        return editor.commit();
    }
}
