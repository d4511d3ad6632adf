/*
 * Binds one theme setting per row according to its item type: a color swatch, a boolean switch, a
 * text value run through an optional format, or a horizontal strip of colors built from a JSON
 * array. The label is written through setName and the format is looked up through findValueFormat;
 * both are hooks a subclass can override, as ThemeGroupAdapter does.
 */
package net.elrenix.editor.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import net.elrenix.R;
import net.elrenix.editor.bean.SimpleItemBean;
import net.elrenix.editor.ui.fragment.theme.ThemeConfigItem;

import org.json.JSONArray;
import org.json.JSONException;

public class ThemeItemAdapter extends BaseMultiItemQuickAdapter<SimpleItemBean, BaseViewHolder> {

    public ThemeItemAdapter(List<SimpleItemBean> data) {
        super(data);
        registerItemTypes();
    }

    private void setupColorList(RecyclerView recyclerView, String colors) {
        try {
            // The value must be JSON array text of color strings; for example,
            // ["#FF0000","#00FF00"] gives two circles. If the text doesn't parse, the stack trace
            // is printed and the nested list is not set up.
            JSONArray colorArr = new JSONArray(colors);
            ColorCircleAdapter adapter = new ColorCircleAdapter(colorArr);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerItemTypes() {
        addItemType(3, R.layout.list_item_theme_color);
        addItemType(2, R.layout.list_item_text_value);
        addItemType(1, R.layout.list_item_theme_item_boolean);
        addItemType(4, R.layout.list_item_theme_color_array);
    }

    @Override
    protected void convert(BaseViewHolder helper, SimpleItemBean item) {
        setName(helper, item.getLabel());
        int itemType = item.getItemType();
        if (itemType == 3) {
            helper.setImageDrawable(R.id.value, new ColorDrawable(Color.parseColor(item.getValue())));
        } else if (itemType == 1) {
            CompoundButton sw = helper.findView(R.id.list_switch);
            // parseBoolean is true only for "true" in any letter case; anything else, including
            // null, leaves the switch unchecked.
            sw.setChecked(Boolean.parseBoolean(item.getValue()));
        } else if (itemType == 2) {
            String value = item.getValue();
            ThemeConfigItem valueFormat = findValueFormat(item.getLabel());
            // With a format, the value must be an integer string: value "12" with format "%d dp"
            // shows "12 dp", while a non-number throws NumberFormatException. Without a format,
            // the raw text is shown.
            String formatted = valueFormat != null ? String.format(valueFormat.getFormat(), Integer.parseInt(value)) : value;
            helper.setText(R.id.value, formatted);
        } else if (itemType == 4) {
            setupColorList(helper.findView(R.id.recycler_view), item.getValue());
        }
    }

    public void setName(BaseViewHolder helper, String label) {
        helper.setText(R.id.name, label);
    }

    public ThemeConfigItem findValueFormat(String label) {
        // The default has no format, so type 2 rows show their raw value.
        return null;
    }
}
