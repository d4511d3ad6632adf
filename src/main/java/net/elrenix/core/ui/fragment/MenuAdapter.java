/*
 * Shows a list of strings as rows of android.R.layout.simple_list_item_1, whose root view is a
 * TextView, and passes each click to one listener with the adapter, the row's view and its
 * position. The list reference is kept, not copied, so getData returns that same list, and changes
 * to it appear only after the adapter is notified.
 */
package net.elrenix.core.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** The rows of WebViewMenuSupport's popup: one text row per item. */
class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter adapter, View itemView, int position);
    }

    private final List<String> items;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;

    MenuAdapter(List<String> items, LayoutInflater inflater) {
        this.items = items;
        this.inflater = inflater;
    }

    List<String> getData() {
        return items;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
        // The listener is called without a null check, so it must be set before any row can be
        // clicked. The position is read at click time, so it stays right after rows move.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(this, v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
