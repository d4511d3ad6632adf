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
import androidx.recyclerview.widget.DividerItemDecoration;

import com.chad.library.adapter.base.listener.OnItemClickListener;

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
            protected void convert(GeneralCheckViewHolder holder, String item) {
                ListDialog.this.convert(holder, item);
            }
        };
        return adapter;
    }

    public MenuAdapter<String, GeneralCheckViewHolder> getAdapter() {
        return adapter;
    }

    public void loadPadding() {
        itemPadding = activity.getResources().getDimensionPixelOffset(R.dimen.small_padding);
    }

    public void setItems(List<String> items) {
        setSelectedValue(items, null);
    }

    public void setSelectedIndex(List<String> items, int index) {
        // -1 (no entry) checks nothing; any other index outside the list throws from List.get.
        setSelectedValue(items, index == -1 ? null : items.get(index));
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

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Needs an adapter, so call it only after items have been set.
        adapter.setOnItemClickListener(listener);
    }

    public void setChoiceMode(int choiceMode) {
        // Before any items are set there is no adapter yet; the stored mode is used when one is
        // built.
        if (adapter != null) {
            adapter.setChoiceMode(choiceMode);
        }
        this.choiceMode = choiceMode;
    }

    // The names other screens call these members by.

    public void convert(GeneralCheckViewHolder holder, String item) {
        bindItem(holder, item);
    }

    public void setItems(List<String> items, int checkedIndex) {
        setSelectedIndex(items, checkedIndex);
    }

    public void setChoices(List<String> items, int checkedIndex) {
        setSelectedIndex(items, checkedIndex);
    }

    public void setSingleChoice(List<String> items, int checkedIndex) {
        setSelectedIndex(items, checkedIndex);
    }

    public void setSingleChoiceItems(List<String> items, int checkedIndex) {
        setSelectedIndex(items, checkedIndex);
    }

    public void setSingleChoiceItems(List<String> items, String value) {
        setSelectedValue(items, value);
    }

    public void setCheckedItems(List<String> items, List<String> checked) {
        setItemsChecked(items, checked);
    }

    public void setOnChoiceClickListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void setSelectMode(int choiceMode) {
        setChoiceMode(choiceMode);
    }

    public void setMaxSelection(int max) {
        setChoiceMode(max);
    }

    public MenuAdapter<String, GeneralCheckViewHolder> getListAdapter() {
        return adapter;
    }

    public MenuAdapter<String, GeneralCheckViewHolder> getChoiceAdapter() {
        return adapter;
    }

    /** Spaces the rows out: a divider between them. */
    public void setupList() {
        getRecyclerView().addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
    }
}
