/*
 * Holds the editor's Lua word lists. LuaEditor's highlight asks isKeyword and then isName for each
 * identifier, to choose between keyword and name colours. getInstance creates one shared instance
 * on first use.
 */
package net.elrenix.ui.view.luaeditor.myopicmobile.textwarrior.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The Lua language of the code editor: its keywords and the global names it colours.
 */
public class EditorLanguages {

    private static EditorLanguages instance;

    /**
     * The Lua reserved words. These are coloured with LuaEditor's keyword colour.
     */
    private final Set<String> keywords = new HashSet<>(Arrays.asList(
            "and", "break", "do", "else", "elseif", "end", "false", "for", "function", "goto", "if",
            "in", "local", "nil", "not", "or", "repeat", "return", "then", "true", "until", "while"));

    /**
     * Global names and modules that get the name colour, provided they are not keywords.
     */
    private final Set<String> names = new HashSet<>(Arrays.asList(
            "activity", "assert", "error", "getmetatable", "import", "io", "ipairs", "load",
            "loadstring", "math", "next", "os", "pairs", "pcall", "print", "require", "select",
            "setmetatable", "string", "table", "this", "tonumber", "tostring", "type"));

    public static EditorLanguages getInstance() {
        if (instance == null) {
            instance = new EditorLanguages();
        }
        return instance;
    }

    public boolean isKeyword(String word) {
        return keywords.contains(word);
    }

    public boolean isName(String word) {
        return names.contains(word);
    }
}
