/*
 * Lets the user edit the page toolbar settings held by a PageConfigViewModel scoped to the parent
 * fragment. In onCreate the toolbar bean is serialized with Gson into toolbarJson, and one
 * settings row is built per key in toolbarKeys, matched by list position. A row click reads the
 * value's JSON type to choose what happens: a Boolean switch toggles, an Integer opens the style
 * picker, and a String opens a text dialog. Menus have their own list, edited straight on
 * viewConfig's toolbar through an add/edit dialog, check-mode removal and drag reordering. An icon
 * picked through IconDialog arrives in onActivityResult, is held in selectedFile, and is consumed
 * by saveMenu.
 */
package net.elrenix.editor.ui.fragment.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.google.gson.Gson;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elrenix.R;
import net.elrenix.common.ActivityCollector;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.PageConfigViewModel;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.util.FileResultUtils;
import net.elrenix.project.ProjectInfo;
import net.elrenix.ui.adapter.MenuAdapter;
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.IconDialog;
import net.elrenix.ui.dialog.InputDialog;
import net.elrenix.ui.view.AlertMessageView;
import net.elrenix.util.DialogHelper;
import net.elrenix.util.RecyclerUtils;
import net.elrenix.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the toolbar part of the page config. Simple toolbar fields are mirrored in toolbarJson,
 * while menus are edited on viewConfig's toolbar bean directly. Every change is pushed through
 * viewModel.saveConfig.
 */
public class ToolbarEditFragment extends KeyFragment implements OnItemClickListener {
    /**
     * Index i is the JSON key for settings row i; loadItems and onItemClick both index this array
     * by adapter position, and index 1 is the style key used by onStyleSelected.
     */
    private final String[] toolbarKeys = {"enabled", "style", "autoHide", "homeButtonEnabled", "searchEnabled", "title", "subTitle"};
    /**
     * Icon chosen for the open menu dialog; showMenuDialog clears it on opening and saveMenu
     * clears it after importing, so a pick never carries into the next dialog.
     */
    private File selectedFile;
    private PageConfigViewModel viewModel;
    /**
     * Only used in onCreate to seed toolbarJson; saveToolbar later replaces the toolbar object in
     * viewConfig, so this reference is not kept current.
     */
    private ViewConfig.ToolbarBean toolbarBean;
    private ViewConfig viewConfig;
    private EditorItemAdapter itemAdapter;
    /**
     * Rows of the settings list, filled once by loadItems; row position i corresponds to
     * toolbarKeys[i].
     */
    private List<EditorItemBean> items = new ArrayList<>();
    /**
     * Generic copy of the toolbar used for the simple fields; it stays null if parsing fails in
     * onCreate.
     */
    private JSONObject toolbarJson;
    private ImageView removeButton;
    /**
     * Reassigned on every showMenuDialog to that dialog's views, so showIcon draws into the dialog
     * that is currently open.
     */
    private ImageView iconView;
    private TextView nameView;
    /**
     * Display names indexed by the integer style value.
     */
    private String[] styleNames;
    private ProjectInfo project;
    /**
     * Null until onViewCreated runs setupMenus, which onKeyEvent checks for.
     */
    private MenuAdapter<ViewConfig.ToolbarBean.MenusBean, GeneralCheckViewHolder> menuAdapter;

    public static ToolbarEditFragment newInstance() {
        return new ToolbarEditFragment();
    }

    /**
     * The toolbar written back is rebuilt from toolbarJson, except for the menus, which are only
     * edited on the bean.
     */
    private void saveToolbar() {
        // toolbarJson came from the whole bean, so every field survives the round trip; only the
        // keys written by this fragment have changed since.
        ViewConfig.ToolbarBean toolbar = new Gson().fromJson(toolbarJson.toString(), ViewConfig.ToolbarBean.class);
        // The menus are edited on the bean, not in toolbarJson, so the current ones are kept.
        toolbar.setMenus(viewConfig.getToolbar().getMenus());
        // The toolbar object is replaced, but the menus list instance is carried over, so later
        // edits through viewConfig.getToolbar().getMenus() still reach the saved list.
        viewConfig.setToolbar(toolbar);
        viewModel.saveConfig(viewConfig);
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Before the view exists there is no menu list to handle, so the key goes back to the
        // host.
        if (menuAdapter == null) {
            return false;
        }
        // While menus are in check mode the key is consumed and the delete button state is
        // refreshed through FilePreviewHelper.
        if (menuAdapter.isCheckMode()) {
            FilePreviewHelper.updateDeleteButton(menuAdapter, removeButton);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 2: file picker result, 3: image picker result
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            selectedFile = FileResultUtils.getResultFile(data);
            showIcon(selectedFile);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // Matisse returns a list of paths; only the first selected image is used.
            List<String> paths = Matisse.obtainPathResult(data);
            File file = new File(paths.get(0));
            // An image over the editor's size limit is refused and selectedFile keeps its earlier
            // value.
            if (file.length() > EditorConfig.getMaxFileSize()) {
                ToastUtil.show(requireActivity(), R.string.file_is_too_large);
                return;
            }
            selectedFile = file;
            showIcon(file);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showIcon(File file) {
        FilePreviewHelper.showPreview(iconView, nameView, file);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the parent fragment so that sibling pages share the same config; the project
        // comes from the activity-scoped editor model.
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        EditorViewModel editorViewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        project = editorViewModel.getProject().getValue();
        // Fails fast if the config is not loaded yet; toolbarBean and viewConfig are read from the
        // same LiveData value.
        toolbarBean = Objects.requireNonNull(viewModel.getConfig().getValue()).getToolbar();
        viewConfig = viewModel.getConfig().getValue();
        // The Gson-to-org.json round trip lets the fields be read and written by key and by
        // runtime type instead of through bean setters.
        String toolbarJsonStr = new Gson().toJson(toolbarBean, ViewConfig.ToolbarBean.class);
        try {
            toolbarJson = new JSONObject(toolbarJsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        styleNames = requireActivity().getResources().getStringArray(R.array.toolbar_styles);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_toolbar_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        loadItems();
        // Adjusts each row after the base binding, keyed by adapter position.
        itemAdapter = new EditorItemAdapter(items) {
            @Override
            protected void convert(MyBaseViewHolder holder, EditorItemBean item) {
                super.convert(holder, item);
                int position = holder.getAdapterPosition();
                // Row 5 is the title row, the first text row, and gets extra top spacing to set it
                // apart from the rows above.
                if (position == 5) {
                    holder.setItemMarginTop(requireActivity().getResources().getDimensionPixelSize(R.dimen.item_small_spacing));
                }
                // Among arrow rows, the style row at position 1 shows a "more" icon because it
                // opens a picker; the others show a forward arrow.
                if (holder.getItemViewType() == 1) {
                    if (position == 1)
                        holder.setImageResource(R.id.arrow, R.drawable.ic_more_horiz_24);
                    else
                        holder.setImageResource(R.id.arrow, R.drawable.ic_arrow_forward_24);
                }
            }
        };
        FilePreviewHelper.addDivider(recyclerView);
        itemAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(itemAdapter);
        setupMenus();
    }

    private void setupMenus() {
        RecyclerView menusView = requireView().findViewById(R.id.menus_recycler_view);
        menusView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        FilePreviewHelper.addDivider(menusView);
        requireView().findViewById(R.id.add).setOnClickListener(this::onAddMenu);
        removeButton = requireView().findViewById(R.id.remove);
        removeButton.setOnClickListener(this::onRemoveMenus);
        // Type 0 menus show their image, loaded from the project file named by getIcon; any other
        // type shows a generic overflow icon.
        menuAdapter = new MenuAdapter<ViewConfig.ToolbarBean.MenusBean, GeneralCheckViewHolder>(R.layout.list_item_project_menu_item) {
            @Override
            protected void convert(GeneralCheckViewHolder helper, ViewConfig.ToolbarBean.MenusBean item) {
                helper.setText(R.id.name, item.getTitle());
                ImageView iconView = helper.findView(R.id.icon);
                if (item.getType() == 0) {
                    Glide.with(requireActivity()).load(project.getFile(item.getIcon())).into(iconView);
                } else
                    iconView.setImageResource(R.drawable.ic_more_vert_white_24dp);

            }
        };
        menuAdapter.setList(viewConfig.getToolbar().getMenus());
        menuAdapter.setOnItemClickListener(this::onEditMenu);
        menusView.setAdapter(menuAdapter);
        // On drag end the adapter's current order is copied into a new list that becomes the
        // toolbar's menus, and the config is saved.
        RecyclerUtils.enableDragAndSwipe(menusView, new OnItemDragListener() {
            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder src, int pos) {
                viewConfig.getToolbar().setMenus(new ArrayList<>(menuAdapter.getData()));
                viewModel.saveConfig(viewConfig);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder src, int srcPos, RecyclerView.ViewHolder target, int targetPos) {

            }

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder src, int pos) {

            }
        }, null);
    }

    private void onAddMenu(View view) {
        showMenuDialog(requireActivity().getString(R.string.menus_add), null);
    }

    /**
     * Checked menus are removed from both the config list and the adapter, then saved once;
     * outside check mode only the button state is refreshed.
     */
    private void onRemoveMenus(View view) {
        if (menuAdapter.isCheckMode()) {
            for (ViewConfig.ToolbarBean.MenusBean item : menuAdapter.getCheckedItems()) {
                viewConfig.getToolbar().getMenus().remove(item);
                menuAdapter.remove(item);
            }
            viewModel.saveConfig(viewConfig);
        }
        FilePreviewHelper.updateDeleteButton(menuAdapter, removeButton);
    }

    private void onEditMenu(BaseQuickAdapter adapter, View view, int position) {
        ViewConfig.ToolbarBean.MenusBean menusBean = menuAdapter.getData().get(position);
        showMenuDialog(requireActivity().getString(R.string.editor_edit_menu_item), menusBean);
    }

    /**
     * Removes the menu from adapter and config, saves, and closes the edit dialog.
     */
    private void deleteMenu(ViewConfig.ToolbarBean.MenusBean item, CustomDialog dialog, View v) {
        menuAdapter.remove(item);
        viewConfig.getToolbar().getMenus().remove(item);
        viewModel.saveConfig(viewConfig);
        ToastUtil.show(requireActivity(), R.string.delete_success);
        dialog.dismiss();
    }

    /**
     * An empty name only sets an error and returns, leaving the dialog open. A newly picked file
     * is imported into the project, and its name becomes the icon with type 0. A new menu without
     * a pick gets type 1, while an existing one keeps its type. New menus are appended to both the
     * config list and the adapter.
     */
    private void saveMenu(EditText editText, ViewConfig.ToolbarBean.MenusBean item, AtomicBoolean removeIcon, CustomDialog dialog, View v) {
        String name = editText.getText().toString();
        if (name.isEmpty()) {
            editText.setError(requireActivity().getString(R.string.content_is_empty));
            return;
        }
        List<ViewConfig.ToolbarBean.MenusBean> menus = viewConfig.getToolbar().getMenus();
        final ViewConfig.ToolbarBean.MenusBean menusBean = item != null ? item : new ViewConfig.ToolbarBean.MenusBean();
        if (selectedFile != null) {
            FilePreviewHelper.importFile(requireActivity(), selectedFile, project);
            menusBean.setIcon(selectedFile.getName());
            menusBean.setType(0);
            selectedFile = null;
        } else {
            if (item == null)
                menusBean.setType(1);
        }
        menusBean.setTitle(name);
        if (item == null) {
            menus.add(menusBean);
            menuAdapter.addData(menusBean);
        } else {
            // The icon removal flagged in the dialog happens only here, on confirm: for example,
            // an edited type-0 item whose remove button was pressed becomes type 1 and its icon
            // file is deleted from the project.
            if (removeIcon.get()) {
                item.setType(1);
                project.getFile(item.getIcon()).delete();
                viewModel.saveConfig(viewConfig);
                menuAdapter.notifyDataSetChanged();
            }
            // Uses the item's index in the config list as the adapter position, relying on both
            // lists keeping the same order.
            menuAdapter.notifyItemChanged(menus.indexOf(menusBean));
        }
        viewModel.saveConfig(viewConfig);
        dialog.dismiss();
    }

    private void showMenuDialog(String title, ViewConfig.ToolbarBean.MenusBean item) {
        // Set by the dialog's remove-icon button and read only when saveMenu runs on confirm.
        AtomicBoolean removeIcon = new AtomicBoolean(false);
        selectedFile = null;
        CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setDialogTitle(title);
        dialog.setDialogIcon(R.drawable.ic_more_24);
        dialog.setDialogLayout(R.layout.dialog_project_add_menu);
        dialog.show();
        EditText editText = dialog.findViewById(R.id.input_edit_text);
        dialog.setPositiveButton(R.string.complete, null);
        // The listener goes on the button itself after show, so closing is left to saveMenu, which
        // dismisses only once the name is valid.
        dialog.getPositiveButton().setOnClickListener(view -> saveMenu(editText, item, removeIcon, dialog, view));
        LinearLayout root = dialog.findViewById(R.id.icon_parent);
        View removeIconButton = root.findViewById(R.id.remove);
        // These become fields so that onActivityResult, through showIcon, can update this dialog's
        // icon preview.
        iconView = root.findViewById(R.id.icon);
        nameView = root.findViewById(R.id.name);
        // Tapping the icon area opens the picker, whose results come back with request codes 2 and
        // 3.
        root.setOnClickListener(this::showIconPicker);
        AlertMessageView messageView = dialog.findViewById(R.id.message_view);
        messageView.setNeverShowAgain("menus_edit_message");
        // When editing, a delete button is added and the title is prefilled; a type-1 item has no
        // icon, so its icon row is taken out of the layout.
        if (item != null) {
            DialogHelper.addDeleteButton(requireActivity(), dialog).setOnClickListener(view -> deleteMenu(item, dialog, view));
            editText.setText(item.getTitle());
            if (item.getType() == 1) {
                ((ViewGroup) root.getParent()).removeView(root);
            } else {
                File iconFile = project.getFile(item.getIcon());
                FilePreviewHelper.showPreview(iconView, nameView, iconFile);

                removeIconButton.setVisibility(View.VISIBLE);
                // Only hides the row and sets the flag; nothing is deleted until saveMenu runs on
                // confirm.
                removeIconButton.setOnClickListener(view -> {
                    root.setVisibility(View.GONE);
                    removeIcon.set(true);
                });
            }
            messageView.setVisibility(View.GONE);
        }
    }

    private void showIconPicker(View view) {
        // These request codes are the ones onActivityResult matches for file and image results.
        IconDialog dialog = new IconDialog(this);
        dialog.setFileRequestCode(2);
        dialog.setImageRequestCode(3);
        dialog.setPickerTitle(R.string.select_icon);
        dialog.show();
    }

    private void showStylePicker() {
        // Read from the bean rather than toolbarJson; onStyleSelected keeps both in step.
        int style = viewConfig.getToolbar().getStyle();
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), ActivityCollector.getInstance().getDialogTheme())
                .setView(R.layout.dialog_toolbar_style_pick)
                .create();
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimations);
        dialog.show();
        LinearLayoutCompat root = dialog.findViewById(R.id.root_layout);
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> dialog.dismiss());

        // Styles the preview header so the options below are shown against a sample toolbar.
        TextView titleView = dialog.findViewById(R.id.fusion_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.toolbarIconTint));

        CardView card = dialog.findViewById(R.id.search_bar_ly);
        card.setCardBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.windowBackground));

        ImageView homeView = dialog.findViewById(R.id.fusion_home);
        homeView.setImageResource(R.drawable.ic_menu_24dp);
        homeView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.toolbarIconTint)));

        ImageView searchView = dialog.findViewById(R.id.search);
        searchView.setImageResource(R.drawable.ic_search_24);
        searchView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.toolbarIconTint)));


        // The first child is the preview; each following child is one style option
        for (int i = 1; i < root.getChildCount(); i++) {
            LinearLayout itemParent = (LinearLayout) root.getChildAt(i);
            View itemView = itemParent.getChildAt(0);
            CompoundButton compoundButton = itemView.findViewById(R.id.radio);
            // Child i maps to style i - 1, so the second child is style 0 and the current style's
            // radio starts checked.
            int index = i - 1;
            compoundButton.setChecked(index == style);
            itemView.setOnClickListener(view -> onStyleSelected(dialog, index, view));
        }
    }

    private void onStyleSelected(AlertDialog dialog, int index, View view) {
        dialog.dismiss();
        // The style is written to both the bean and toolbarJson; without the JSON write, the next
        // saveToolbar would rebuild the toolbar from JSON and undo the choice.
        viewConfig.getToolbar().setStyle(index);
        try {
            toolbarJson.put(toolbarKeys[1], index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewModel.saveConfig(viewConfig);
        // Row 1 is the style row; its tag shows the chosen style's name.
        items.get(1).setTag(styleNames[index]);
        itemAdapter.notifyItemRangeChanged(1, 1);
    }

    /**
     * Builds the icon for each settings row by position; length must be at least 7, and any
     * further entries stay 0.
     */
    private int[] iconResIds(int length) {
        int[] icons = new int[length];
        icons[0] = R.drawable.ic_tune_24;
        icons[2] = R.drawable.ic_visibility_off_24;
        icons[3] = R.drawable.ic_menu_open_24;
        icons[4] = R.drawable.ic_search_24;
        icons[5] = R.drawable.ic_title_24;
        icons[6] = R.drawable.ic_text_fields_24;
        icons[1] = R.drawable.ic_style_24dp;
        return icons;
    }

    // Switch items for the boolean keys, arrow items for style and text values
    private int itemType(int position) {
        int type;
        if (position <= 4 && position != 1) {
            type = 5;
        } else if (position < 8) {
            type = 1;
        } else {
            type = 3;
        }
        return type;
    }

    private void loadItems() {
        // The items field outlives the view, so when the view is recreated the existing rows are
        // reused instead of being added twice.
        if (items.size() != 0) {
            return;
        }
        String[] itemNames = requireContext().getResources().getStringArray(R.array.toolbar_config_items);
        int[] iconIds = iconResIds(itemNames.length);
        for (int i = 0; i < itemNames.length; i++) {
            String name = itemNames[i];
            int type = itemType(i);
            EditorItemBean item = new EditorItemBean(type);
            item.setText(name);
            try {
                // The JSON type decides how the row is shown: a Boolean sets the switch, a String
                // is shown as the tag, and an Integer is looked up in styleNames, so style 2 shows
                // styleNames[2].
                Object value = toolbarJson.get(toolbarKeys[i]);
                String stringValue = String.valueOf(value);
                if (value instanceof Boolean) {
                    item.setChecked(Boolean.parseBoolean(stringValue));
                } else if (value instanceof String) {
                    item.setTag(stringValue);
                } else if (value instanceof Integer) {
                    item.setTag(styleNames[Integer.parseInt(stringValue)]);
                } else {
                    item.setIconValue(R.drawable.ic_add_24dp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(requireActivity(), e.toString());
            }
            if (iconIds[i] != -1) {
                item.setIcon(iconIds[i]);
            }
            items.add(item);
        }
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Row position selects the JSON key, so the settings list and toolbarKeys must keep the
        // same order.
        String key = toolbarKeys[position];
        EditorItemBean item = items.get(position);
        try {
            Object value = toolbarJson.get(key);
            String stringValue = String.valueOf(value);
            if (value instanceof Boolean) {
                // A switch is flipped in three places, the JSON, the row bean and the visible
                // switch, so the view matches without rebinding; the toolbar is then rebuilt and
                // saved.
                boolean checked = !Boolean.parseBoolean(stringValue);
                toolbarJson.put(key, checked);
                item.setChecked(checked);
                CompoundButton button = view.findViewById(R.id.list_switch);
                button.setChecked(checked);
                saveToolbar();
            } else if (value instanceof Integer) {
                // The integer value is the style, which is edited only through the picker.
                showStylePicker();
            } else if (value instanceof String) {
                showTextEditor(item, stringValue, key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a text dialog prefilled with the current value; confirming passes the new text to
     * saveItemText.
     */
    public void showTextEditor(EditorItemBean item, String stringValue, String key) {
        InputDialog dialog = new InputDialog(requireActivity());
        dialog.setInputText(stringValue);
        dialog.setConfirmButton(R.string.complete, (dialog1, inputText) -> saveItemText(item, key, dialog1, inputText));
        dialog.setInputTitle(item.getText());
        dialog.setInputIcon(item.getIcon());
        dialog.show();
    }

    /**
     * Stores the text as the row tag and in toolbarJson, rebuilds and saves the toolbar, then
     * redraws that row; an empty string is accepted as it is.
     */
    private void saveItemText(EditorItemBean item, String key, Dialog dialog1, String text) {
        item.setTag(text);
        try {
            toolbarJson.put(key, text);
            saveToolbar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        itemAdapter.notifyItemChanged(items.indexOf(item));
    }
}
