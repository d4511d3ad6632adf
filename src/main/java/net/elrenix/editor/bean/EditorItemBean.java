/*
 * Holds one row of a multi-type list for the adapter library's MultiItemEntity contract. The item
 * type is fixed in the constructor, and getItemType returns it so the adapter can pick a row
 * layout. Every other field is optional display data set afterwards: strings stay null and ints
 * stay 0 until set. The string text can come from setText or setTextResId, and whichever runs last
 * wins.
 */
package net.elrenix.editor.bean;

import com.androlua.LuaApplication;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class EditorItemBean implements MultiItemEntity {
    private String description;
    private String subtitle;
    private int icon;
    private int iconValue;
    private String text;
    private int textResId;
    private String tag;
    private int itemType;
    /**
     * Selection flag changed only through setChecked; it is independent of the item type.
     */
    private boolean checked;

    public EditorItemBean(int itemType) {
        this.itemType = itemType;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIcon() {
        return icon;
    }

    public int getIconValue() {
        return iconValue;
    }

    public String getText() {
        return text;
    }

    public int getTextResId() {
        return textResId;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int getItemType() {
        return itemType;
    }


    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconValue(int iconValue) {
        this.iconValue = iconValue;
    }

    /**
     * Resolves the string at once through the LuaApplication singleton and overwrites text, so
     * that instance must exist; an unknown id makes Resources.getString throw NotFoundException.
     */
    public void setTextResId(int textResId) {
        this.textResId = textResId;
        text = LuaApplication.getInstance().getResources().getString(textResId);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
