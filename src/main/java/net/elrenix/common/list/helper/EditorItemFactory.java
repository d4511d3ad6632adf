package net.elrenix.common.list.helper;

import net.elrenix.editor.bean.EditorItemBean;

/**
 * Builds the settings rows of EditorItemAdapter.
 */
public class EditorItemFactory {

    /** A row of the given type showing a title, an icon and value as its text. */
    public static EditorItemBean create(int type, int text, int icon, String value) {
        EditorItemBean item = new EditorItemBean(type);
        item.setTextResId(text);
        item.setIcon(icon);
        item.setTag(value);
        return item;
    }

    /** A switch row (type 5 or 7). */
    public static EditorItemBean createSwitchItem(int type, int text, int icon, boolean checked) {
        EditorItemBean item = new EditorItemBean(type);
        item.setTextResId(text);
        item.setIcon(icon);
        item.setChecked(checked);
        return item;
    }

    public static boolean isSwitchItem(EditorItemBean item) {
        return item.getItemType() == 5 || item.getItemType() == 7;
    }
}
