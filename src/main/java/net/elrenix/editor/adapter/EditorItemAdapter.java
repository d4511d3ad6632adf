/*
 * Binds EditorItemBean rows to one of seven layouts chosen by item type, and fills only the views
 * that layout contains. The hasIcon, hasDescription and hasSwitch checks, together with the value
 * checks in convert, must agree with the layouts registered in the constructor.
 */
package net.elrenix.editor.adapter;

import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;

import java.util.List;

import net.elrenix.R;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;

public class EditorItemAdapter extends BaseMultiItemQuickAdapter<EditorItemBean, MyBaseViewHolder> {

    public EditorItemAdapter(List<EditorItemBean> data) {
        super(data);
        // Each type's layout decides which of the name, value, icon, switch and description views
        // exist; convert touches only those views.
        addItemType(4, R.layout.list_item_text_value);
        addItemType(3, R.layout.list_item_hic_icon_value);
        addItemType(7, R.layout.list_item_hic_boolean_description);
        addItemType(1, R.layout.list_item_hic_text_value);
        addItemType(5, R.layout.list_item_hic_boolean_value);
        addItemType(6, R.layout.list_item_vertical_text_vale);
        addItemType(8, R.layout.list_item_hic_value_description);
    }

    private boolean hasIcon(int itemType) {
        return itemType == 1 || itemType == 3
                || itemType == 5
                || itemType == 7
                || itemType == 8;
    }

    private boolean hasDescription(int itemType) {
        return itemType == 7
                || itemType == 8;
    }

    private boolean hasSwitch(int itemType) {
        return itemType == 5 || itemType == 7;
    }

    @Override
    protected void convert(MyBaseViewHolder helper, EditorItemBean item) {
        helper.setText(R.id.name, item.getText());
        // Uses the holder's view type, so binding always matches the layout that was inflated.
        int itemViewType = helper.getItemViewType();
        if (hasSwitch(itemViewType)) {
            CompoundButton mSwitch = helper.findView(R.id.list_switch);
            mSwitch.setChecked(item.isChecked());
        }

        // These are the text-value types. Type 3 shows an image value instead, and types 5 and 7
        // show a switch.
        if (itemViewType == 8
                || itemViewType == 4
                || itemViewType == 1
                || itemViewType == 6)
            helper.setText(R.id.value, item.getTag());

        // For type 3, getIconValue is used as an image resource id in icon_value.
        if (itemViewType == 3)
            helper.setImageResource(R.id.icon_value, item.getIconValue());

        if (hasDescription(itemViewType)) {
            helper.setText(R.id.description, item.getDescription());
        }

        // Example: a type 7 item gets its name, switch state, description and icon, while a type 4
        // item gets only its name and value text.
        if (hasIcon(itemViewType)) {
            helper.setImageResource(R.id.icon, item.getIcon());
        }
    }
}
