/*
 * Stand-in for AndroLua's luajava table (com.luajava.LuaTable), which no registry serves. Lua
 * runs on org.luaj here, so this wraps a luaj table.
 */
package com.luajava;

public class LuaTable {
    private final org.luaj.vm2.LuaTable table;

    public LuaTable(org.luaj.vm2.LuaTable table) {
        this.table = table;
    }

    public org.luaj.vm2.LuaTable getTable() {
        return table;
    }

    /** Removes every entry. */
    public void clear() {
        for (org.luaj.vm2.LuaValue key : table.keys()) table.set(key, org.luaj.vm2.LuaValue.NIL);
    }
}
