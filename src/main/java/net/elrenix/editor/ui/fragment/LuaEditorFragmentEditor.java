/*
 * Hosts a Lua code editor that keeps several files open as tabs, shows one of them at a time and
 * writes it back to disk whenever the file changes or the fragment pauses, stops or is torn down.
 * openFile reads a file into currentFile and the editor, then selectPage records or selects its
 * FileBean in openFiles and moves the tab indicator through IndicatorController and
 * FragmentContainerHelper. saveContent stores the cursor in CursorPositionCache, mirrors the text
 * into TextViewModel, can stage a code-cache snapshot, and writes the file. Import analysis,
 * grammar check, the function list and name highlighting call Lua through a LuaSupport set up in
 * onCreate and used from onViewCreated onward.
 */
package net.elrenix.editor.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androlua.LuaDexLoader;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.luajava.LuaTable;

import hange.litefileloader.FileListItem;
import hange.litefileloader.util.FileNameUtil;
import hange.litefileloader.util.StringArrayUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elrenix.R;
import net.elrenix.core.LuaSupport;
import net.elrenix.core.ui.indicator.IndicatorController;
import net.elrenix.core.util.AppUtil;
import net.elrenix.template.FileBrowserDialog;
import net.elrenix.filepreview.CursorPositionCache;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.filepreview.ExampleMenuBuilder;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.TextViewModel;
import net.elrenix.editor.adapter.StringListAdapter;
import net.elrenix.data.DataUtil;
import net.elrenix.data.ModelStore;
import net.elrenix.editor.bean.FileBean;
import net.elrenix.editor.bean.ModuleConfigBean;
import net.elrenix.editor.ui.fragment.module.ModuleCreateFragment;
import net.elrenix.common.env.CodeCacheConfig;
import net.elrenix.util.ToastUtil;
import net.elrenix.util.DensityUtil;
import net.elrenix.lua.host.LuaHost;
import net.elrenix.project.ProjectRunner;
import net.elrenix.project.ProjectInfo;
import net.elrenix.ui.FragmentRegistry;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.ListDialog;
import net.elrenix.ui.view.luaeditor.LuaEditor;
import net.elrenix.ui.view.luaeditor.myopicmobile.textwarrior.common.EditorLanguages;
import net.lucode.hackware.magicindicator.FragmentContainerHelper;

import org.apache.commons.io.FileUtils;

public class LuaEditorFragmentEditor extends EditorFragment {
    /**
     * Extensions that isEditableFile compares a file's extension against; only matching files can
     * be opened from the file browser.
     */
    private final String[] fileTypes = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * The editor view, looked up in onViewCreated; it is null before the view exists.
     */
    private LuaEditor editor;
    /**
     * File whose text is in the editor and that saveContent writes to. onCreate sets it from the
     * arguments only if the file exists, and openFile sets it only after a read succeeds.
     */
    private File currentFile;
    /**
     * Read from the arguments in onCreate. When false, saveContent skips cursor, view model and
     * cache work but still writes the file, and the menu is cut down.
     */
    private boolean editable = true;
    /**
     * Set from the lua_debug_mode argument; in this mode no LuaSupport is prepared and the
     * Lua-backed menu items are hidden.
     */
    private boolean debugMode = false;
    /**
     * Fragment-scoped holder of the editor text, created in onViewCreated only when editable;
     * openFile and saveContent push text into it and an observer pushes it back into the editor.
     */
    private TextViewModel contentViewModel;
    /**
     * Activity-scoped model that receives the tab titles from refreshTabs and, in onStop, the open
     * file list and current path so they outlast this view.
     */
    private EditorViewModel editorViewModel;
    /**
     * Cache filled by getClasses and passed to the Lua import and name functions; onDestroy clears
     * and drops it.
     */
    private LuaTable classesTable;
    private LuaSupport luaSupport;
    /**
     * Cursor offsets keyed by absolute path; openFile treats -1 from it as no saved position.
     */
    private CursorPositionCache cursorCache;
    /**
     * Popup menu of example snippets built in setupSymbolBar; it stays null when the project has
     * no examples.
     */
    private MenuBuilder optionsMenu;
    /**
     * Open tabs in display order; an index into this list is the same index the indicator uses.
     */
    private List<FileBean> openFiles = new ArrayList<>();
    /**
     * Tab entry of the file now shown; it must be an element of openFiles for the index lookups to
     * work.
     */
    private FileBean currentFileBean;
    private IndicatorController indicatorController;
    /**
     * Drives page selection on the indicator. It is created by refreshTabs, and selectPage calls
     * refreshTabs first when it is still null.
     */
    private FragmentContainerHelper containerHelper;

    /**
     * Compares each tab's stored absolute path string with the file's absolute path; if several
     * match, the last one wins, and null means the file has no tab yet.
     */
    private FileBean findFileBean(File file) {
        FileBean current = null;
        for (FileBean fileBean : openFiles) {
            if (fileBean.file.equals(file.getAbsolutePath())) {
                current = fileBean;
            }
        }
        return current;
    }

    /**
     * Builds a tab title from the file name, prefixed with the parent folder's name when an open
     * tab already uses the same bare name. For example, with a tab named main.lua open, opening
     * lib/main.lua yields lib/main.lua while the first tab keeps main.lua.
     */
    private String getFileName(File file) {
        boolean exists = false;
        for (FileBean fileBean : openFiles) {
            if (fileBean.name.equals(file.getName())) {
                exists = true;
            }
        }
        if (exists) {
            return file.getParentFile().getName() + File.separatorChar + file.getName();
        }
        return file.getName();
    }

    /**
     * Called by openFile after currentFile has been set to the same file. A file without a tab
     * gets a new FileBean appended and becomes current; a known file only becomes current and the
     * indicator moves to its index.
     */
    private void selectPage(File file) {
        FileBean fileBean = findFileBean(file);
        if (fileBean == null) {
            FileBean newFileBean = new FileBean();
            // Built from currentFile rather than the parameter; the only caller assigns
            // currentFile to that file just before, so both refer to the same file.
            newFileBean.file = currentFile.getAbsolutePath();
            newFileBean.name = getFileName(currentFile);
            openFiles.add(newFileBean);
            currentFileBean = newFileBean;
            // Before the first refreshTabs there is no container helper, so the whole tab strip is
            // built at once; afterwards the new title is appended incrementally.
            if (containerHelper == null) {
                refreshTabs();
            } else {
                indicatorController.addTitle(newFileBean.name);
                // The indicator is shown here once a second tab appears; refreshTabs hides it
                // again when only one remains.
                if (openFiles.size() > 1) {
                    getEditorHost().setIndicatorVisible(true);
                }
                containerHelper.handlePageSelected(openFiles.indexOf(currentFileBean), true);
            }
        } else {
            // Ensures containerHelper exists before the selection call below uses it.
            if (containerHelper == null) {
                refreshTabs();
            }
            currentFileBean = fileBean;
            containerHelper.handlePageSelected(openFiles.indexOf(fileBean), true);
            Log.d("", "handlePageSelected:" + openFiles.indexOf(currentFileBean));
        }
    }

    /**
     * Uses the extension as returned by FileNameUtil, so a file without an extension matches only
     * if fileTypes contains that result.
     */
    private boolean isEditableFile(File file) {
        String ext = FileNameUtil.getExtension(file.getName());
        return StringArrayUtil.contains(fileTypes, ext);
    }

    /**
     * Inserts the snippet at the cursor; returning true tells the menu the click was handled.
     */
    private boolean pasteExample(ModuleConfigBean.ExampleListBean exampleListBean, MenuItem item) {
        editor.paste(exampleListBean.content);
        return true;
    }

    /**
     * The action entry opens the example menu as a popup anchored at the tapped chip; any other
     * chip inserts its symbol text.
     */
    private void onSymbolClick(List<String> symbolList, String actionStr, BaseQuickAdapter<?, ?> adapter, View view, int position) {
        String item = symbolList.get(position);
        if (item.equals(actionStr)) {
            MenuPopupHelper helper = new MenuPopupHelper(requireActivity(), optionsMenu, view);
            helper.show();
        } else {
            editor.paste(item);
        }
    }

    /**
     * Ignores a tap on the file already open, refuses view.json and control.json outright, and
     * otherwise opens the file only if its extension is editable, closing the browser after
     * switching.
     */
    private void onFileItemClick(FileBrowserDialog fileBrowserDialog, RecyclerView.Adapter adapter, View view, FileListItem fileListItem, int position) {
        File file = fileListItem.getFile();
        if (file.equals(currentFile)) {
            return;
        }
        if (file.getName().equals("view.json") || file.getName().equals("control.json")) {
            ToastUtil.show(requireActivity(), R.string.message_file_cannot_be_edited);
            return;
        }

        if (isEditableFile(file)) {
            openFile(file);
            ToastUtil.show(requireActivity(), requireActivity().getString(R.string.message_luaeditor_file_switch, file.getName()));
            fileBrowserDialog.dismiss();
        } else {
            ToastUtil.show(requireActivity(), R.string.message_file_type_cannot_be_edited);
        }
    }

    /**
     * Runs on the UI thread with the String[] from fiximport. An empty array closes the dialog
     * with a toast; otherwise the spinner is hidden and the same dialog is turned into a
     * selectable list.
     */
    private void showImportResult(Object result, ListDialog dialog, ProgressBar progressBar) {
        String[] importList = ((String[]) result);
        if (importList.length == 0) {
            dialog.dismiss();
            ToastUtil.show(requireActivity(), R.string.message_no_result);
        } else {
            progressBar.setVisibility(View.GONE);
            showImportAnalysisDialog(dialog, importList);
        }
    }

    /**
     * Runs on the worker thread started from the menu. Lua's fiximport reads the file on disk,
     * which is why the menu handler saves first, and gets the class table; only a String[] result
     * is shown, anything else just closes the dialog.
     */
    private void runImportAnalysis(ListDialog dialog, ProgressBar progressBar) {
        classesTable = getClasses();
        Object data = luaSupport.runFunction("fiximport", currentFile.getAbsolutePath(), classesTable);

        if (data instanceof String[]) {
            requireActivity().runOnUiThread(() -> showImportResult(data, dialog, progressBar));
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Entry point used by the worker thread.
     */
    private void startImportAnalysis(ListDialog dialog, ProgressBar progressBar) {
        runImportAnalysis(dialog, progressBar);
    }

    /**
     * lineList runs parallel to the function names, so the tapped position picks the matching
     * entry; it is parsed through its string form, so it must print as a plain integer.
     */
    private void selectFunction(ArrayList<?> lineList, ListDialog funcListDialog, BaseQuickAdapter<?, ?> funcAdapter, View view, int index) {
        int line = Integer.parseInt(String.valueOf(lineList.get(index)));
        getLuaEditor().setSelection(line);
        funcListDialog.dismiss();
    }

    /**
     * Skips setText when the text is already identical. openFile calls this and then the view
     * model observer fires with the same value, so the second call does nothing.
     */
    private void updateEditorText(String content) {
        if (!content.equals(editor.getText().toString())) {
            editor.setText(content);
        }
    }

    /**
     * Inserts the selected imports, preceded by a newline so they start on their own line.
     */
    private void insertImportText(ListDialog dialog, DialogInterface dialogInterface, int which) {
        String result = buildImportText(dialog);
        getLuaEditor().insert(-1, "\n" + result);
    }

    /**
     * Copies the same import text that insertImportText would insert.
     */
    private void copyImportText(ListDialog dialog, DialogInterface dialogInterface, int which) {
        String result = buildImportText(dialog);
        AppUtil.copyText(requireActivity(), result);
        ToastUtil.show(requireActivity(), R.string.message_copy_success);
    }

    /**
     * Registered after the dialog is shown, since it needs the dialog's file fragment.
     */
    private void bindFileListListener(FileBrowserDialog dialog) {
        dialog.getFileFragment().setOnFileClickListener((adapter, view, fileListItem, position) -> onFileItemClick(dialog, adapter, view, fileListItem, position));
    }

    /**
     * The search text is used as a regular expression by String.replaceAll, so "a.c" also matches
     * "abc", and $ or \ in the replacement are special. An invalid pattern throws, and the message
     * is shown on the TextInputLayout two parents above the field with the dialog left open.
     */
    private void replaceAllText(EditText originalText, TextInputEditText targetText, CustomDialog dialog, View view) {
        String target = originalText.getText().toString();
        String replace = targetText.getText().toString();

        String text = getLuaEditor().getText().toString();
        try {
            text = text.replaceAll(target, replace);
            // The old selection end is taken before setText so the cursor returns to the same
            // offset after the replacement.
            int cursorPosition = getLuaEditor().getSelectionEnd();
            getLuaEditor().setText(text);
            getLuaEditor().setSelection(cursorPosition);
            dialog.dismiss();
            ToastUtil.show(requireActivity(), R.string.message_replace_success);
        } catch (Exception e) {
            ((TextInputLayout) originalText.getParent().getParent()).setError(e.toString());
        }
    }

    /**
     * Opens the keyboard for the search field inside the dialog's window.
     */
    private void showSoftInput(CustomDialog dialog, EditText target) {
        DensityUtil.showSoftInput(requireContext(), dialog.getWindow(), target);
    }

    /**
     * Fills the horizontal symbol bar from EditorConfig and, when the project's modules provide
     * examples, builds optionsMenu with one submenu per key of the map from ExampleMenuBuilder.
     * RestrictedApi is suppressed because MenuBuilder and MenuPopupHelper are library-internal
     * classes.
     */
    @SuppressLint("RestrictedApi")
    private void setupSymbolBar() {
        String actionStr = requireActivity().getString(R.string.title_action);

        RecyclerView symbolBar = requireView().findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        symbolBar.setLayoutManager(layoutManager);

        List<String> symbolList = DataUtil.asList(EditorConfig.getSymbols());
        StringListAdapter adapter = new StringListAdapter(R.layout.list_item_code_symbol, symbolList);
        symbolBar.setAdapter(adapter);

        adapter.setOnItemClickListener((adapter1, view, position) ->
                onSymbolClick(symbolList, actionStr, adapter1, view, position)
        );
        // Examples come from the current project's module config, so without a view model or a
        // loaded project only the plain symbols are shown.
        if (editorViewModel != null) {
            if (editorViewModel.getProject() != null) {
                if (editorViewModel.getProject() != null && editorViewModel.getProject().getValue() != null) {
                    ProjectInfo info = editorViewModel.getProject().getValue();
                    LinkedHashMap<String, List<ModuleConfigBean.ExampleListBean>> examples = ExampleMenuBuilder.build(requireActivity(), info.getConfig().getModules());
                    if (examples.size() > 0) {
                        optionsMenu = new MenuBuilder(requireActivity());
                        for (Map.Entry<String, List<ModuleConfigBean.ExampleListBean>> entry : examples.entrySet()) {
                            String title = entry.getKey();
                            List<ModuleConfigBean.ExampleListBean> exampleList = entry.getValue();

                            SubMenu subMenu = optionsMenu.addSubMenu(title);
                            for (ModuleConfigBean.ExampleListBean exampleListBean : exampleList) {
                                subMenu.add(exampleListBean.name).setOnMenuItemClickListener(item -> pasteExample(exampleListBean, item));
                            }
                        }
                        // The action entry goes to the front of the bar and is added only when
                        // optionsMenu was built, so tapping it always has a menu to show.
                        adapter.addData(0, actionStr);
                    }
                }
            }
        }
    }

    public LuaEditor getLuaEditor() {
        return this.editor;
    }

    /**
     * Rebuilds the whole tab strip from openFiles: titles go to the view model, a new
     * FragmentContainerHelper is bound to the indicator, and the current tab is selected. If
     * currentFileBean is not in the list, indexOf gives -1.
     */
    private void refreshTabs() {
        String[] titles = new String[openFiles.size()];
        for (int i = 0; i < openFiles.size(); i++) {
            Log.d("", openFiles.get(i).name);
            titles[i] = openFiles.get(i).name;
        }
        editorViewModel.setNames(titles);
        containerHelper = new FragmentContainerHelper(indicatorController.magicIndicator);
        containerHelper.handlePageSelected(openFiles.indexOf(currentFileBean));
        // A single tab hides the indicator; showing it is left to selectPage.
        if (openFiles.size() == 1) {
            getEditorHost().setIndicatorVisible(false);
        }
    }

    /**
     * Receives the tab indicator from the host. A tap opens that tab if its file still exists, a
     * long press offers to close it, and the indicator is then synced to the current tab.
     */
    @Override
    public void bindIndicator(IndicatorController controller, String[] titles) {
        indicatorController = controller;
        indicatorController.setOnClickListener(new IndicatorController.OnClickListener() {
            // Checks the file on disk first, so a tab whose file was removed outside the editor
            // shows a toast instead of failing to read.
            @Override
            public void onClick(View view, final int index) {
                final File targetFile = new File(openFiles.get(index).file);
                if (targetFile.exists()) {
                    openTabAt(index);
                } else {
                    ToastUtil.show(requireActivity(), R.string.message_open_failed);
                }
            }

            // Closing is refused for the last tab; returning false leaves the long press
            // unhandled.
            @Override
            public boolean onLongClick(View view, final int index) {
                if (openFiles.size() == 1) {
                    return false;
                } else {
                    final FileBean item = openFiles.get(index);
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                    builder.setTitle(requireActivity().getString(R.string.title_close_tab) + " " + item.name)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // Saves the shown file before any switch so its edits reach disk.
                                saveContent();
                                if (currentFileBean == item) {
                                    // switch to another open tab than the one being closed
                                    currentFileBean = openFiles.get(openFiles.get(0) == item ? 1 : 0);
                                    // Runs while the closed tab is still in openFiles, so
                                    // selectPage finds the other tab's FileBean instead of
                                    // creating a new one. For example, closing the current tab at
                                    // index 0 switches to index 1; closing it elsewhere switches
                                    // to index 0.
                                    openFile(new File(currentFileBean.file));
                                }
                                // Removed only after switching, so refreshTabs then computes the
                                // current index within the shortened list.
                                openFiles.remove(item);
                                refreshTabs();
                                ((AppCompatActivity) requireActivity()).getSupportActionBar().setSubtitle(currentFileBean.name);
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    return true;
                }
            }
        });

        indicatorController.getPageChangeListener().onPageSelected(openFiles.indexOf(currentFileBean));
    }

    /**
     * Used after tabs were pruned: if the current tab's file is gone and tabs remain, the first
     * remaining tab is opened.
     */
    private void checkCurrentFileExists() {
        File currentFile = new File(currentFileBean.file);
        if (!currentFile.exists() && !openFiles.isEmpty()) {
            openTabAt(0);
        }
    }

    /**
     * Does nothing without a current file. Cursor, view model and code-cache steps run only when
     * editable, and the file itself is always written.
     */
    private void saveContent() {
        if (editable) {
            if (currentFile == null) {
                return;
            }
            cursorCache.put(currentFile.getAbsolutePath(), editor.getSelectionStart());

            contentViewModel.getText().setValue(editor.getText().toString());

            // The code-cache snapshot needs both the code_auto_cache preference, which defaults to
            // false, and a matching path. ModelStore then stages and saves only when needsCommit
            // reports a change.
            boolean autoCache = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("code_auto_cache", false);
            boolean codeCache = currentFile.getAbsolutePath().endsWith("") || currentFile.getAbsolutePath().endsWith("");

            if (codeCache && autoCache) {
                ModelStore modelStore = new ModelStore();
                if (modelStore.needsCommit(currentFile)) {
                    modelStore.stageCode(currentFile, editor.getText().toString());
                    modelStore.saveCurrent();
                }
            }
        }
        try {
            if (currentFile != null) {
                // Written with the platform default charset, the same one openFile reads with, so
                // the text round-trips consistently; a failed write shows a toast but keeps the
                // editor text.
                FileUtils.writeStringToFile(currentFile, editor.getText().toString(), Charset.defaultCharset());
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show(requireActivity(), R.string.save_failed);
        }
    }

    /**
     * Reuses the dialog that showed the spinner and turns it into a selectable list; the positive
     * button inserts the chosen imports and the negative one copies them.
     */
    private void showImportAnalysisDialog(final ListDialog dialog, String[] importList) {
        List<String> realImportList = DataUtil.asList(importList);
        dialog.setChoiceMode(-1);
        dialog.setItems(realImportList);
        dialog.setHeaderTitle(R.string.title_analysis_result);
        dialog.setPositiveButton(R.string.action_import, (dialogInterface, which) -> insertImportText(dialog, dialogInterface, which));
        dialog.setNegativeButton(android.R.string.copy, (dialogInterface, i) -> copyImportText(dialog, dialogInterface, i));
        dialog.show();
    }

    /**
     * The browser is rooted at external storage and starts in the current file's folder; its
     * callbacks keep currentFile and the tabs in step with renames, deletes and new files.
     */
    private void showFileListDialog() {
        final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String initPath = currentFile.getParent();
        final FileBrowserDialog dialog = FileBrowserDialog.newInstance(rootPath, initPath);

        dialog.show(getParentFragmentManager(), "filelist");
        dialog.setListener(new FileBrowserDialog.FileOperationListener() {
            @Override
            public void onRenamed(File from, File to) {
                // A rename moves both currentFile and the matching tab to the new path, then
                // recomputes the title against the other tab names.
                if (currentFile.getAbsolutePath().equals(from.getAbsolutePath())) {
                    currentFile = to;
                }
                FileBean fileBean = findFileBean(from);
                if (fileBean != null) {
                    fileBean.file = to.getAbsolutePath();
                    fileBean.name = getFileName(to);
                }
                refreshTabs();
            }

            @Override
            public void onDeleted(List<File> deleted) {
                // Drops every tab whose path no longer exists on disk; the size comparison calls
                // checkCurrentFileExists only when something was dropped.
                int count = openFiles.size();
                for (Iterator<FileBean> it = openFiles.iterator(); it.hasNext(); ) {
                    FileBean fileBean = it.next();
                    if (!new File(fileBean.file).exists()) {
                        it.remove();
                    }
                }
                if (count != openFiles.size()) {
                    checkCurrentFileExists();
                }
                refreshTabs();
                for (File f : deleted) {
                    f.delete();
                }
            }

            @Override
            public void onCreated(File created) {
                // Opens the new file, closes the browser 100 ms later if it is still attached, and
                // places the cursor three characters before the end of the text, so a 10-character
                // file gets the cursor at offset 7.
                openFile(created);
                if (dialog.isAdded()) {
                    requireView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.getDialog().dismiss();
                        }
                    }, 100);
                }
                if (contentViewModel.getText().getValue() != null) {
                    editor.setSelection(contentViewModel.getText().getValue().length() - 3);
                }
            }
        });
        // Posted so it runs after the dialog shown above has attached its file list.
        requireView().post(() -> bindFileListListener(dialog));
    }

    /**
     * replaceAllText dismisses the dialog only when the replacement succeeds; on a bad pattern it
     * stays open with the error shown.
     */
    private void showReplaceDialog() {
        final CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setHeaderIcon(R.drawable.ic_baseline_repeat_24);
        dialog.setTitle(R.string.replace_text);
        dialog.setCustomLayout(R.layout.dialog_replace_text);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();

        final EditText originalText = dialog.findViewById(R.id.original_edit_text);
        final TextInputEditText targetText = dialog.findViewById(R.id.edit_text);

        dialog.getPositiveButton().setOnClickListener(view -> replaceAllText(originalText, targetText, dialog, view));

        // Posted so the keyboard request happens once the field is attached to the dialog's
        // window.
        originalText.post(() -> showSoftInput(dialog, originalText));
    }

    /**
     * Sets currentFileBean before opening, so selectPage finds an existing tab rather than adding
     * one.
     */
    private void openTabAt(int index) {
        currentFileBean = openFiles.get(index);
        openFile(new File(currentFileBean.file));
    }

    /**
     * Wraps each selected class in an import statement, one per line without a trailing newline;
     * selecting "java.io.File" and "android.view.View" gives import "java.io.File" then import
     * "android.view.View" on the next line.
     */
    private String buildImportText(ListDialog dialog) {
        StringBuilder sb = new StringBuilder();
        List<String> lastImportList = dialog.getAdapter().getSelectedItems();
        for (int i = 0; i < lastImportList.size(); i++) {
            String importString = lastImportList.get(i);

            sb.append(String.format("import \"%s\"", importString));

            if (i + 1 != lastImportList.size()) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Same as the three-argument form with the log flag off.
     */
    public static LuaEditorFragmentEditor newInstance(String path, boolean editable) {
        return newInstance(path, editable, false);
    }

    /**
     * With a null path no arguments are set at all, so onCreate keeps editable true and debugMode
     * false.
     */
    public static LuaEditorFragmentEditor newInstance(String path, boolean editable, boolean showLog) {
        LuaEditorFragmentEditor fragment = new LuaEditorFragmentEditor();
        if (path != null) {
            Bundle bundle = new Bundle();
            bundle.putString("content", path);
            bundle.putBoolean("", editable);
            bundle.putBoolean("lua_debug_mode", showLog);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Never consumes key events; they go on to other handlers.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {

        return false;
    }

    /**
     * No pager is provided.
     */
    @Override
    public ViewPager getViewPager() {
        return null;
    }

    @Keep
    public LuaTable getClasses() {
        if (classesTable != null)
            return classesTable;
        classesTable = (LuaTable) luaSupport.doFile("fusionproject/pages/javaapi/android.lua");
        return classesTable;
    }

    @Keep
    public LuaDexLoader getLuaDexLoader() {
        return luaSupport.getLuaDexLoader();
    }

    @Keep
    public LuaSupport getLuaSupport() {
        return luaSupport;
    }

    /**
     * Saves the previous file first only when switching to a different one. The whole file is read
     * before currentFile changes, so a failed read leaves the old file current and only shows a
     * toast. Editable mode goes through the view model and restores the cached cursor; read-only
     * mode just sets the text.
     */
    public void openFile(File file) {
        if (currentFile != null && !file.equals(currentFile)) {
            saveContent();
        }
        try {
            String fileContent = FileUtils.readFileToString(file, Charset.defaultCharset());
            currentFile = file;

            if (editable) {
                contentViewModel.getText().setValue(fileContent);
                updateEditorText(fileContent);
                int savedCursorPos = cursorCache.get(file.getAbsolutePath());
                if (savedCursorPos != -1) {
                    getLuaEditor().setSelection(savedCursorPos);
                }
            } else {
                getLuaEditor().setText(fileContent);
            }
            // Tabs and the subtitle are handled only when the fragment sits inside an editor host.
            if (getEditorHost() != null) {
                // Switch
                selectPage(currentFile);
                if (currentFileBean != null) {
                    ((AppCompatActivity) requireActivity()).getSupportActionBar().setSubtitle(currentFileBean.name);
                }
            }
        } catch (IOException e) {
            Log.d("", e.toString());
            e.printStackTrace();
            ToastUtil.show(requireActivity(), R.string.message_open_failed);
        }
    }

    /**
     * Restores text saved by onSaveInstanceState when the editor already exists; onViewCreated
     * does the same restore.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && getLuaEditor() != null) {
            if (savedInstanceState.containsKey("data_key")) {
                getLuaEditor().setText(savedInstanceState.getString("data_key"));
            }
        }
    }

    /**
     * Reads the arguments, keeps the instance across configuration changes so fields such as
     * openFiles and luaSupport survive, and prepares Lua for the editable, non-debug case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the arguments are read below, so editable still holds its initial true here
        // and the activity-scoped model is fetched in every case.
        if (editable) {
            editorViewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        }
        cursorCache = new CursorPositionCache(requireActivity());
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            String filePath = getArguments().getString("content");
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    currentFile = file;
                }
            }
            editable = getArguments().getBoolean("", true);
            debugMode = getArguments().getBoolean("lua_debug_mode", false);
        }

        if (editable && !debugMode) {
            Activity activity = requireActivity();
            // Shares the host activity's LuaSupport when it offers one; otherwise a private
            // instance is created and initialised.
            if (activity instanceof LuaHost) {
                LuaHost host = (LuaHost) activity;
                luaSupport = host.getLuaSupport();
            }
            if (luaSupport == null) {
                luaSupport = new LuaSupport((AppCompatActivity) requireActivity());
                luaSupport.init();
            }
            luaSupport.doFile("");
        }
    }

    /**
     * Read-only and debug modes hide every item except the go group, done, undo and redo, and drop
     * the function-list entry from the go submenu because it calls Lua.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.lua_editor_menu, menu);
        if (!editable || debugMode) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() != R.id.edit_group_go &&
                        item.getItemId() != R.id.action_done &&
                        item.getItemId() != R.id.edit_undo &&
                        item.getItemId() != R.id.edit_redo) {
                    item.setVisible(false);
                } else if (item.getItemId() == R.id.edit_group_go) {
                    item.getSubMenu().removeItem(R.id.edit_function);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lua_editor, container, false);
    }

    /**
     * Writes the file, then releases the cached class table.
     */
    @Override
    public void onDestroy() {
        saveContent();
        super.onDestroy();

        if (classesTable != null) {
            classesTable.clear();
            classesTable = null;
        }
    }

    /**
     * Each teardown step saves again; after the first write the later ones rewrite the same text.
     */
    @Override
    public void onDestroyView() {
        saveContent();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("", "onDetach save");
        saveContent();
        super.onDetach();
    }

    /**
     * Handles every editor menu action and always returns the superclass result, even for items
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_code_cache) {
            Bundle bundle = new Bundle();
            bundle.putString("local_history_name_key", DataUtil.getHistoryName(currentFile.getAbsolutePath()));

            GeneralActivity.startWithExtras(requireActivity(), FragmentRegistry.getTypeEditor(), bundle);
        } else if (i == R.id.action_run) {
            // Saves first so the run uses the text on disk.
            saveContent();
            if (getEditorHost() != null) {
                getEditorHost().runFile(currentFileBean.file);
            }
        } else if (i == R.id.edit_undo) {
            getLuaEditor().undo();
        } else if (i == R.id.action_replace) {
            showReplaceDialog();
        } else if (i == R.id.edit_redo) {
            getLuaEditor().redo();
        } else if (i == R.id.edit_format) {
            getLuaEditor().format();
        } else if (i == R.id.edit_grammar_check) {
            // Lua's loadstring returns nil plus an error message when parsing fails, and the
            // snippet returns that message, so null means the code parsed.
            Object data = luaSupport.doString("src=... _,data = loadstring(src.toString()) return data", getLuaEditor().getText());

            if (data == null) {
                ToastUtil.show(requireActivity(), R.string.prompt_no_grammatical_errors);
            } else {
                ToastUtil.showError(requireActivity(), String.valueOf(data));
            }
        } else if (i == R.id.edit_import_analysis) {
            saveContent();
            // The dialog starts with a spinner while analysis runs on a separate thread; the cast
            // assumes setView placed the spinner in a LinearLayout. With small_padding 8 px the
            // spinner gets 8 px above and 24 px below.
            final ListDialog dialog = new ListDialog(requireActivity());
            ProgressBar progressBar = new ProgressBar(requireActivity());
            dialog.setView(progressBar);
            int margin = requireActivity().getResources().getDimensionPixelOffset(R.dimen.small_padding);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = margin * 3;
            params.topMargin = margin;
            dialog.show();
            new Thread(() -> startImportAnalysis(dialog, progressBar)).start();
        } else if (i == R.id.edit_search) {
            editor.search();
        } else if (i == R.id.edit_function) {
            // getStructureList is expected to return a list holding two parallel lists, function
            // names first and their lines second; any other result leaves the menu action silent.
            Object data = getLuaSupport().runFunction("getStructureList", getLuaEditor().getText().toString());

            if (data instanceof ArrayList) {
                ArrayList<?> list = (ArrayList<?>) data;
                final ArrayList<String> funcNameList = (ArrayList<String>) list.get(0);
                final ArrayList<?> lineList = (ArrayList<?>) list.get(1);
                final ListDialog dialog = new ListDialog(requireActivity());
                dialog.setHeaderTitle(R.string.edit_function);
                dialog.setItems(funcNameList);
                dialog.setOnItemClickListener((adapter, view, position) -> selectFunction(lineList, dialog, adapter, view, position));
                dialog.setupList();
                dialog.show();
            }
        } else if (i == R.id.edit_jump) {
            getLuaEditor().startGotoMode();
        } else if (i == R.id.menu_editor_file) {
            showFileListDialog();
        } else if (i == R.id.edit_manual) {
            ProjectRunner.open(requireActivity(), CodeCacheConfig.getWorkDir(requireActivity()).getAbsolutePath(), "luadoc");
        } else if (i == R.id.edit_java) {
            ProjectRunner.open(requireActivity(), CodeCacheConfig.getWorkDir(requireActivity()).getAbsolutePath(), "javaapi");
        } else if (i == R.id.item_logcat) {
            ProjectRunner.open(requireActivity(), CodeCacheConfig.getWorkDir(requireActivity()).getAbsolutePath(), "logcat");
        } else if (i == R.id.item_create_module) {
            if (currentFile.getAbsolutePath().endsWith("")) {
                GeneralActivity.startWithExtras(requireContext(), FragmentRegistry.getTypeEditorHelp(), ModuleCreateFragment.createArguments(currentFile.getAbsolutePath()));
            } else {
                ToastUtil.show(requireContext(), R.string.message_only_lua_file);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        saveContent();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the editor text only when it is non-empty; both restore paths look for this key.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getLuaEditor() != null) {
            if (!TextUtils.isEmpty(editor.getText().toString())) {
                outState.putString("data_key", editor.getText().toString());
            }
        }
    }

    /**
     * Publishes the tab list and current path to the activity-scoped model only when more than one
     * tab is open, matching the check onViewCreated uses before restoring them.
     */
    @Override
    public void onStop() {
        if (editorViewModel != null) {
            if (getEditorHost() != null) {
                if (openFiles.size() > 1) {
                    editorViewModel.getFiles().setValue(openFiles);
                    editorViewModel.setPath(currentFileBean.file);
                }
            }
        }
        Log.d("", "onStop save");
        saveContent();
        super.onStop();
    }

    /**
     * Sets up the view in order: text model, editor, language and Lua name registration, loading
     * view, symbol bar, then restored text. Editable mode restores a multi-tab list and starts
     * observing the text model; read-only mode opens currentFile directly.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (editable) {
            contentViewModel = new ViewModelProvider(this).get(TextViewModel.class);
        }
        editor = view.findViewById(R.id.editor);
        if (editable && !debugMode) {
            getLuaEditor().setLanguage(EditorLanguages.getInstance());
            // Hands the class table and the editor to the Lua function execAddNames, so getClasses
            // loads the table here at the latest.
            luaSupport.runFunction("execAddNames", getClasses(), getLuaEditor());
        } else if (debugMode) {
            getLuaEditor().setLanguage(EditorLanguages.getInstance());
        }
        if (getEditorHost() != null) {
            getLuaEditor().bindLoadingView(getEditorHost().getLoadingView());
        }
        setupSymbolBar();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("data_key")) {
                getLuaEditor().setText(savedInstanceState.getString("data_key"));
            }
        }

        if (editable) {
            List<FileBean> savedFiles = editorViewModel.getFiles().getValue();
            if (savedFiles != null && savedFiles.size() > 1) {
                openFiles = savedFiles;
            }
            // Pushes model text into the editor only for the view's lifetime; updateEditorText
            // ignores identical text.
            contentViewModel.getText().observe(getViewLifecycleOwner(), (String content) -> updateEditorText(content));
        } else {
            if (currentFile != null) {
                openFile(currentFile);
            }
        }
    }
}
