/*
 * Edits a page's WebView settings and its list of web control rules. Setting rows come from the
 * WebViewBean held in the PageConfigViewModel scoped to the parent fragment. Toggle rows flip a
 * boolean field by reflection, and choice rows open a ListDialog; each change then saves the whole
 * config through the view model. Rules are loaded from control.json in the page directory into
 * controlBeans, which backs the rule adapter and is handed to WebControlDialogFragment; each add,
 * edit or removal rewrites the whole file as JSON. onCreateView must run before onViewCreated,
 * because it sets webViewConfig and configFile, which the list setup reads.
 */
package net.elrenix.editor.ui.fragment.viewedit.webco;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrenix.R;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.common.list.helper.EditorItemFactory;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.viewmodel.PageConfigViewModel;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.config.WebControlBean;
import net.elrenix.core.util.FileUtil;
import net.elrenix.data.DataUtil;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.editor.ui.fragment.page.KeyFragment;
import net.elrenix.ui.adapter.MenuAdapter;
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;
import net.elrenix.ui.dialog.InputDialog;
import net.elrenix.ui.dialog.ListDialog;
import net.elrenix.util.ToastUtil;

public class WebControlFragment extends KeyFragment {

    /**
     * The same object the view model's config holds, so changing its fields and then calling
     * applyWebViewConfig stores the change.
     */
    private ViewConfig.WebViewBean webViewConfig;

    private PageConfigViewModel viewModel;

    private RecyclerView controlRecyclerView;

    /**
     * One list shared by the rule adapter, the dialog fragment and saveControls, so a change made
     * through any of them is seen by all.
     */
    private List<WebControlBean> controlBeans;

    private MenuAdapter<WebControlBean, GeneralCheckViewHolder> controlAdapter;

    private File configFile;

    /**
     * Names and codes are parallel by index; the code expects userAgentNames to have one extra
     * last entry for a custom agent, so with 3 codes there are 4 names and index 3 means custom.
     */
    private String[] darkModeNames, openOtherAppNames, userAgentNames, userAgentCodes;

    /**
     * Row order matches settingKeys, because both are indexed by the clicked position.
     */
    List<EditorItemBean> items = new ArrayList<>();

    /**
     * Indexed by row position: a non-null entry names the boolean field of WebViewBean that the
     * row toggles, and null marks a row that opens a choice dialog. Its order must follow
     * loadMenuItems: night mode, open other app, color mode, user agent, PC mode, JavaScript.
     */
    private String[] settingKeys = new String[]{
            null,
            null,
            "colorMode",
            null,
            "pcMode",
            "javaScriptEnabled"
    };

    private void onControlItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes controlBeans directly, since that list backs the adapter.
        WebControlBean control = controlBeans.get(position);
        showControlDialog(control);
    }

    private void onAddControlClick(View view) {
        showControlDialog(null);
    }

    private ImageView removeControlButton;

    /**
     * Removal only happens in check mode. Each checked rule leaves the adapter's list, which is
     * controlBeans, then the file is rewritten once. Outside check mode only the delete button is
     * refreshed.
     */
    private void onRemoveControlClick(View view) {
        if (controlAdapter.isCheckMode()) {
            for (WebControlBean control : controlAdapter.getCheckedItems()) {
                controlAdapter.remove(control);
            }
            saveControls();
        }

        FilePreviewHelper.updateDeleteButton(controlAdapter, removeControlButton);
    }

    private void setupControlList(RecyclerView recyclerView) {
        WebControlBean[] controls;
        try {
            // A missing file or malformed JSON falls into the catch; Gson also returns null for
            // empty input, and both cases give an empty list.
            controls = new Gson().fromJson(FileUtil.read(configFile), WebControlBean[].class);
        } catch (Exception e) {
            controls = null;
        }
        if (controls == null)
            controlBeans = new ArrayList<>();
        else
            controlBeans = DataUtil.toList(controls);

        controlAdapter = new MenuAdapter<WebControlBean, GeneralCheckViewHolder>(
                R.layout.list_item_text_check, controlBeans) {

            @Override
            protected void convert(GeneralCheckViewHolder helper, WebControlBean item) {
                // Each rule row shows only its host.
                helper.setText(R.id.name, item.getHost());
            }
        };
        controlAdapter.setOnItemClickListener((adapter, view, position) -> onControlItemClick(adapter, view, position));
        recyclerView.setAdapter(controlAdapter);
    }

    private void setupItemList(RecyclerView recyclerView) {
        loadMenuItems();
        BaseQuickAdapter<EditorItemBean, MyBaseViewHolder> adapter = new EditorItemAdapter(items);

        // 菜单项监听器
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                EditorItemBean item = items.get(position);
                int id = item.getTextResId();

                CompoundButton switchCompat = view
                        .findViewById(R.id.list_switch);
                // Position indexes both items and settingKeys, so a reordered row list would
                // toggle the wrong field.
                String flagName = settingKeys[position];
                // 如果是开关
                if (flagName != null) {
                    // The model, the config field and the switch view are updated together; the
                    // row is not rebound, so the switch is set by hand.
                    item.setChecked(!item.isChecked());
                    setWebViewFlag(flagName, item.isChecked());
                    switchCompat.setChecked(item.isChecked());
                    return;
                }
                // 如果不是开关
                ListDialog choiceDialog;
                switch (id) {
                    // 设置是否开启夜间模式
                    case R.string.night_mode:
                        // The stored dark mode value is used directly as the checked index in the
                        // names array.
                        choiceDialog = createChoiceDialog(item.getIcon(), item.getTextResId(), webViewConfig.getDarkMode(), darkModeNames);
                        choiceDialog
                                .setOnChoiceClickListener((listAdapter, v1, which) -> applyDarkMode(item, adapter, position, choiceDialog, listAdapter, v1, which));
                        choiceDialog.show();
                        break;
                    case R.string.open_other_app:
                        choiceDialog = createChoiceDialog(item.getIcon(), item.getTextResId(), webViewConfig.getOpenOtherPageWays(), openOtherAppNames);
                        choiceDialog
                                .setOnChoiceClickListener((listAdapter, v1, which) -> applyOpenOtherPageWay(item, adapter, position, choiceDialog, listAdapter, v1, which));
                        choiceDialog.show();
                        break;
                    case R.string.web_view_ua:
                        // 设置用户代理
                        int selectedIndex = findUserAgentIndex();
                        choiceDialog = createChoiceDialog(item.getIcon(), item.getTextResId(), selectedIndex, userAgentNames);
                        if (selectedIndex==-1){
                            // 如果任何ua没有被选中，就设置自定义的样本
                            String customUa = userAgentNames[userAgentNames.length - 1];
                            choiceDialog.getChoiceAdapter().setCustomChoice(DataUtil.toCustomChoice(customUa));
                        }
                        choiceDialog.show();
                        // selectedIndex is captured here so the handler can tell whether the
                        // current agent was already custom.
                        choiceDialog.setOnChoiceClickListener((listAdapter, v1, which) -> onUserAgentSelected(choiceDialog, selectedIndex, item, adapter, position, listAdapter, v1, which));
                        break;
                }
            }

            private void applyDarkMode(EditorItemBean item, BaseQuickAdapter<?, ?> adapter, int position, ListDialog choiceDialog, BaseQuickAdapter<?, ?> listAdapter, View v1, int which) {
                // which is the index of the chosen name and is stored as the mode value, so names
                // and stored values share one numbering.
                webViewConfig.setDarkMode(which);
                item.setTag(darkModeNames[which]);
                applyWebViewConfig();
                adapter.notifyItemChanged(position);
                choiceDialog.dismiss();
            }

            private void applyOpenOtherPageWay(EditorItemBean item, BaseQuickAdapter<?, ?> adapter, int position, ListDialog choiceDialog, BaseQuickAdapter<?, ?> listAdapter, View v1, int which) {
                webViewConfig.setOpenOtherPageWays(which);
                item.setTag(openOtherAppNames[which]);
                applyWebViewConfig();
                adapter.notifyItemChanged(position);
                choiceDialog.dismiss();
            }

            private void onUserAgentSelected(ListDialog choiceDialog, int selectedIndex, EditorItemBean item, BaseQuickAdapter<?, ?> adapter, int position, BaseQuickAdapter<?, ?> listAdapter, View v, int which) {
                choiceDialog.dismiss();
                // The last name is the custom entry and has no matching code.
                if (which == (userAgentNames.length - 1)) {
                    // 使用自定义的用户代理
                    InputDialog inputDlg = new InputDialog(requireActivity());
                    // The field is prefilled with the current agent only when it is already
                    // custom; switching away from a preset starts from an empty field.
                    String custom = selectedIndex == -1 ? webViewConfig.getUserAgent() : "";
                    inputDlg.setInputText(custom);
                    inputDlg.setConfirmButton(R.string.complete,
                            (dialog, text) -> applyCustomUserAgent(item, adapter, position, dialog, text));
                    inputDlg.setDialogTitle(R.string.custom_ua);
                    inputDlg.show();
                } else {
                    // 使用预设的用户代理
                    webViewConfig.setUserAgent(userAgentCodes[which]);
                    applyWebViewConfig();
                    item.setTag(userAgentNames[which]);
                    adapter.notifyItemChanged(position);
                }
            }

            private void applyCustomUserAgent(EditorItemBean item, BaseQuickAdapter<?, ?> adapter, int position, Dialog dialog, String text) {
                if (text.isEmpty()) {
                    ToastUtil.show(requireActivity(), R.string.content_is_empty);
                } else {
                    webViewConfig.setUserAgent(text);
                    applyWebViewConfig();
                    // Custom text that equals a preset code is shown with that preset's name; any
                    // other text maps to index userAgentCodes.length, the extra last name. With 3
                    // codes, custom text gives names[3].
                    int userAgentIndex = findUserAgentIndex();
                    int index = userAgentIndex == -1
                            ? userAgentCodes.length
                            : userAgentIndex;
                    item.setTag(userAgentNames[index]);
                    adapter.notifyItemChanged(position);
                }
            }
        };

        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    public static Fragment newInstance() {
        return new WebControlFragment();
    }

    private void applyWebViewConfig() {
        // Saves the whole current config, including webViewConfig, since that object is part of
        // it.
        viewModel.saveConfig(viewModel.getConfig().getValue());
    }

    private void saveControls() {

        // The whole list is serialised each time and overwrites the file, so the file always
        // matches controlBeans after a save.
        String json = new Gson()
                .toJson(controlBeans.toArray(), WebControlBean[].class);
        FileUtil.write(configFile, json);
    }

    private void setWebViewFlag(String flagName, boolean flag) {
        try {
            // Looks the field up by the name from settingKeys; any failure, such as an unknown or
            // non-boolean field, is swallowed and applyWebViewConfig is skipped, so nothing is
            // saved.
            Field field = ViewConfig.WebViewBean.class.getDeclaredField(flagName);
            field.setAccessible(true);
            field.setBoolean(webViewConfig, flag);
            applyWebViewConfig();
            field.setAccessible(false);
        } catch (Exception ignored) {
        }
    }

    private void showControlDialog(WebControlBean control) {
        // The callbacks route edits to updateControl, route new rules to saveControls and redraw
        // the whole rule list on refresh.
        WebControlDialogFragment fragment = new WebControlDialogFragment(control, new WebControlCallback() {
            @Override
            public void onEdit(WebControlBean control, String host, String removes, String script) {
                updateControl(control, host, removes, script);
            }

            @Override
            public void onSave() {
                saveControls();
            }

            @Override
            public void onRefresh() {
                RecyclerView.Adapter<?> adapter = controlRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The dialog gets the live list, so a new rule appended there appears in the adapter
        // without copying.
        fragment.setControls(controlBeans);
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * The row is refreshed only if the rule is still in the list.
     */
    private void updateControl(WebControlBean control, String host, String removes, String script) {
        control.setRemoves(removes);
        control.setScript(script);
        control.setHost(host);

        // Saved before the row refresh, so the file is written whatever the rule's position.
        saveControls();

        int i = controlBeans.indexOf(control);
        if (i != -1) {
            controlAdapter.notifyItemRangeChanged(i, 1);
        }
    }

    private ListDialog createChoiceDialog(int icon, int title, int checkIndex, String[] items) {
        ListDialog dialog = new ListDialog(requireActivity());
        dialog.setDialogTitle(title);
        dialog.setDialogIcon(icon);
        // An unchecked index of -1 selects the last entry, the custom one; with 4 names that is
        // index 3.
        dialog.setChoices(Arrays.asList(items), checkIndex==-1 ? items.length-1 : checkIndex);
        dialog.create();
        return dialog;
    }

    private int findUserAgentIndex() {
        // Callers treat -1 as "no preset code matches".
        return DataUtil.indexOf(webViewConfig.getUserAgent(), userAgentCodes);
    }

    private void loadMenuItems() {
        // The arrays are reloaded on every call, so the names follow the current resources.
        darkModeNames = requireActivity().getResources().getStringArray(R.array.web_view_dark_mode);
        openOtherAppNames = requireActivity().getResources().getStringArray(R.array.web_view_open_other_app);
        userAgentNames = requireActivity().getResources().getStringArray(R.array.web_view_ua_items);
        userAgentCodes = requireActivity().getResources().getStringArray(R.array.web_view_ua_code_items);

        // A new list replaces the old one; the adapter built after this call holds this new list.
        items = new ArrayList<>();
        // 获取选项值
        int selected;
        // Used as an array index without a range check, so the stored value must lie within
        // darkModeNames; the same holds for the next value and openOtherAppNames.
        selected = webViewConfig.getDarkMode();
        items.add(EditorItemFactory.create(1, R.string.night_mode,
                R.drawable.ic_nights_stay_24,
                darkModeNames[selected]));
        selected = webViewConfig.getOpenOtherPageWays();
        items.add(EditorItemFactory.create(1, R.string.open_other_app,
                R.drawable.ic_launch_24,
                openOtherAppNames[selected]));
        EditorItemBean item = new EditorItemBean(7);
        item.setTextResId(R.string.color_mode);
        item.setIcon(R.drawable.ic_invert_colors_24);
        item.setDescription(requireActivity().getString(R.string.description_color_mode));
        item.setChecked(webViewConfig.isColorMode());
        items.add(item);

        item = new EditorItemBean(1);
        item.setTextResId(R.string.web_view_ua);
        item.setIcon(R.drawable.ic_explore_24);
        int uaIndex = findUserAgentIndex();
        // A user agent matching no preset code is labelled with the custom string.
        if (uaIndex == -1) {
            item.setTag(requireActivity().getString(R.string.custom));
        } else {
            item.setTag(userAgentNames[uaIndex]);
        }
        items.add(item);

        item = new EditorItemBean(7);
        item.setTextResId(R.string.pc_mode);
        item.setIcon(R.drawable.ic_computer_24);
        item.setDescription(requireActivity().getString(R.string.description_pc_mode));
        item.setChecked(webViewConfig.isPcMode());
        items.add(item);

        item = new EditorItemBean(5);
        item.setTextResId(R.string.title_item_java_script);
        item.setIcon(R.drawable.ic_logo_javascript);
        item.setChecked(webViewConfig.isJavaScriptEnabled());
        items.add(item);
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // In check mode the key is consumed after the delete button is refreshed; otherwise false
        // lets the key go on to other handlers.
        if (controlAdapter.isCheckMode()) {
            FilePreviewHelper.updateDeleteButton(controlAdapter, removeControlButton);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // 使用父片段作用域的视图模型
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        // 初始化值
        webViewConfig =
                viewModel.getConfig().getValue().getWebView();
        // Rules are kept in control.json inside the page directory taken from the view model's
        // page info.
        configFile = new File(viewModel.getPageInfo().getValue().getDir()
                .getAbsolutePath() + File.separatorChar + "control.json");
        return inflater.inflate(R.layout.fragment_editor_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 使用父片段作用域的视图模型
        viewModel = new ViewModelProvider(requireParentFragment()).get(PageConfigViewModel.class);
        controlRecyclerView = view.findViewById(R.id.web_control_recycler_view);
        controlRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        FilePreviewHelper.addDivider(controlRecyclerView);
        // The rule list is built before the settings list; both read state set in onCreateView.
        setupControlList(controlRecyclerView);
        view.findViewById(R.id.add_web_control)
                .setOnClickListener(v -> onAddControlClick(v));
        removeControlButton = view.findViewById(R.id.remove_web_control);
        removeControlButton.setOnClickListener(v -> onRemoveControlClick(v));

        // A second list, separate from the rule list, holds the WebView setting rows.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        FilePreviewHelper.addDivider(recyclerView);
        setupItemList(recyclerView);
    }
}
