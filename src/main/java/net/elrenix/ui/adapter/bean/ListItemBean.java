/*
 * Holds one row's title, icon and checked flag, plus an item type fixed at construction that
 * getItemType reports for lists mixing row kinds.
 */
package net.elrenix.ui.adapter.bean;

import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import com.chad.library.adapter.base.entity.MultiItemEntity;

@Keep
public class ListItemBean implements MultiItemEntity {
    /**
     * The two type values this class defines; the constructor accepts any int.
     */
    final public static int TEXT = 1;
    final public static int SWITCH = 2;
    private int itemType;

    /**
     * Public, so it can be read directly as well as set through setChecked.
     */
    public boolean isChecked;
    String title;
    Drawable icon;

    public ListItemBean(int type) {
        itemType = type;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
