/*
 * Shows a list of strings in a dialog as radio or check rows, with chosen items marked as checked.
 * Each setItems-style call builds a fresh adapter from the current choice mode and hands it to the
 * dialog's recycler view. The choice mode should therefore be set first, because setChoiceMode
 * called later updates the adapter's mode but not its row layout.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.widget.AbsListView;

import androidx.annotation.NonNull;

import com.chad.library.a.a.f.d;

import java.util.List;

import net.elrenix.R;
import net.elrenix.data.DataUtil;
import net.elrenix.ui.adapter.MenuAdapter;
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;

public class ListDialog extends CustomDialog {

    private int choiceMode = AbsListView.CHOICE_MODE_SINGLE;
    private MenuAdapter<String, GeneralCheckViewHolder> adapter;

    protected int itemPadding = 0;

    public ListDialog(@NonNull Activity activity) {
        super(activity);
        loadPadding();
    }

    private void setupAdapter(List<String> items, List<String> checked) {
        adapter = createAdapter(getItemLayout(), items);
        if (checked != null) {
            adapter.setCheckedItems(checked);
        }
        adapter.setChoiceMode(choiceMode);
        adapter.applyCheckedItems();
    }

    // Radio items for single choice; check items for -1 or any mode above 1.
    private int getItemLayout() {
        return choiceMode == -1 || choiceMode > 1 ?
                R.layout.list_item_text_check : R.layout.list_item_text_radio;
    }

    public void bindItem(GeneralCheckViewHolder holder, String item) {
        holder.setText(R.id.name, item);
        holder.setVerticalPadding(itemPadding);
    }

    /**
     * Also stores the adapter in the field, so getAdapter returns it even when this is called
     * directly.
     */
    public MenuAdapter<String, GeneralCheckViewHolder> createAdapter(int layout, List<String> items) {
        adapter = new MenuAdapter<String, GeneralCheckViewHolder>(layout, items) {
            @Override
            protected void m(GeneralCheckViewHolder holder, String item) {
                bindItem(holder, item);
            }
        };
        return adapter;
    }

    public MenuAdapter getAdapter() {
        return adapter;
    }

    public void loadPadding() {
        itemPadding = activity.getResources().getDimensionPixelOffset(R.dimen.small_padding);
    }

    public void setItems(List<String> items) {
        setSelectedValue(items, null);
    }

    public void setSelectedIndex(List<String> items, int index) {
        // An index outside the list throws from List.get.
        setSelectedValue(items, items.get(index));
    }

    public void setSelectedValue(List<String> items, String value) {
        // A value not found in the list leaves nothing checked; setItems shows a plain list this
        // way by passing null. Otherwise only that one value is checked.
        setItemsChecked(items, items.indexOf(value) == -1 ? null : DataUtil.toList(value));
    }

    public void setItemsChecked(List<String> items, List<String> checked) {
        setupAdapter(items, checked);
        setRecyclerAdapter(adapter);
    }

    public void setItemDragHelper(d itemDragHelper) {
        // Needs an adapter, so call it only after items have been set.
        adapter.V(itemDragHelper);
    }

    public void setChoiceMode(int choiceMode) {
        // Before any items are set there is no adapter yet; the stored mode is used when one is
        // built.
        if (adapter != null) {
            adapter.setChoiceMode(choiceMode);
        }
        this.choiceMode = choiceMode;
    }
}
