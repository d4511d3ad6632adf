/*
 * Edits the view-pager part of a project's view config: indicator style, indicator gravity,
 * offscreen page limit, user swipe, transformer, and the ordered list of browser pages. Settings
 * rows are built once in onCreate from the config held by a PageConfigViewModel scoped to the
 * parent fragment, and onViewCreated wraps them in an adapter, so buildItems must run first. Page
 * rows in pageItems mirror the config's page list index for index. Drag, swipe and dialog edits
 * change both lists and then save the config. Icons for icon-style indicators come from a picker
 * whose result arrives in onActivityResult and waits in iconFile until savePage uses it.
 */
package net.elrenix.editor.ui.fragment.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.elrenix.R;
import net.elrenix.common.validator.UrlValidator;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.util.FileResultUtils;
import net.elrenix.project.ProjectInfo;
import net.elrenix.project.ViewConfigUtils;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.IconDialog;
import net.elrenix.ui.dialog.ListDialog;
import net.elrenix.ui.dialog.NumberPickDialog;
import net.elrenix.util.DialogHelper;
import net.elrenix.util.RecyclerUtils;
import net.elrenix.util.ToastUtil;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.editor.adapter.IconValueAdapter;
import net.elrenix.common.list.helper.EditorItemFactory;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.PageConfigViewModel;

public class ViewPagerFragment extends KeyFragment {

    /**
     * Config read once in onCreate; setters and reflection write into it, and it is the object
     * passed to saveConfig from most edits.
     */
    private ViewConfig viewConfig;
    private PageConfigViewModel viewModel;
    private ProjectInfo project;

    /**
     * Settings rows sit at fixed positions: 0 style, 1 gravity, 2 offscreen limit, 3 user swipe, 4
     * transformer. propertyNames and onItemClick both index by these positions.
     */
    private EditorItemAdapter adapter;
    List<EditorItemBean> items;
    private IconValueAdapter pagesAdapter;
    /**
     * One row per config page, in the same order as getPages(). Drag, swipe, save and delete all
     * change it by the same index as the config list.
     */
    List<EditorItemBean> pageItems = new ArrayList<>();

    private String[] indStyles;
    private String[] indGravities;
    private String[] transformNames;

    /**
     * Icon chosen for the page dialog now open. It is cleared when a dialog opens and after a
     * successful save, and set from an existing page's icon or from onActivityResult.
     */
    private File iconFile;
    /**
     * Preview views of the page dialog opened most recently. showIcon writes the picked file into
     * them.
     */
    private ImageView iconView;
    private TextView nameView;

    // ViewPagerBean fields set by reflection, indexed by settings item position
    private final String[] propertyNames = {
        "indStyle",
        "indGravity",
        null,
        null,
        "transformer"
    };

    /**
     * Page-row clicks open the edit dialog for the config page at the same index.
     */
    private OnItemClickListener itemClickListener = this::onPageClick;

    public static ViewPagerFragment newInstance() {
        return new ViewPagerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        indStyles = getResources().getStringArray(R.array.indicator_styles);
        indGravities = getResources().getStringArray(R.array.indicator_gravity);
        // Obtained from the parent fragment, so any other code that takes PageConfigViewModel from
        // the same parent gets the same view model instance.
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        // Project from the activity-scoped editor view model. It resolves stored icon names to
        // files and is the target of icon imports.
        project = new ViewModelProvider(requireActivity()).get(EditorViewModel.class).getProject().getValue();
        viewConfig = viewModel.getConfig().getValue();
        // Needs indStyles and indGravities loaded above, because their entries label the first two
        // rows.
        buildItems();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_view_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new EditorItemAdapter(items);
        FilePreviewHelper.addDivider(recyclerView);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.add_browse_page).setOnClickListener(this::onAddClick);

        RecyclerView pagesRecycler = getView().findViewById(R.id.pages_recycler_view);
        pagesRecycler.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Starts empty. refreshPages then fills it from the config pages.
        pagesRecycler.setAdapter(pagesAdapter = new IconValueAdapter(new ArrayList<>()));
        refreshPages();
        pagesAdapter.setOnItemClickListener(itemClickListener);
        // The drag start position is recorded in onItemDragStart and used in onItemDragEnd.
        RecyclerUtils.enableDragAndSwipe(pagesRecycler, new OnItemDragListener() {
            private int fromPosition;

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int toPosition) {
                // Takes the adapter's current row order as the new pageItems so it stays aligned
                // with the reordered config list.
                pageItems = new ArrayList<>(pagesAdapter.getData());
                // Moves the config page from the drag start to the end position, then saves.
                List<ViewConfig.ViewPagerBean.PagesBean> pages = viewModel.getConfig().getValue().getViewPager().getPages();
                // Dragging row 0 to 2 in [A,B,C]: removing A leaves [B,C], and inserting at 2
                // gives [B,C,A].
                pages.add(toPosition, pages.remove(fromPosition));
                saveConfig();
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {

            }

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position) {
                fromPosition = position;
            }
        }, new OnItemSwipeListener() {
            @Override
            public void clearView(RecyclerView.ViewHolder viewHolder, int position) {

            }

            @Override
            public void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isActive) {

            }

            @Override
            public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int position) {

            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                // The same index is removed from pageItems and from the config pages, which keeps
                // the two lists aligned.
                pageItems.remove(position);
                viewModel.getConfig().getValue().getViewPager().getPages().remove(position);
                saveConfig();
                ToastUtil.show(requireActivity(), R.string.message_remove_success);
            }
        });
        adapter.setOnItemClickListener((adapter, view1, position) -> onItemClick(adapter, view1, position));
    }

    /**
     * Finds the ViewPagerBean field by its declared name and assigns the value, so an Integer
     * passed here is unboxed into an int field. If the name is missing or the type does not fit,
     * the error is shown in a toast and printed, and the bean keeps its old value.
     */
    private void setPagerField(String name, Object value) {
        try {
            Field field = ViewConfig.ViewPagerBean.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(viewConfig.getViewPager(), value);
            field.setAccessible(false);
        } catch (Exception e) {
            ToastUtil.show(requireActivity(), e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Fills a new row, or refreshes a given one in place, from a page. The title becomes the text
     * and the URL the tag. The absolute icon path becomes the subtitle only for type 1 with a
     * non-empty icon name; otherwise a reused row keeps its old subtitle.
     */
    public EditorItemBean bindPageItem(int type, ViewConfig.ViewPagerBean.PagesBean page, EditorItemBean item) {
        if (item == null)
            item = new EditorItemBean(type);
        item.setText(page.getIndTitle());

        // only item type 1 shows the indicator icon
        if (page.getIndIcon() != null && !page.getIndIcon().isEmpty()
            && type == 1)
            item.setSubtitle(project.getFile(page.getIndIcon()).getAbsolutePath());
        item.setTag(page.getUrl());

        return item;
    }

    /**
     * Rebuilds every page row, so the row type follows the current indicator style. A list that is
     * already empty skips the clearing step.
     */
    private void refreshPages() {
        if (pageItems != null && !pageItems.isEmpty()) {
            pageItems.clear();
            pagesAdapter.setList(null);
        }
        int type = currentPageType();
        for (ViewConfig.ViewPagerBean.PagesBean page : viewConfig.getViewPager().getPages()) {
            EditorItemBean item = bindPageItem(type, page, null);
            pageItems.add(item);
        }

        pagesAdapter.setList(pageItems);
    }

    /**
     * Saves the view model's current value rather than the viewConfig field.
     */
    private void saveConfig() {
        viewModel.saveConfig(viewModel.getConfig().getValue());
    }

    private ViewConfig currentConfig() {
        return viewModel.getConfig().getValue();
    }

    /**
     * Row type 1 for icon indicator styles and 4 for the others, or -1 when no config is loaded.
     */
    private int currentPageType() {
        if (viewConfig == null) return -1;
        return ViewConfigUtils.isIconStyle(viewConfig.getViewPager().getIndStyle()) ? 1 : 4;
    }

    /**
     * index is both the settings row to relabel and the propertyNames slot to write. selection
     * preselects the stored value.
     */
    public void showOptionDialog(int icon, int title, String[] options, int selection, int index, DialogInterface.OnClickListener listener) {
        ListDialog dialog = new ListDialog(requireActivity());
        dialog.setTitle(title);
        dialog.setIcon(icon);
        dialog.setItems(Arrays.asList(options), selection);
        dialog.setOnItemClickListener((adapter, view, position) ->
            onOptionSelected(index, options, listener, dialog, adapter, view, position));
        dialog.show();
    }

    /**
     * Runs only once, and only when a config is present. Stored style, gravity and transformer
     * values index straight into the label arrays, so they must lie within the arrays' bounds.
     */
    private void buildItems() {
        if (items == null && currentConfig() != null) {
            String pageLimitDesc = requireActivity().getString(R.string.num_page, currentConfig().getViewPager().getOffscreenPageLimit());
            items = new ArrayList<>();

            items.add(createItem(R.drawable.ic_style_24dp,
                R.string.project_item_indicator_style, indStyles[currentConfig().getViewPager().getIndStyle()]));
            items.add(createItem(R.drawable.ic_pin_drop_24dp,
                R.string.project_item_indicator_gravity, indGravities[viewModel.getConfig().getValue().getViewPager().getIndGravity()]));
            items.add(createItem(R.drawable.ic_restore_page_24,
                R.string.config_item_offscreen_page_limit, pageLimitDesc));

            // Row type 5 holds the checked state for the user-swipe switch.
            EditorItemBean userSwipe = new EditorItemBean(5);
            userSwipe.setIcon(R.drawable.ic_touch_24dp);
            userSwipe.setTextResId(R.string.project_item_user_swipe);
            userSwipe.setChecked(viewConfig.getViewPager().isUserInputEnabled());
            items.add(userSwipe);

            transformNames = requireActivity().getResources().getStringArray(R.array.project_transform_names);
            // Row type 8 is built by the factory and carries a description below the title.
            EditorItemBean transform = EditorItemFactory.create(8, R.string.project_item_transform_anim,
                R.drawable.ic_transform_24, transformNames[viewConfig.getViewPager().getTransformer()]);
            transform.setDescription(requireActivity().getString(R.string.project_item_description_transfromer));
            items.add(transform);
        }
    }

    /**
     * Writes the chosen position as the property's int value and saves. It then relabels the row
     * with the option text, runs the caller's listener while the new value is set, and finally
     * dismisses. Picking the second gravity, for example, stores indGravity 1.
     */
    private void onOptionSelected(
        int index,
        String[] options,
        DialogInterface.OnClickListener listener,
        ListDialog dialog,
        BaseQuickAdapter<?, ?> adapter,
        View view,
        int position) {
        setPagerField(propertyNames[index], position);
        viewModel.saveConfig(viewConfig);
        EditorItemBean item = items.get(index);
        item.setTag(options[position]);
        this.adapter.notifyItemChanged(index);
        if (listener != null)
            listener.onClick(dialog, position);
        dialog.dismiss();
    }

    /**
     * Positions 0, 1 and 4 have property names and open list dialogs. Positions 2 and 3 have null
     * names and are handled in the branches below.
     */
    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        EditorItemBean item = items.get(position);
        if (propertyNames[position] != null) {
            if (position == 0) {
                // Captured before the change. The listener rebuilds the pages only when the style
                // moves between icon and non-icon, because only that changes the page row type.
                final boolean initialIcon = ViewConfigUtils
                    .isIconStyle(viewConfig.getViewPager().getIndStyle());
                showOptionDialog(item.getIcon(), item.getTextResId(), indStyles,
                    viewConfig.getViewPager().getIndStyle(), position,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (initialIcon != ViewConfigUtils.isIconStyle(which)) {
                                refreshPages();
                            }
                        }
                    });
            } else if (position == 1)
                showOptionDialog(item.getIcon(), item.getTextResId(), indGravities,
                    viewConfig.getViewPager().getIndGravity(), position, null);
            else if (position == 4)
                showOptionDialog(item.getIcon(), item.getTextResId(), transformNames,
                    viewConfig.getViewPager().getTransformer(), position, null);
        } else if (position == 3) {
            // Flips the stored flag and saves it. It sets the switch view directly as well as
            // notifying the adapter, so the change shows at once.
            boolean swipe = !item.isChecked();
            item.setChecked(swipe);
            viewConfig.getViewPager().setUserInputEnabled(swipe);
            viewModel.saveConfig(viewConfig);
            ((CompoundButton) view.findViewById(R.id.list_switch))
                .setChecked(swipe);
            adapter.notifyItemChanged(position);
        } else if (position == 2) {
            // The limit ranges up to the page count minus one, so 3 pages allow 0 to 2. With fewer
            // than 2 pages a toast shows and no dialog opens.
            int totalPage = viewConfig.getViewPager().getPages().size();
            if (totalPage <= 1) {
                ToastUtil.show(requireActivity(), R.string.message_off_screen_page_limit_no_page);
                return;
            }

            NumberPickDialog dialog = new NumberPickDialog(requireActivity());
            dialog.setValueFormat(R.string.num_page);
            dialog.setMaxValue(totalPage - 1);
            dialog.setValue(viewConfig.getViewPager().getOffscreenPageLimit());
            dialog.setConfirmButton(android.R.string.ok, (dial, value) -> {
                viewConfig.getViewPager().setOffscreenPageLimit(value);
                viewModel.saveConfig(viewConfig);
                item.setTag(requireActivity().getString(R.string.num_page, value));
                adapter.notifyItemRangeChanged(position, 1);
            });
            dialog.show();
        }
    }

    public void savePage(ViewConfig.ViewPagerBean.PagesBean page, EditText urlText, ViewConfig.ViewPagerBean viewPager, EditText nameText, ViewConfig viewConfig, CustomDialog dialog, View view) {
        // A null page means adding a new one.
        if (page == null) page = new ViewConfig.ViewPagerBean.PagesBean();
        Objects.requireNonNull(urlText);
        String url = urlText.getText().toString();
        if (!UrlValidator.getInstance().isValid(url) && !url.startsWith("file://")
            && !url.equals("about:blank")
            && !url.equals("about:none")
            && !url.equals("about:empty")) {
            urlText.setError(requireActivity().getResources().getString(R.string.url_is_illegal));
            return;
        }
        if (ViewConfigUtils.isIconStyle(viewPager.getIndStyle())) {
            if (iconFile == null) {
                ToastUtil.show(requireActivity(), R.string.indicator_icon_not_selected);
                return;
            } else {
                FilePreviewHelper.importFile(requireActivity(), iconFile, project);
                page.setIndIcon(iconFile.getName());
            }
        }

        String title = nameText.getText().toString();
        if (title.trim().isEmpty() && !ViewConfigUtils.allowsEmptyTitle(viewPager.getIndStyle())) {
            nameText.setError(requireActivity().getResources().getString(R.string.not_allowed_to_be_empty));
            return;
        } else {
            page.setUrl(url);
            page.setIndTitle(title);
        }

        // Found by the bean's equals. A new page is appended to both lists, and an existing one
        // updates its row in place at the same index.
        if (!viewPager.getPages().contains(page)) {
            viewPager.getPages().add(page);
            EditorItemBean item = bindPageItem(currentPageType(), page, null);
            pageItems.add(item);
            pagesAdapter.addData(item);
        } else {
            int index = viewPager.getPages().indexOf(page);
            bindPageItem(currentPageType(), page, pageItems.get(index));
            pagesAdapter.notifyItemChanged(index);
        }
        viewModel.saveConfig(viewConfig);
        iconFile = null;
        dialog.dismiss();
    }

    /**
     * Plain row of type 1 whose tag holds the value text shown for the setting.
     */
    private EditorItemBean createItem(int icon, int title, String value) {
        EditorItemBean item = new EditorItemBean(1);
        item.setIcon(icon);
        item.setTextResId(title);
        item.setTag(value);
        return item;
    }

    @SuppressLint("RestrictedApi")
    private void showPageDialog(final ViewConfig.ViewPagerBean.PagesBean pagesBean) {
        ViewConfig viewConfig = viewModel.getConfig().getValue();
        Objects.requireNonNull(viewConfig);
        ViewConfig.ViewPagerBean viewPager = viewConfig.getViewPager();
        iconFile = null;
        CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setTitle(R.string.project_item_browser_page_add);
        dialog.setContentLayout(R.layout.dialog_project_add_page);
        dialog.setIcon(R.drawable.ic_public_24dp);

        EditText url = dialog.findViewById(R.id.url_input);
        EditText name = dialog.findViewById(R.id.name_input);
        LinearLayout iconParent = dialog.findViewById(R.id.icon_parent);
        iconView = iconParent.findViewById(R.id.icon);
        nameView = iconParent.findViewById(R.id.name);
        dialog.setPositiveButton(R.string.complete, null);
        dialog.getPositiveButton().setOnClickListener(v -> savePage(pagesBean, url, viewPager, name, viewConfig, dialog, v));

        dialog.show();
        if (pagesBean != null) {
            url.setText(pagesBean.getUrl());
            name.setText(pagesBean.getIndTitle());

            String iconName = pagesBean.getIndIcon();
            if (iconName != null) {
                // Preloads the page's current icon, so an edit can pass savePage's icon check
                // without a new pick.
                iconFile = project.getFile(iconName);
                showIcon(iconFile);
            }

            DialogHelper.addDeleteButton(requireActivity(), dialog).setOnClickListener((v) -> {
                ToastUtil.show(requireActivity(), R.string.delete_success);
                // The index is found before removal, so the adapter and pageItems drop the same
                // position as the config list.
                int index = viewPager.getPages().indexOf(pagesBean);
                if (index != -1) {
                    viewPager.getPages().remove(pagesBean);
                    pagesAdapter.removeAt(index);
                    pageItems.remove(index);
                    viewModel.saveConfig(viewConfig);
                }
                dialog.dismiss();
            });

        }
        // The icon picker row is shown only for icon indicator styles.
        if (!ViewConfigUtils.isIconStyle(viewModel.getConfig().getValue().getViewPager().getIndStyle()))
            iconParent.setVisibility(View.GONE);
        else {
            iconParent.setOnClickListener(this::showIconPicker);
        }
    }

    private void showIconPicker(View view) {
        IconDialog iconDialog = new IconDialog(this);
        // These request codes are the ones matched in onActivityResult.
        iconDialog.setDocumentRequestCode(2);
        iconDialog.setGalleryRequestCode(3);
        iconDialog.setTitle(R.string.select_icon);
        iconDialog.show();
    }

    private void onPageClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Uses the viewConfig field's page list, whose order matches the page rows.
        showPageDialog(viewConfig.getViewPager().getPages().get(position));
    }

    private void onAddClick(View view) {
        showPageDialog(null);

    }

    private void showIcon(File file) {
        FilePreviewHelper.showPreview(iconView, nameView, file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // request codes as passed to the icon dialog: 2 for a picked file, 3 for the image picker
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            iconFile = FileResultUtils.getResultFile(data);
            showIcon(iconFile);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            final List<String> paths = Matisse.obtainPathResult(data);
            // Only the first selected path is used.
            File imageFile = new File(paths.get(0));
            // A file over the size limit shows a toast and keeps the previous icon. This branch
            // returns before super.onActivityResult is called.
            if (imageFile.length() > EditorConfig.getMaxFileSize()) {
                ToastUtil.show(requireActivity(),
                    R.string.file_is_too_large);
                return;
            } else {
                iconFile = imageFile;
                showIcon(iconFile);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyEvent(int key, KeyEvent event) {
        // Key events are never consumed here.
        return false;
    }
}
