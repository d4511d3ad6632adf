/*
 * Stand-in for LiteFileLoader (hange.litefileloader): the rows of the file list, an icon and the
 * name (id R.id.name). In selection mode a tap marks or unmarks a row.
 */
package hange.litefileloader.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hange.litefileloader.FileListItem;
import hange.litefileloader.ui.FileIconRegistry;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface RowListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final List<FileListItem> items;
    private final RowListener rowListener;
    private final Set<FileListItem> selected = new HashSet<>();

    public FileListAdapter(List<FileListItem> items, RowListener rowListener) {
        this.items = items;
        this.rowListener = rowListener;
    }

    public List<FileListItem> getItems() {
        return items;
    }

    public boolean isSelectionMode() {
        return !selected.isEmpty();
    }

    public void exitSelectionMode() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        FileListItem item = items.get(position);
        if (!selected.remove(item)) selected.add(item);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * density);
        row.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(parent.getContext());
        row.addView(icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
        TextView name = new TextView(parent.getContext());
        name.setId(net.elrenix.R.id.name);
        name.setPadding(pad, 0, 0, 0);
        row.addView(name);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
        row.setOnClickListener(v -> rowListener.onClick(v, holder.getAdapterPosition()));
        row.setOnLongClickListener(v -> {
            rowListener.onLongClick(v, holder.getAdapterPosition());
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileListItem item = items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        ((ImageView) row.getChildAt(0)).setImageResource(FileIconRegistry.getInstance().getIcon(item.getFile()));
        ((TextView) row.getChildAt(1)).setText(item.getFile().getName());
        row.setBackgroundColor(selected.contains(item) ? 0x332196F3 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
