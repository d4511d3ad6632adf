/*
 * Stand-in for the AndroLua runtime's class loader holder (com.androlua.LuaDexLoader), which no
 * registry serves. On this host, Lua code sees the app's own classes, so it hands out the app's
 * class loader.
 */
package com.androlua;

import android.content.Context;

public class LuaDexLoader {
    private final Context context;

    public LuaDexLoader(Context context) {
        this.context = context;
    }

    public ClassLoader getClassLoader() {
        return context.getClassLoader();
    }
}
