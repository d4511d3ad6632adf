/*
 * Each outer row holds a nested RecyclerView, with a new ThemeItemAdapter built on every bind from
 * that row's list of SimpleItemBean. The nested adapter takes display names from getThemeMap and
 * value formats from findFormat, which this class leaves to subclasses. It also gets a header from
 * headerTitles at the row's position. Clicks inside a nested list are passed to clickListener
 * together with the outer row's position.
 */
package net.elrenix.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.HashMap;
import java.util.List;

import net.elrenix.R;
import net.elrenix.editor.bean.SimpleItemBean;
import net.elrenix.editor.ui.fragment.theme.ThemeConfigItem;

/**
 * An {@link BaseQuickAdapter}
 * used to put multiple {@link ThemeItemAdapter}s into a recycler view which can have headers.
 */
public class ThemeGroupAdapter extends BaseQuickAdapter<List<SimpleItemBean>, BaseViewHolder> {

    /**
     * Must be set before any nested item is clicked, because onItemClick calls it directly.
     */
    private OnChildClickListener clickListener;

    /**
     * Needs one title per outer row, indexed by the row's adapter position.
     */
    public String[] headerTitles;

    private void onItemClick(BaseViewHolder holder, BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int pos) {
        // Passes the nested adapter, the clicked view, the position inside the nested list, and
        // the position of the outer row that holds it.
        clickListener.onChildClick((ThemeItemAdapter) baseQuickAdapter, view, pos, holder.getAdapterPosition());
    }

    public ThemeGroupAdapter(List<List<SimpleItemBean>> items) {
        super(R.layout.recycler_view, items);
    }

    @Override
    protected void convert(BaseViewHolder helper, List<SimpleItemBean> item) {
        RecyclerView recyclerView = helper.findView(R.id.recycler_view);

        ThemeItemAdapter adapter = new ThemeItemAdapter(item) {
            // Read once per bind, when the nested adapter is created.
            HashMap<String, String> themeMap = ThemeGroupAdapter.this.getThemeMap();

            @Override
            public ThemeConfigItem findValueFormat(String label) {
                return ThemeGroupAdapter.this.findFormat(label);
            }

            @Override
            public void setName(BaseViewHolder helper, String label) {
                // Labels are keys into the theme map. With no map the name view is left as it was,
                // and a label missing from the map sets null text.
                if (themeMap != null) {
                    super.setName(helper, themeMap.get(label));
                }
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Builds one header per row, so headerTitles must be set before the list is shown.
        adapter.addHeaderView(createHeaderView(headerTitles[helper.getAdapterPosition()]));
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> onItemClick(helper, baseQuickAdapter, view, position));
    }

    private View createHeaderView(String title) {
        TextView textview = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.list_header_text, null, false);
        textview.setText(title);
        return textview;
    }

    public void setHeaderTitles(String[] headerTitles) {
        this.headerTitles = headerTitles;
    }

    public void setClickListener(OnChildClickListener listener) {
        this.clickListener = listener;
    }

    // Must be overridden by subclasses
    public HashMap<String, String> getThemeMap() {
        // throw null raises a NullPointerException, and convert calls this method for every row it
        // binds.
        throw null;
    }

    // Must be overridden by subclasses
    public ThemeConfigItem findFormat(String label) {
        throw null;
    }
}
