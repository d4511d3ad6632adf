/*
 * Edits the navigation drawer settings of the current project page and previews the drawer as it
 * will look. Five switch and text rows write into the shared ViewConfig drawer bean by field name,
 * and a second list shows the drawer's groups of items, which can be edited, removed, inserted or
 * cleared. Image picks, icon picks and crops come back through onActivityResult, which uses the
 * request code to decide whether to preview an item icon or turn on the wallpaper or avatar. Every
 * change is saved through the parent fragment's PageConfigViewModel, and items are built in
 * onCreate before onViewCreated binds them.
 */
package net.elrenix.editor.ui.fragment.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.elrenix.R;
import net.elrenix.core.config.ThemeConfig;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.loader.StorageLoader;
import net.elrenix.core.ui.ViewShader;
import net.elrenix.ui.adapter.DividerDecoration;
import net.elrenix.core.ui.adapter.DrawerListAdapter;
import net.elrenix.core.ui.adapter.OnDrawerItemClickListener;
import net.elrenix.core.util.UiUtil;
import net.elrenix.util.FileResultUtils;
import net.elrenix.data.DataUtil;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.common.list.helper.EditorItemFactory;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.util.ActivityResultUtil;
import net.elrenix.utils.ContextUtil;
import net.elrenix.util.ToastUtil;
import net.elrenix.project.ProjectInfo;
import net.elrenix.project.ProjectPageInfo;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.PageConfigViewModel;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.IconDialog;
import net.elrenix.ui.dialog.InputDialog;

/**
 * Requests sent from here: 3 and 4 pick an item icon, 5 and 6 pick a wallpaper or avatar image,
 * and UCrop.REQUEST_CROP returns the cropped one.
 */
public class DrawerFragment extends KeyFragment {
    private PageConfigViewModel viewModel;
    private RecyclerView recyclerView;
    private DrawerListAdapter adapter;
    private ProjectInfo project;
    /**
     * Icon chosen for the item dialog that is open, shared between showItemDialog,
     * onActivityResult and saveItem; null means none is chosen yet.
     */
    private File icon;
    private ViewConfig viewConfig;
    /**
     * Each index matches the row at the same position in items, and each value must be a field
     * name declared in ViewConfig.DrawerBean, because setDrawerField looks it up by reflection.
     */
    private String[] attrNames = new String[]{
            "enabled",
            "wallpaperEnabled",
            "avatarEnabled",
            "headerMainText",
            "headerSecondaryText"};

    private List<EditorItemBean> items;
    /**
     * Row (1 or 2) whose image pick is in progress, read back once the crop returns.
     */
    private int pendingRow;
    private EditorItemAdapter itemAdapter;
    /**
     * These point at the preview views of the most recently opened item dialog, so a returning
     * icon pick updates that dialog.
     */
    private ImageView iconView;
    private TextView nameView;


    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }

    /**
     * Nothing is handled, and the superclass is not called, unless the result is OK and has data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            File imageFile = null;
            switch (requestCode) {
                case 3:
                    imageFile = icon = FileResultUtils.getResultFile(data);
                    previewIcon(imageFile);
                    break;
                case 4:
                    // Only the gallery pick is checked against the size limit; on a file that is
                    // too large, icon and the preview stay as they were.
                    List<String> pathList = Matisse.obtainPathResult(data);
                    File file = new File(pathList.get(0));
                    if (file.length() > EditorConfig.getMaxFileSize()) {
                        ToastUtil.show(requireActivity(), R.string.file_is_too_large);
                        return;
                    }
                    imageFile = icon = file;
                    previewIcon(imageFile);
                    break;
                // 5: wallpaper, 6: avatar; the picked image is cropped next
                case 5:
                case 6:
                    List<String> list = Matisse.obtainPathResult(data);
                    File f = new File(list.get(0));
                    // The crop output goes to a fixed project image name for each kind, and the
                    // last two arguments are 10 and 6 for the wallpaper and 1 and 1 for the
                    // avatar.
                    ActivityResultUtil.cropImage(this, f, project.getImageFile(requestCode == 5 ? "drawer_wallpaper" : "drawer_avatar"), requestCode == 5 ? 10 : 1, requestCode == 5 ? 6 : 1);
                    break;
                // crop finished
                case UCrop.REQUEST_CROP:
                    // pendingRow was set when the pick started, to 1 (wallpaper) or 2 (avatar). The
                    // switch turns on only after a successful crop, so a cancelled crop leaves it
                    // off.
                    items.get(pendingRow).setChecked(true);
                    // attrNames[1] or attrNames[2] names a boolean field, so passing true matches
                    // its type.
                    setDrawerField(attrNames[pendingRow], true);
                    saveConfig();
                    itemAdapter.notifyItemRangeChanged(pendingRow, 1);
                    ContextUtil.refresh(requireContext());
                    ToastUtil.show(requireActivity(), R.string.toast_set_successfully);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void setupRecycler() {
        FilePreviewHelper.addDivider(recyclerView = requireView().findViewById(R.id.recycler_view));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        itemAdapter = new EditorItemAdapter(items);
        recyclerView.setAdapter(itemAdapter);
        // A tap on the wallpaper or avatar row while it is off starts an image pick instead of a
        // toggle; while it is on, it falls through and turns off like any switch.
        itemAdapter.setOnItemClickListener((adapter, view, position) -> {
            String attrKey = attrNames[position];
            EditorItemBean bean = items.get(position);
            if ((position == 1 || position == 2) && !bean.isChecked()) {
                pendingRow = position;
                pickMedia(position == 1 ? 5 : 6);
                return;
            }
            // Toggling changes the bean, the visible switch and the config field together, so all
            // three agree without rebinding the row.
            if (EditorItemFactory.isSwitchItem(bean)) {
                boolean v = !bean.isChecked();
                bean.setChecked(v);
                ((CompoundButton) view.findViewById(R.id.list_switch)).setChecked(v);
                setDrawerField(attrKey, v);
                viewModel.saveConfig(viewConfig);
                return;
            }
            // Any other row is a text row, so it gets an input dialog that refreshes only that row
            // after saving.
            showEditDialog(bean, attrKey, () -> itemAdapter.notifyItemRangeChanged(position, 1));
        });
    }

    /**
     * Confirming writes the text to the drawer field, stores it as the row's tag, saves, then runs
     * the caller's refresh.
     */
    private void showEditDialog(EditorItemBean bean, String attrKey, Runnable runnable) {
        InputDialog dialog = new InputDialog(requireActivity());
        dialog.setTitleRes(bean.getTextResId());
        dialog.setIconRes(bean.getIcon());
        dialog.setText(bean.getTag());
        dialog.setConfirmCallbackRes(android.R.string.ok, (dialog1, text) -> {
            setDrawerField(attrKey, text);
            bean.setTag(text);
            saveConfig();
            runnable.run();
        });
        dialog.show();
    }

    private class DrawerItemClickListener implements OnDrawerItemClickListener {
        @Override
        public void onDrawerItemClick(List<List<ViewConfig.DrawerBean.ListBean>> list, int position, int indexInGroup) {
            showOptionsDialog(list, position, indexInGroup);
        }
    }

    /**
     * Opens a list of actions for one preview item; the tapped group and the item index inside it
     * are passed on to onItemAction.
     */
    private void showOptionsDialog(List<List<ViewConfig.DrawerBean.ListBean>> list, int position, int indexInGroup) {
        List<ViewConfig.DrawerBean.ListBean> group = list.get(position);
        String[] options = requireActivity().getResources().getStringArray(R.array.drawer_options);
        List<String> data = DataUtil.toList(options);

        CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setTitle(R.string.options);
        dialog.setItems(data, (adapter, view, pos) -> onItemAction(position, group, indexInGroup, list, dialog, adapter, view, pos));

        ((LinearLayout.LayoutParams) dialog.getListView().getLayoutParams())
                .bottomMargin = requireActivity().getResources().getDimensionPixelOffset(R.dimen.small_padding);
        dialog.show();
    }

    private void pickMedia(int request) {
        ActivityResultUtil.pickImages(this, request, 1);
    }

    /**
     * position is the action picked from drawer_options, in the order edit, remove, new before,
     * new after.
     */
    private void onItemAction(int groupPos, List<ViewConfig.DrawerBean.ListBean> group, int indexInGroup, List<List<ViewConfig.DrawerBean.ListBean>> groups, CustomDialog dialog, BaseQuickAdapter optionsAdapter, View v, int position) {
        switch (position) {
            case 0: //Edit
                showItemDialog(groupPos, group.get(indexInGroup), -1);
                break;
            case 1: //Remove
                // Removing the last item of a group removes the whole group, so no empty group is
                // left in the list.
                if (group.size() == 1) groups.remove(group);
                else group.remove(indexInGroup);
                adapter.notifyDataSetChanged();
                saveConfig();
                dialog.dismiss();
                break;
            case 2: //New before
                showItemDialog(groupPos, null, indexInGroup);
                break;
            case 3: //New after
                // Inserting after the item at index i uses i + 1, which may equal the group size;
                // for example, in a group of 3, inserting after index 2 adds at index 3, the end.
                showItemDialog(groupPos, null, indexInGroup + 1);
                break;
        }
        dialog.dismiss();
    }

    /**
     * Sets a DrawerBean field by its name, so the value must have the field's type; a wrong name
     * or type is shown as a toast rather than thrown.
     */
    private void setDrawerField(String fieldName, Object value) {
        try {
            Field field = ViewConfig.DrawerBean.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(viewConfig.getDrawer(), value);
            field.setAccessible(false);
        } catch (Exception e) {
            ToastUtil.show(requireActivity(), e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Saves whatever config the view model holds at this moment.
     */
    private void saveConfig() {
        viewModel.saveConfig(viewModel.getConfig().getValue());
    }

    private void previewIcon(File file) {
        FilePreviewHelper.showPreview(iconView, nameView, file);
    }

    /**
     * Three modes: a non-null listBean edits that item; a null listBean with indexInGroup -1 makes
     * a new group; a null listBean with an index inserts a new item into group groupPos at that
     * index.
     */
    private void showItemDialog(int groupPos, @Nullable ViewConfig.DrawerBean.ListBean listBean,
                                final int indexInGroup) {
        CustomDialog dialog = new CustomDialog(requireActivity());
        // For example, (null, -1) gives new_group, (bean, -1) gives edit, and (null, 2) gives
        // new_item.
        int title = indexInGroup == -1 ? listBean == null ? R.string.new_group : R.string.edit : R.string.new_item;
        dialog.setTitleRes(title);
        dialog.setContentLayout(R.layout.dialog_new_drawer_item);

        final View iconParent = dialog.findViewById(R.id.icon_parent);
        RadioGroup radioGroup = dialog.findViewById(R.id.radio_group);
        EditText contentEdit = dialog.findViewById(R.id.input_edit_text);
        dialog.setPositiveButton(R.string.complete, null);
        // The click listener is set on the button itself, and saveItem returns before dismissing
        // when input is missing, so the dialog stays open for the user to fix it.
        dialog.getPositiveButton().setOnClickListener(v -> saveItem(listBean, contentEdit,
                radioGroup, indexInGroup, groupPos, dialog, v));
        dialog.show();

        iconParent.setOnClickListener(v -> onSelectIcon(v));
        // Refreshed on every dialog, so previews from later icon picks land in this dialog's
        // views.
        iconView = iconParent.findViewById(R.id.icon);
        nameView = iconParent.findViewById(R.id.name);

        if (listBean != null) {
            // When editing, the current icon is preselected, so saving without a new pick keeps
            // it.
            // Items made by the templates have no icon; one must be picked before saving.
            icon = listBean.getIcon() == null ? null : project.getFile(listBean.getIcon());
            // The stored type, 0 or 1, picks the radio child at that index.
            if (icon != null) previewIcon(icon);
            contentEdit.setText(listBean.getTitle());
            ((Checkable) radioGroup.getChildAt(listBean.getType())).setChecked(true);
        } else {
            icon = null;
            ((Checkable) radioGroup.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * An empty title or no icon stops here with an error and keeps the dialog open; otherwise the
     * bean is filled in and, if new, added to the drawer list.
     */
    private void saveItem(@Nullable ViewConfig.DrawerBean.ListBean editedBean, EditText contentEdit, RadioGroup radioGroup, int indexInGroup, int groupPos, CustomDialog dialog, View v) {
        final ViewConfig.DrawerBean.ListBean listBean = editedBean == null ? new ViewConfig.DrawerBean.ListBean() : editedBean;
        String content = contentEdit.getText().toString();
        if (content.isEmpty()) {
            contentEdit.setError(requireActivity().getString(R.string.content_is_empty));
            return;
        }
        if (icon == null) {
            ToastUtil.show(requireActivity(), R.string.not_select_icon);
            return;
        }
        // Only the icon file's name is stored on the item, so the icon is imported into the
        // project, where project.getFile can resolve it by that name later.
        FilePreviewHelper.importFile(requireActivity(), icon, project);
        // Type is 0 when the normal radio button is checked and 1 for any other choice.
        int type = radioGroup.getCheckedRadioButtonId() == R.id.normal_radio ? 0 : 1;
        listBean.setType(type);
        listBean.setIcon(icon.getName());
        listBean.setTitle(content);
        // An edited bean is already in the list and changed in place, so only new beans need
        // inserting.
        if (editedBean == null) {
            // With index -1 the item becomes the only member of a new group appended at the end;
            // otherwise it is inserted into group groupPos, shifting later items.
            if (indexInGroup == -1) {
                List<List<ViewConfig.DrawerBean.ListBean>> groups = viewConfig.getDrawer().getList();
                List<ViewConfig.DrawerBean.ListBean> newGroup = new ArrayList<>();
                newGroup.add(listBean);
                groups.add(newGroup);
            } else viewConfig.getDrawer().getList().get(groupPos).add(indexInGroup, listBean);
        }
        saveConfig();
        // The preview adapter holds the same group list, so a full refresh shows the change.
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * The icon dialog reports through request codes 3 and 4, handled in onActivityResult.
     */
    private void onSelectIcon(View v) {
        IconDialog iconDialog = new IconDialog(this);
        iconDialog.setIconRequestCode(3);
        iconDialog.setGalleryRequestCode(4);
        iconDialog.setTitleRes(R.string.select_icon);
        iconDialog.show();
    }

    private void onClearClick(View v) {
        showClearWarning();
    }

    private void showClearWarning() {
        CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setTitleRes(R.string.warning);
        dialog.setIconRes(R.drawable.ic_baseline_warning_24);
        dialog.setMessageRes(R.string.message_whether_to_clear_items);
        dialog.setCheckBoxText(R.string.include_reference_resources);

        dialog.setPositiveButton(R.string.clear_all, (dialog1, which) -> clearItems(dialog, dialog1, which));
        dialog.show();
    }

    /**
     * With the checkbox checked, each item's icon file is deleted before all groups are cleared;
     * otherwise the drawer gets a new empty list and the old list object is cleared.
     */
    private void clearItems(CustomDialog dialog, DialogInterface dialog1, int which) {
        boolean removeIcons = dialog.isCheckBoxChecked();
        List<List<ViewConfig.DrawerBean.ListBean>> groups = viewConfig.getDrawer().getList();
        if (removeIcons) {
            for (int j = 0; j < groups.size(); j++) {
                List<ViewConfig.DrawerBean.ListBean> group = groups.get(j);
                for (ViewConfig.DrawerBean.ListBean listBean : group) {
                    if (listBean.getIcon() != null) project.getFile(listBean.getIcon()).delete();
                }
            }
        } else viewConfig.getDrawer().setList(new ArrayList<>());
        groups.clear();
        saveConfig();
        // The adapter is handed the drawer's current list because the else branch above may have
        // replaced it.
        adapter.setData(viewConfig.getDrawer().getList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Passing -1 and null opens the dialog in new group mode.
     */
    private void onAddClick(View v) {
        showItemDialog(-1, null, -1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * The page config comes from the parent fragment's scope and the project from the activity's,
     * so this fragment edits the same objects as its siblings.
     */
    private void initData() {
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        project = new ViewModelProvider(requireActivity()).get(EditorViewModel.class).getProject().getValue();
        viewConfig = viewModel.getConfig().getValue();
        initItems();
    }

    /**
     * Builds the live drawer preview from the page's stored theme, then swaps in the editor's own
     * text and icon colors for the drawer items.
     */
    private void setupDrawer() {
        StorageLoader storageLoader = createLoader();
        String themeString = storageLoader.getThemeString();
        ThemeConfig themeConfig = new Gson().fromJson(themeString, ThemeConfig.class);
        // If textColorPrimary does not resolve, the fallback color passed to getColor is used.
        TypedArray typedArray = requireActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary,});
        String color = "#" + Integer.toHexString(typedArray.getColor(
                0, -9079435));
        // Integer.toHexString writes the ARGB int as hex, so the string is #AARRGGBB.
        themeConfig.getDrawerStyle().setItemTextColor(color);
        themeConfig.getDrawerStyle().setItemIconTint("#" + Integer.toHexString(ContextCompat.getColor(
                requireActivity(), R.color.iconColor)));
        typedArray.recycle();

        List<List<ViewConfig.DrawerBean.ListBean>> list = viewConfig.getDrawer().getList();
        // The adapter gets the drawer's list object itself, so later edits to it show after a
        // notify.
        adapter = new DrawerListAdapter(requireActivity(), list, storageLoader,
                themeConfig.getDrawerStyle(), new ViewShader(
                Color.parseColor(themeConfig.getColors().getColorPrimary()),
                Color.parseColor(themeConfig.getColors().getColorAccent())));

        RecyclerView recyclerView = requireView().findViewById(R.id.drawer_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);

        int secondaryTextColor = Color.parseColor(themeConfig.getColors().getTextColorSecondary());
        // The divider reuses the secondary text color at alpha 0x4D, which is 77 of 255, about 30
        // percent opacity.
        int dividerColor = Color.argb(0x4D, Color.red(secondaryTextColor), Color.green(secondaryTextColor), Color.blue(secondaryTextColor));
        recyclerView.addItemDecoration(new DividerDecoration(requireActivity(), DividerItemDecoration.VERTICAL, new ColorDrawable(dividerColor), UiUtil.dp2px(requireActivity(), 8.0F)));

        adapter.setOnDrawerItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Runs once; a later call keeps the existing rows, and nothing is built while the config is
     * absent.
     */
    private void initItems() {
        if (items != null) return;
        if (viewConfig == null) return;
        items = new ArrayList<>();
        items.add(EditorItemFactory.createSwitchItem(5,
                R.string.drawer_enable,
                R.drawable.ic_tune_24,
                viewConfig.getDrawer().isEnabled()));
        EditorItemBean wallpaper = new EditorItemBean(5);
        wallpaper.setTextResId(R.string.drawer_wallpaper_enable);
        wallpaper.setIcon(R.drawable.ic_wallpaper_24);
        wallpaper.setChecked(viewConfig.getDrawer().isWallpaperEnabled());
        items.add(wallpaper);
        EditorItemBean avatar = new EditorItemBean(5);
        avatar.setTextResId(R.string.project_item_enable_avatar);
        avatar.setIcon(R.drawable.ic_account_circle_black_24);
        avatar.setChecked(viewConfig.getDrawer().isAvatarEnabled());
        items.add(avatar);
        items.add(EditorItemFactory.create(1,
                R.string.project_item_header_main_text,
                R.drawable.ic_title_24,
                getDrawer().getHeaderMainText()));
        items.add(EditorItemFactory.create(1,
                R.string.project_item_header_secondary_text,
                R.drawable.ic_short_text_24,
                getDrawer().getHeaderSecondaryText()));
    }

    private ViewConfig.DrawerBean getDrawer() {
        return viewConfig.getDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_drawer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecycler();
        setupDrawer();

        requireView().findViewById(R.id.add).setOnClickListener(v -> onAddClick(v));
        requireView().findViewById(R.id.clear).setOnClickListener(v -> onClearClick(v));
    }

    /**
     * Never consumes a key.
     */
    @Override
    public boolean onKeyEvent(int keycode, KeyEvent event) {
        return false;
    }


    /**
     * Reads the page's root directory from the view model's page info and loads with the key
     * "main".
     */
    private StorageLoader createLoader() {
        ProjectPageInfo pageInfo = viewModel.getPageInfo().getValue();
        return new StorageLoader(requireActivity(), pageInfo.getRootDir().getAbsolutePath(), "main");
    }
}
