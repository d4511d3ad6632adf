/*
 * Binds UITemplate rows for the selector grid using list_item_ui_template. The constructor puts
 * the adapter in check mode with choice mode 1. convert binds the check state before it sets the
 * preview image and the title.
 */
package net.elrenix.editor.ui.activity.uiselector;

import java.util.List;

import net.elrenix.R;
import net.elrenix.ui.adapter.MenuAdapter;
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;

class UITemplateAdapter extends MenuAdapter<UITemplate, GeneralCheckViewHolder> {
    public UITemplateAdapter(List<UITemplate> data) {
        super(R.layout.list_item_ui_template, data);
        enterCheckMode();
        setChoiceMode(1);
    }

    @Override
    protected void convert(GeneralCheckViewHolder holder, UITemplate template) {
        super.bindCheckState(holder, template);
        holder.setImageResource(R.id.preview_image, template.getPreViewImageResources());
        holder.setText(R.id.title, template.getName());
    }
}
