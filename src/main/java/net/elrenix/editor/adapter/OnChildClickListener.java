package net.elrenix.editor.adapter;

import android.view.View;

/** A tap on row position of the group at groupPosition. */
public interface OnChildClickListener {
    void onChildClick(ThemeItemAdapter adapter, View view, int position, int groupPosition);
}
