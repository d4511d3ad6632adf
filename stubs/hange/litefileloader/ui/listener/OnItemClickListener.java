/*
 * Stand-in for LiteFileLoader (hange.litefileloader): a click on one file row.
 */
package hange.litefileloader.ui.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import hange.litefileloader.FileListItem;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, FileListItem item, int position);
}
