package net.elrenix.config.item.util;

import net.elrenix.editor.bean.EditorItemBean;

/**
 * Builds the settings rows of the editors' lists.
 */
public class ConfigItemUtils {

    /** A row of the given type with its title, icon and value text. */
    public static EditorItemBean buildConfigItem(int itemType, int titleRes, int iconRes, String value) {
        EditorItemBean item = new EditorItemBean(itemType);
        item.setTextResId(titleRes);
        item.setIcon(iconRes);
        item.setTag(value);
        return item;
    }
}
