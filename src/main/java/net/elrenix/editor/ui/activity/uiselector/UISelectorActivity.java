/*
 * Shows the UI templates in a two-column grid and returns the one the user taps. Templates are
 * built from two string arrays paired by position with a fixed list of six preview drawables.
 * onCreate loads the list before building the adapter, so the adapter starts with the full list,
 * then preselects the index the caller passed. A tap puts the template's folder name and its
 * position into the result and closes the screen. TemplateSelectFragment launches it and reads the
 * position back.
 */
package net.elrenix.editor.ui.activity.uiselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import net.elrenix.BaseActivity;
import net.elrenix.R;

public class UISelectorActivity extends BaseActivity implements OnItemClickListener {
    private List<UITemplate> templates = new ArrayList<>();
    private UITemplateAdapter adapter;

    /**
     * The caller's current choice travels under "index_key" and is read back in onCreate.
     */
    public static Intent createIntent(Activity activity, int selectedIndex) {
        Intent intent = new Intent();
        intent.putExtra("index_key", selectedIndex);
        intent.setClass(activity, UISelectorActivity.class);
        return intent;
    }

    /**
     * Titles, folder names and drawables are matched by the shared counter. The folder array needs
     * at least as many entries as the titles, and there can be at most six titles, or indexing
     * throws ArrayIndexOutOfBoundsException.
     */
    private void loadTemplates() {
        int count = 0;
        int[] resIds = {R.drawable.ic_uivt_view_basic,
                R.drawable.ic_uivt_view_empty,
                R.drawable.ic_uivt_view_custom,
                R.drawable.ic_uivt_view_drawer,
                R.drawable.ic_uivt_view_bottombar,
                R.drawable.ic_uivt_view_tabbar};
        String[] titles = getResources().getStringArray(R.array.ui_templates);
        String[] dirs = getResources().getStringArray(R.array.ui_templates_dir);
        for (String title : titles) {
            UITemplate template = new UITemplate();
            template.setName(title);
            template.setPreViewImageResources(resIds[count]);
            template.setDir(dirs[count]);
            this.templates.add(template);
            count++;
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new UITemplateAdapter(templates);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int pos) {
        UITemplate template = templates.get(pos);
        Intent result = new Intent();
        result.putExtra("dir", template.getDir());
        // "t_index" is the key TemplateSelectFragment reads; it stores the position, which matches
        // its own copies of the same resource arrays.
        result.putExtra("t_index", pos);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadTemplates();
        setupRecyclerView();

        // Defaults to 0, the first template, when the extra is absent.
        int selectedIndex = getIntent().getIntExtra("index_key", 0);
        if (templates.size() >= selectedIndex) {
            UITemplate template = templates.get(selectedIndex);
            adapter.selectItem(template);

        }
    }
}
