/*
 * Label/value pair for a multi-type list; the item type is fixed at construction and returned by
 * getItemType, while label and value stay null until their setters run.
 */
package net.elrenix.editor.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SimpleItemBean implements MultiItemEntity {

    private int itemType;
    private String label;
    private String value;

    public SimpleItemBean(int itemType) {
        this.itemType = itemType;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
