/*
 * Binds each ProjectInfo to a row showing its icon, its name with its version, and its package
 * name.
 */
package net.elrenix.ui.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import net.elrenix.R;
import net.elrenix.project.ProjectInfo;

public class ProjectAdapter extends BaseQuickAdapter<ProjectInfo, BaseViewHolder> {


    public ProjectAdapter(int layoutResId, @Nullable List<ProjectInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ProjectInfo info) {
        ImageView imageView;
        // The icon view is optional in the row layout. When it is present, Glide loads
        // info.getIcon() into it and shows R.drawable.icon until loading finishes.
        if((imageView = holder.findView(R.id.icon)) != null) {
            Glide.with(getContext())
                    .load(info.getIcon())
                    // A replaced icon keeps its path: no cached picture of it is shown.
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.drawable.icon)
                    .into(imageView);
        }

        // Name and version are joined by one space, so a name "Demo" with version "1.0" shows as
        // "Demo 1.0".
        holder.setText(R.id.name, String.format("%s %s",info.getConfig().getName(),info.getConfig().getVersionName()));
        holder.setText(R.id.info, info.getConfig().getPackageName());
    }
}
