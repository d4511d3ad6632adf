/*
 * BaseQuickAdapter inflates list_item_icon for each row and calls convert with that row's file.
 * SvgGlide, given the stored context, loads the file into the row's icon view.
 */
package net.elrenix.devutil.library;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import net.elrenix.R;
import net.elrenix.app.glidesvg.SvgGlide;

import java.io.File;
import java.util.List;

/** The icon grid: each SVG file drawn in a cell. */
public class IconListAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    private final Context context;

    public IconListAdapter(Context context, List<File> files) {
        super(R.layout.list_item_icon, files);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, File file) {
        SvgGlide.with(context).load(file).into(holder.<android.widget.ImageView>getView(R.id.icon));
    }
}
