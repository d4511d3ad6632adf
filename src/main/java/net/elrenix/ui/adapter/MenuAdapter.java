/*
 * Extends BaseQuickAdapter with an optional selection mode over its items. Outside that mode a row
 * click calls the item click listener when there is one. Inside it, a click toggles the item in selectedItems, and
 * onBindViewHolder redraws each row's check view from that list. enterSelectionMode and
 * clearSelection switch the mode, rebind every row and tell the SelectionListener, while
 * selectItem and deselectItem keep the list and the listener in step. maxSelection caps the list,
 * and disabledItems marks rows that ignore clicks and are drawn dimmed.
 */
package net.elrenix.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;

public class MenuAdapter<T, VH extends GeneralCheckViewHolder> extends BaseQuickAdapter<T, VH> {
    /**
     * Items that cannot be toggled; isDisabled treats a null list as no disabled items.
     */
    private List<T> disabledItems;
    private SelectionListener selectionListener;
    /**
     * False until enterSelectionMode; while false, check views are hidden and clicks never touch
     * selectedItems.
     */
    private boolean selectionMode = false;
    private List<T> selectedItems = new ArrayList<>();
    /**
     * -1 means no limit. A value of 1 makes the adapter behave as a single choice list, where
     * selecting also calls the item click listener.
     */
    private int maxSelection = -1;
    /**
     * When true, disabled items are drawn checked in selection mode even though they are not in
     * selectedItems.
     */
    private boolean showDisabledAsChecked = false;

    public MenuAdapter(int layoutResId) {
        super(layoutResId);
    }

    /**
     * Reads the holder's position at click time. With maxSelection 1, clicking the already
     * selected item keeps it selected and only calls the item click listener; with any other limit it unchecks and
     * deselects it. For a new item at the cap, for example maxSelection 3 with A, B and C
     * selected, clicking D removes A, rebinds A's row so its box clears, then checks and adds D,
     * leaving B, C and D.
     */
    private void onItemClick(GeneralCheckViewHolder vh, View view) {
        int i = vh.getAdapterPosition();
        T item = getData().get(i);
        if (selectionMode) {
            if (isDisabled(item)) {
                return;
            }
            if (selectedItems.contains(item)) {
                if (maxSelection == 1) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(this, view, i);
                    }
                    return;
                }
                vh.getCheckable().setChecked(false);
                deselectItem(item);
            } else {
                // At the limit the oldest selection is dropped
                if (maxSelection != -1 && selectedItems.size() == maxSelection) {
                    T deselected = selectedItems.get(0);
                    deselectItem(deselected);
                    // Only the dropped row is rebound; the clicked row's box is set directly below
                    // instead of through a rebind.
                    notifyItemRangeChanged(getData().indexOf(deselected), 1);
                }
                vh.getCheckable().setChecked(true);
                selectItem(item);
                if (maxSelection == 1 && getOnItemClickListener() != null) {
                    getOnItemClickListener().onItemClick(this, view, i);
                }
            }
        } else if (getOnItemClickListener() != null) {
            getOnItemClickListener().onItemClick(this, view, i);
        }
    }

    /**
     * Attaches the handler once, when the holder is created; because the position is read on each
     * click, a recycled holder still reports its current row.
     */
    private VH setClickListener(VH vh) {
        vh.itemView.setOnClickListener((view) -> onItemClick(vh, view));
        return vh;
    }

    public MenuAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    protected void onBindItem(VH vh, T item) {

    }

    /**
     * Does nothing outside selection mode, so the listener hears of the mode change only once.
     * Leaving the mode also empties the selection and rebinds every row so its check view is
     * hidden.
     */
    public void clearSelection() {
        if (isSelectionMode()) {
            selectionMode = false;
            selectedItems.clear();
            notifyDataSetChanged();
            if (selectionListener != null) {
                selectionListener.onSelectionModeChanged(false);
            }
        }
    }

    @NonNull
    @Override
    protected VH createBaseViewHolder(View view) {
        // The holder is always a plain GeneralCheckViewHolder cast to VH.
        return (VH) new GeneralCheckViewHolder(view);
    }

    public List<T> getSelectedItems() {
        // Returns the live list, so a caller editing it changes the selection without rebinding or
        // notifying the listener.
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isDisabled(T item) {
        return disabledItems != null && disabledItems.contains(item);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        super.onBindViewHolder(holder, position);
        bindCheckState(holder, getData().get(position));
    }

    /** Shows the row's check view, checked or not, in selection mode, and hides it otherwise. */
    protected void bindCheckState(VH holder, T item) {
        if (selectionMode) {
            holder.getCheckView().setVisibility(View.VISIBLE);
            boolean checked = selectedItems.contains(item) || (isDisabled(item) && showDisabledAsChecked);
            holder.getCheckable().setChecked(checked);
            if (isDisabled(item)) {
                holder.getCheckView().setAlpha(0.5f);
                holder.getCheckView().setEnabled(false);
            } else {
                holder.getCheckView().setAlpha(1f);
                holder.getCheckView().setEnabled(true);
            }
        } else {
            holder.getCheckable().setChecked(false);
            holder.getCheckView().setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return setClickListener(super.onCreateViewHolder(parent, viewType));
    }

    /**
     * Appends with no duplicate or limit check; onItemClick enforces maxSelection before calling
     * this. The listener receives the index that getData().indexOf reports for the item.
     */
    public void selectItem(T item) {
        selectedItems.add(item);
        if (selectionListener != null) {
            selectionListener.onItemSelected(getData().indexOf(item));
        }
    }

    /**
     * A list longer than a set maxSelection is ignored and the old selection kept. Otherwise the
     * given list itself becomes the selection, and all rows are rebound without notifying the
     * listener.
     */
    public void setSelectedItems(List<T> selected) {
        if (maxSelection != -1 && maxSelection < selected.size()) {
            return;
        }
        selectedItems = selected;
        notifyDataSetChanged();
    }

    public void setMaxSelection(int max) {
        maxSelection = max;
    }

    /**
     * A second call while already in the mode neither rebinds nor notifies.
     */
    public void enterSelectionMode() {
        if (!isSelectionMode()) {
            selectionMode = true;
            notifyDataSetChanged();
            if (selectionListener != null) {
                selectionListener.onSelectionModeChanged(true);
            }
        }
    }

    /**
     * Removes the first equal element. The listener is called even if the item was not selected.
     */
    public void deselectItem(T item) {
        selectedItems.remove(item);
        if (selectionListener != null) {
            selectionListener.onItemDeselected(getData().indexOf(item));
        }
    }

    // Item binding is left to subclasses
    @Override
    protected void convert(VH holder, T item) {
        throw new AbstractMethodError();
    }

    /**
     * Positions come from getData().indexOf, so an item it cannot find arrives as -1.
     */
    public interface SelectionListener {
        void onItemSelected(int position);

        void onItemDeselected(int position);

        void onSelectionModeChanged(boolean on);
    }

    // The names other screens call these members by.

    public boolean isCheckMode() {
        return isSelectionMode();
    }

    public void enterCheckMode() {
        enterSelectionMode();
    }

    public void exitCheckMode() {
        clearSelection();
    }

    public List<T> getCheckedItems() {
        return getSelectedItems();
    }

    public void setCheckedItems(List<T> checked) {
        setSelectedItems(checked);
    }

    public void setCustomChoice(List<T> checked) {
        setSelectedItems(checked);
    }

    public void setCheckedKey(List<T> checked) {
        setSelectedItems(checked);
    }

    /** 1: one item at a time; any other mode: any number. */
    public void setChoiceMode(int mode) {
        setMaxSelection(mode == 1 ? 1 : -1);
    }

    /** Enters selection mode and draws the checked items. */
    public void applyCheckedItems() {
        enterSelectionMode();
        notifyDataSetChanged();
    }
}
