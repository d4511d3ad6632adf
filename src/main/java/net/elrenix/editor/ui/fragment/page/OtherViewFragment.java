/*
 * Edits the project page's floating action button and lets the user replace a fixed set of
 * built-in icons with images of their own. A two-row list toggles the button and opens an icon
 * picker, and a second list shows each fixed icon, using the custom file when it exists. Picks
 * return through onActivityResult: codes 1 and 2 set the button's icon in the config, and codes 3
 * and 4 copy an image under the fixed icon name chosen just before. Changes are saved through the
 * parent fragment's PageConfigViewModel.
 */
package net.elrenix.editor.ui.fragment.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.elrenix.R;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.loader.IconLoader;
import net.elrenix.util.FileResultUtils;
import net.elrenix.data.DataUtil;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.utils.ContextUtil;
import net.elrenix.util.ToastUtil;
import net.elrenix.project.ProjectInfo;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;
import net.elrenix.ui.dialog.IconDialog;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.PageConfigViewModel;

public class OtherViewFragment extends KeyFragment {
    private PageConfigViewModel viewModel;
    private ViewConfig viewConfig;
    private ArrayList<EditorItemBean> items;
    private FixedIconAdapter iconAdapter;
    private ProjectInfo project;

    /**
     * Row 0 toggles the button and row 1 opens the icon picker for it.
     */
    OnItemClickListener itemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
            if (position == 0) {
                // The new state is the opposite of the config value, not of the bean, so the
                // config decides the toggle.
                boolean checked = !viewConfig.getFab().isEnabled();
                ((Checkable) view.findViewById(R.id.list_switch)).setChecked(checked);
                EditorItemBean bean = items.get(0);
                bean.setChecked(checked);
                viewConfig.getFab().setEnabled(checked);
                viewModel.saveConfig(viewConfig);
            } else if (position == 1) {
                // Codes 1 and 2 route the picked icon back to the fab branch of onActivityResult.
                IconDialog dialog = new IconDialog(OtherViewFragment.this);
                dialog.setIconRequestCode(1);
                dialog.setGalleryRequestCode(2);
                dialog.setTitleRes(R.string.select_icon);
                dialog.show();
            }
        }
    };

    public static OtherViewFragment newInstance() {
        return new OtherViewFragment();
    }

    @Override
    public boolean onKeyEvent(int keycode, KeyEvent event) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A result without data returns at once and never reaches the superclass call.
        if (data == null) return;
        File icon = null;
        File privateIcon = null;

        // 1 and 2 pick the fab icon, 3 and 4 replace one of the fixed icons
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The fab icon (codes 1 and 2) needs an OK result, while codes 3 and 4 read their data
            // whatever the result code.
            icon = FileResultUtils.getResultFile(data);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            List<String> list = Matisse.obtainPathResult(data);
            icon = new File(list.get(0));
        } else if (requestCode == 4) {
            List<String> list = Matisse.obtainPathResult(data);
            privateIcon = new File(list.get(0));
        } else if (requestCode == 3) {
            privateIcon = FileResultUtils.getResultFile(data);
        }

        // Both branches refuse files larger than EditorConfig.getMaxFileSize and keep the config
        // as it was.
        if (icon != null) {
            if (icon.length() > EditorConfig.getMaxFileSize()) {
                ToastUtil.show(requireActivity(), R.string.file_is_too_large);
                return;
            }
            FilePreviewHelper.importFile(requireActivity(), icon, project);
            // Only the file name is saved as the fab source, so the icon is imported into the
            // project before the name is stored.
            viewConfig.getFab().setSrc(icon.getName());
            viewModel.saveConfig(viewConfig);
            ToastUtil.show(requireActivity(), R.string.save_success);
        } else if (privateIcon != null) {
            if (privateIcon.length() > EditorConfig.getMaxFileSize()) {
                ToastUtil.show(requireActivity(), R.string.file_is_too_large);
                return;
            }
            // The image is copied under selectedIconName, the key chosen in onIconSelected, so
            // that selection must happen before the picker opens.
            FilePreviewHelper.copyToPrivateApp(requireActivity(), privateIcon, project, selectedIconName);
            viewModel.saveConfig(viewConfig);
            ToastUtil.show(requireActivity(), R.string.save_success);
            ContextUtil.refresh(requireContext());
            // The adapter redraws from the file it now finds, since that file is resolved by the
            // same key.
            iconAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Key of the fixed icon being replaced; it stays an empty string until an icon row is tapped.
     */
    private String selectedIconName = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        viewConfig = viewModel.getConfig().getValue();
        project = new ViewModelProvider(requireActivity()).get(EditorViewModel.class).getProject().getValue();

        initFabItems();
    }

    /**
     * Builds the two rows once; row order matters, because itemListener tells them apart by
     * position.
     */
    private void initFabItems() {
        if (items != null) return;
        items = new ArrayList<>();
        EditorItemBean enable = new EditorItemBean(7);
        enable.setChecked(viewConfig.getFab().isEnabled());
        enable.setIcon(R.drawable.ic_tune_24);
        enable.setTextResId(R.string.project_item_enable_fab);
        enable.setDescription(requireActivity().getString(R.string.project_item_enable_fab_description));
        items.add(enable);

        EditorItemBean iconItem = new EditorItemBean(3);
        iconItem.setChecked(viewConfig.getFab().isEnabled());
        iconItem.setIcon(R.drawable.ic_baseline_add_circle_24);
        iconItem.setTextResId(R.string.project_item_set_fab_icon);
        items.add(iconItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_other_view_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecycler();
        setupIconRecycler();
    }

    private void setupRecycler() {
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        BaseQuickAdapter<EditorItemBean, MyBaseViewHolder> itemAdapter = new EditorItemAdapter(items);
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(itemListener);
        FilePreviewHelper.addDivider(recyclerView);
    }

    private void setupIconRecycler() {
        RecyclerView recyclerView = requireView().findViewById(R.id.fixed_icons_recycler_view);
        // names are internal keys, used as file names and IconLoader lookups. labels are the
        // matching labels, in the same order, and need at least as many entries as names.
        String[] names = new String[]{"menu", "more_vert", "search", "delete", "arrow_left"};
        String[] labels = requireActivity().getResources().getStringArray(R.array.fixed_icon_names);
        // The anonymous subclass supplies the file lookup that the base adapter needs.
        iconAdapter = new FixedIconAdapter(requireActivity()) {
            private File privateDir = project.getFile("private_app");

            @Override
            public File getIconFile(String name) {
                // The private_app folder is created on first use, and each custom icon is a file
                // in it named by its key with no extension.
                if (!privateDir.isDirectory()) {
                    privateDir.mkdirs();
                }
                return new File(privateDir.getAbsolutePath() + File.separatorChar + name);
            }
        };
        // Keys and labels are bound by position, so labels[i] is the label shown for names[i].
        iconAdapter.setList(DataUtil.toList(names));
        iconAdapter.setIconNames(labels);
        iconAdapter.setOnItemClickListener((adapter, v, position) -> onIconSelected(names, adapter, v, position));
        recyclerView.setAdapter(iconAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    /**
     * Remembers the tapped key for onActivityResult, then opens the picker with codes 3 and 4.
     */
    private void onIconSelected(String[] names, BaseQuickAdapter adapter, View v, int position) {
        selectedIconName = names[position];
        IconDialog iconDialog = new IconDialog(this);
        iconDialog.setIconRequestCode(3);
        iconDialog.setGalleryRequestCode(4);
        iconDialog.setTitleRes(R.string.select_icon);
        iconDialog.show();
    }

    /**
     * Shows each fixed icon key with its label, drawing a custom file when one exists and the
     * built-in resource otherwise.
     */
    private static class FixedIconAdapter extends BaseQuickAdapter<String, MyBaseViewHolder> {

        private String[] iconNames;
        private Activity activity;

        public FixedIconAdapter(Activity activity) {
            super(R.layout.list_item_icon_text_general);
            this.activity = activity;
        }

        @Override
        protected void convert(MyBaseViewHolder holder, String item) {
            final int pos = holder.getAdapterPosition();
            ImageView icon = holder.findView(R.id.icon);
            File file = getIconFile(item);
            if (file != null && file.exists()) {
                // Disk and memory caches are skipped because a replaced icon keeps the same file
                // path, and a cached copy would show the old image.
                RequestBuilder<Drawable> request = Glide.with(activity).load(file).diskCacheStrategy(DiskCacheStrategy.NONE);
                request.skipMemoryCache(true)
                        .into(icon);
            } else {
                // With no custom file, the key is looked up in IconLoader's built-in icons.
                icon.setImageResource(IconLoader.getInstance()
                        .getIconResource(item));
            }
            // Both custom and built-in icons get the same tint, so a replacement image is drawn as
            // a single-color shape.
            icon.setColorFilter(-9079435);
            // The label comes from the adapter position, so setIconNames must be called before
            // binding.
            holder.setText(R.id.name, iconNames[pos]);
        }

        public void setIconNames(String[] iconNames) {
            this.iconNames = iconNames;
        }

        /**
         * The base version throws, so every instance must override this to map a key to its file.
         */
        public File getIconFile(String name) {
            throw new NullPointerException();
        }
    }
}
