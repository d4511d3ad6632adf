/*
 * Builds the drawer's list from the grouped items of view.json. Each RecyclerView item is a
 * vertical LinearLayout for one group, and on bind it is filled with one inflated row per item in
 * that group. Each row gets its icon from the project folder through StorageLoader and its colours
 * from ThemeConfig.DrawerStyle, or from ViewShader when the item's type is 1. A click goes to the
 * single OnDrawerItemClickListener with the group's adapter position and the item's index in that
 * group. setData only swaps the list, so the caller must notify the adapter before the rows
 * change.
 */
package net.elrenix.core.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import net.elrenix.R;
import net.elrenix.core.config.ThemeConfig;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.loader.StorageLoader;
import net.elrenix.core.ui.ViewShader;

/**
 * The drawer's item list as the built app shows it: one row per group, each holding its items
 * (icon and title). Type 1 items are drawn highlighted.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Not final because setData replaces it; the click lambdas read this field when the click
     * happens, so a click after setData passes the new list.
     */
    private List<List<ViewConfig.DrawerBean.ListBean>> groups;
    private final StorageLoader loader;
    private final ThemeConfig.DrawerStyle style;
    private final ViewShader shader;
    private OnDrawerItemClickListener listener;

    public DrawerListAdapter(Context context, List<List<ViewConfig.DrawerBean.ListBean>> groups, StorageLoader loader,
                             ThemeConfig.DrawerStyle style, ViewShader shader) {
        this.context = context;
        this.groups = groups;
        this.loader = loader;
        this.style = style;
        this.shader = shader;
    }

    public void setData(List<List<ViewConfig.DrawerBean.ListBean>> groups) {
        this.groups = groups;
    }

    public void setOnDrawerItemClickListener(OnDrawerItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each group container is built in code with width -1 (match_parent) and height -2
        // (wrap_content), so a group is exactly as tall as its rows.
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(group) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LinearLayout group = (LinearLayout) holder.itemView;
        // A recycled container still holds the rows of the group it showed before, so they are
        // removed before this group's rows are added.
        group.removeAllViews();
        List<ViewConfig.DrawerBean.ListBean> items = groups.get(position);
        for (int i = 0; i < items.size(); i++) {
            ViewConfig.DrawerBean.ListBean item = items.get(i);
            View row = LayoutInflater.from(context).inflate(R.layout.list_item_drawer_item, group, false);
            ImageView icon = row.findViewById(R.id.icon);
            TextView title = row.findViewById(R.id.name);
            title.setText(item.getTitle());
            // Disk and memory caching are both off, so an icon file changed in the project shows
            // its new content at the next bind instead of a cached copy.
            Glide.with(context).load(loader.getFile(item.getIcon()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(icon);
            if (item.getType() == 1) {
                shader.highlight(row, icon, title);
            } else {
                // Color.parseColor throws on a colour string it can't read, so a bad itemTextColor
                // or itemIconTint in the theme makes this bind fail.
                title.setTextColor(Color.parseColor(style.getItemTextColor()));
                icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(style.getItemIconTint())));
            }
            // The loop index is copied into an effectively final local for the lambda and stays
            // fixed from this bind. The group position is read at click time with
            // getAdapterPosition, which gives -1 (NO_POSITION) once the holder has left the
            // adapter.
            int index = i;
            row.setOnClickListener(v -> {
                // The listener is checked at click time, so rows bound before
                // setOnDrawerItemClickListener still report clicks once a listener is set.
                if (listener != null) listener.onDrawerItemClick(groups, holder.getAdapterPosition(), index);
            });
            group.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        // Counts groups, not items, since each group is a single RecyclerView item.
        return groups.size();
    }
}
