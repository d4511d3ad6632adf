/*
 * Lists name and value rows; type 1 rows also show an image that Glide loads from the item's
 * subtitle, and type 4 rows are text only.
 */
package net.elrenix.editor.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import net.elrenix.R;
import net.elrenix.editor.bean.EditorItemBean;

public class IconValueAdapter extends BaseMultiItemQuickAdapter<EditorItemBean, BaseViewHolder> {

    public IconValueAdapter(List<EditorItemBean> data) {
        super(data);
        addItemType(1, R.layout.list_item_hic_text_value);
        addItemType(4, R.layout.list_item_text_value);
    }

    @Override
    protected void convert(BaseViewHolder helper, EditorItemBean item) {
        int itemType = item.getItemType();
        if (itemType == 1) {
            ImageView iv = helper.findView(R.id.icon);
            // The check lets a layout without an icon view bind without starting a load.
            if (iv != null) {
                // Skipping both the memory and disk caches makes every bind load from the source
                // again, so a changed image behind the same subtitle appears fresh.
                Glide.with(getContext())
                        .load(item.getSubtitle())
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv);
            }
        }
        helper.setText(R.id.name, item.getText())
                .setText(R.id.value, item.getTag());
    }
}
