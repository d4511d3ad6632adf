/*
 * Binds each string to the R.id.text view of whatever item layout the caller passes in, so that
 * layout must contain that id.
 */
package net.elrenix.editor.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import net.elrenix.R;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;

/**
 * Simple Adapter to show simple list of text items.
 */
public class StringListAdapter extends BaseQuickAdapter<String, MyBaseViewHolder> {

    public StringListAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(MyBaseViewHolder holder, String item) {
        holder.setText(R.id.text, item);
    }
}
