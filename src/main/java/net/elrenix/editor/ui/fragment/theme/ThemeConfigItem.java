/*
 * Holds a numeric theme setting's picker range, label, format and keys.
 */
package net.elrenix.editor.ui.fragment.theme;

public class ThemeConfigItem {
    int titleRes;
    String format;
    int maxValue;
    int minValue;
    String[] keys;

    public String getFormat() {
        return format;
    }
}
