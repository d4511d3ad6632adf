/*
 * Hosts a Lua code editor that loads a file from disk into a LuaEditor, tracks the files opened in
 * it as tab pages, and writes the text back at many lifecycle callbacks. Arguments choose the
 * mode. In view-model mode, text flows through a TextViewModel whose observer fills the editor,
 * cursor offsets are kept in a CursorStore, and LuaSupport scripts back grammar checks, import
 * analysis and structure lists; otherwise the file text is set directly and the menu is cut down.
 * Opening a file saves the previous one, reads the new one and selects or appends its EditorPage,
 * building the tab indicator on first use. Tab clicks and tab closing arrive through the TabHost
 * given to bindTabs.
 */
package net.elrenix.editor.ui.fragment;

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

import hange.litefileloader.FileItem;
import hange.litefileloader.util.ArrayUtil;
import hange.litefileloader.util.FileNames;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.elrenix.R;
import net.elrenix.common.base.BaseFragment;
import net.elrenix.common.base.LuaSupportHost;
import net.elrenix.common.symbol.adapter.SymbolAdapter;
import net.elrenix.common.symbol.data.SymbolRepository;
import net.elrenix.common.viewmodel.PagesViewModel;
import net.elrenix.core.LuaSupport;
import net.elrenix.core.ui.tab.TabHost;
import net.elrenix.core.util.AppUtil;
import net.elrenix.data.CodeCache;
import net.elrenix.data.DataUtils;
import net.elrenix.dialog.files.FileListDialog;
import net.elrenix.project.PageLauncher;
import net.elrenix.storage.paths.ProjectPaths;
import net.elrenix.ui.Destinations;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.dialog.ReplaceDialog;
import net.elrenix.ui.dialog.ResultDialog;
import net.elrenix.ui.view.luaeditor.LuaEditor;
import net.elrenix.ui.view.luaeditor.myopicmobile.textwarrior.common.LuaLanguages;
import net.elrenix.utils.Toasts;
import net.elrenix.utils.WindowUtils;
import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import org.apache.commons.io.FileUtils;

public class LuaEditorFragment extends BaseFragment {
    /**
     * Delegates with debug mode off.
     */
    public static LuaEditorFragment newInstance(String content,boolean isViewModel){
        return newInstance(content,isViewModel,false);
    }
    /**
     * The content string is stored only when non-null; onCreate treats it as a file path and
     * adopts it only if that file exists.
     */
    public static LuaEditorFragment newInstance(String content,boolean isViewModel,boolean isDebugMode){
        LuaEditorFragment fragment=new LuaEditorFragment();
        Bundle data=new Bundle();
        if (content!=null)data.putString("content",content);
        data.putBoolean("",isViewModel);
        data.putBoolean("lua_debug_mode",isDebugMode);
        fragment.setArguments(data);
        return fragment;
    }
    /**
     * Field defaults, replaced in onCreate by the argument values, where a missing view-model flag
     * reads as true.
     */
    private boolean useViewModel=true;
    private boolean debugMode=false;
    private FragmentContainerHelper navigator;
    /**
     * Extensions that isEditable accepts, compared against the extension FileNames extracts from a
     * file name.
     */
    private final String[] editableSuffixes=new String[]{"","","","","","",""};
    private TabHost tabHost;
    private File currentFile;
    /**
     * Open pages in tab order, so an index here is the index used by the indicator and by the
     * TabHost callbacks; onViewCreated swaps in the view model's list when that list holds more
     * than one page.
     */
    private ArrayList<EditorPage> pages=new ArrayList<>();
    private EditorPage currentPage;
    private LuaSupport luaSupport;
    /**
     * Loaded lazily by getClasses and cleared in onDestroy.
     */
    private LuaTable classes;
    private FileListDialog fileListDialog;
    private TextViewModel textViewModel;
    private PagesViewModel pagesViewModel;
    private LuaEditor editor;
    private CursorStore cursorStore;
    /**
     * Runs from pause, stop, view destruction, detach, destroy, file switching and several menu
     * actions, so it can run several times in a row. In view-model mode it does nothing without a
     * current file and first records the cursor, publishes the text and may write a cache copy. In
     * both modes the text is then written to disk, and a write failure only logs and shows a
     * toast.
     */
    private void saveFile(){
        if (useViewModel){
            if (currentFile==null)return;
            // The cursor is keyed by absolute path so that openFile can restore it when the same
            // file is opened again.
            cursorStore.putPosition(currentFile.getAbsolutePath(),
                    editor.getSelectionStart());
            // The observer set in onViewCreated receives this text, and setEditorText skips it
            // because it matches what the editor already holds.
            textViewModel.getText().setValue(editor.getText().toString());
            boolean isCacheable=currentFile.getAbsolutePath().endsWith("")||currentFile.getAbsolutePath().endsWith("");
            // Caching needs both the file check above and this preference, which is off unless
            // set.
            boolean autoCache= PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("code_auto_cache",false);
            if (isCacheable&&autoCache){
                CodeCache cache=new CodeCache();
                // The cache is closed only on the path where it saved.
                if (cache.canCache(currentFile)){
                    cache.save(currentFile,editor.getText().toString());
                    cache.close();
                }
            }
        }
        // Writes with the platform default charset, the same charset openFile reads with, so a
        // file round-trips through one encoding.
        try {
            if (currentFile!=null)
                FileUtils.writeStringToFile(currentFile, editor.getText().toString());

        } catch (IOException e) {
            e.printStackTrace();
            Toasts.show(requireActivity(), R.string.save_failed);
        }
    }
    /**
     * Saves the old file only when switching to a different file, then reads the new one.
     * currentFile is assigned only after the read succeeds, so a failed read leaves the previous
     * file current and shows a toast. In view-model mode the text goes through the view model and
     * a stored cursor of -1 means none was recorded. Page tracking and the action bar subtitle are
     * updated only when an editor host is present.
     */
    public void openFile(File file)
    {
        if (currentFile!=null)
            if (!file.equals(currentFile))saveFile();
        try
        {
            String content=FileUtils.readFileToString(file, Charset.defaultCharset());
            currentFile=file;
            if (useViewModel){
                textViewModel.getText().setValue(content);
                int cursor=cursorStore.getPosition(file.getAbsolutePath());
                if (cursor!=-1)editor.setSelection(cursor);
            }else editor.setText(content);
            // Without an editor host there is no tab bar, so page selection and the subtitle
            // update are skipped.
            if (getEditorHost()!=null){
                handlePageSelected(currentFile);
                if (currentPage!=null)
                    ((AppCompatActivity)requireActivity()).getSupportActionBar().setSubtitle(currentPage.title);
            }
        }
        catch (IOException ex)
        {
            Log.d("",ex.toString());
            ex.printStackTrace();
            // open failed Message
            Toasts.show(requireActivity(), R.string.message_open_failed);
        }
    }

    /**
     * The position indexes the same symbols list that setupSymbols gave the adapter, and the
     * symbol is pasted at the cursor.
     */
    private void pasteSymbol(List symbols,BaseQuickAdapter adapter,View view,int position){
        String symbol=(String)symbols.get(position);
        editor.paste(symbol);
    }
    /**
     * Clicking the file already open does nothing. The two JSON files named here are refused with
     * a warning, and other files must have an extension from editableSuffixes; only a successful
     * switch closes the file dialog.
     */
    private void onFileItemClick(RecyclerView.Adapter<?> adapter, View view, FileItem item, int position) {
        File clickedFile=item.getFile();
        if (clickedFile.equals(currentFile)){
            return;
        }
        if (!clickedFile.getName().equals("view.json")&&!clickedFile.getName().equals("control.json")){
            if (isEditable(clickedFile)){
                openFile(clickedFile);
                Toasts.showText(requireActivity(),
                        requireActivity().getString(R.string.message_luaeditor_file_switch,clickedFile.getName()));
                fileListDialog.dismiss();
            }else {
                Toasts.show(requireActivity(),R.string.message_file_type_cannot_be_edited);
            }
        }else {
            Toasts.showWarning(requireActivity(),R.string.message_file_cannot_be_edited);
        }
    }
    /**
     * Called on the UI thread. An empty result closes the dialog with a toast; otherwise the same
     * dialog that showed the spinner is reused to list the results.
     */
    private void onAnalysisResult(Object result,ResultDialog dialog,ProgressBar bar){
        String[] results=(String[])result;
        if (results.length==0){
            dialog.dismiss();
            Toasts.show(requireActivity(),R.string.message_no_result);
            return;
        }
        bar.setVisibility(View.GONE);
        showAnalysisResult(dialog,(String[])result);
    }
    /**
     * Runs on the background thread started by the import analysis menu item. The Lua function
     * reads the file at its path, which is why that menu item saves first. Any result that is not
     * a String array closes the dialog without a message.
     */
    private void runAnalysis(ResultDialog dialog,ProgressBar bar){
        classes=getClasses();
        Object result = luaSupport.runFunction("fiximport", currentFile.getAbsolutePath(),classes);
        if (result instanceof String[])
            requireActivity().runOnUiThread(()->{
                onAnalysisResult(result,dialog,bar);
            });
        else dialog.dismiss();
    }
    private void startAnalysis(ResultDialog dialog,ProgressBar bar)
    {
        runAnalysis(dialog,bar);
    }
    /**
     * list2 holds offsets parallel to the names in list1 from getStructureList, so the clicked row
     * picks its offset. Going through String.valueOf parses the value whatever its numeric type; a
     * value of 140 at the clicked row moves the cursor to offset 140.
     */
    private void onFunctionSelected(ArrayList list2,ResultDialog dialog,BaseQuickAdapter adapter, View view, int position){
        int pos = Integer.parseInt(String.valueOf(list2.get(position)));
        getEditor().setSelection(pos);
        dialog.dismiss();
    }
    /**
     * The guard stops the editor from being reset to text it already holds when the view model
     * echoes back what saveFile published.
     */
    private void setEditorText(String newText){
        if (!newText.equals(editor.getText().toString())){
            editor.setText(newText);
        }
    }
    private void insertImport(ResultDialog dialog,DialogInterface dialog2, int whi){
        // A newline is added in front so the import block starts on its own line.
        getEditor().insert(-1, "\n" + buildImports(dialog));
    }
    /**
     * Copies the same import block that the positive button would insert.
     */
    private void copyImport(ResultDialog dialog, DialogInterface dialog2 , int i){
        AppUtil.copyText(requireActivity(),buildImports(dialog));
        Toasts.show(requireActivity(),R.string.message_copy_success);
    }
    /**
     * Runs from a callback posted in showFileList, after show() has been called on the dialog.
     */
    private void setupFileList() {
        fileListDialog.getAdapter()
                .setOnItemClickListener((adapter, view, item, position) -> {
                    onFileItemClick(adapter, view, item, position);
                });
    }
    /**
     * Replaces every match of the pattern in the whole text and restores the previous selection
     * end as the cursor. An invalid pattern or replacement throws: the message is shown on the
     * pattern field's TextInputLayout and the dialog stays open. The dialog closes only on
     * success.
     */
    private void doReplace(EditText editText,TextInputEditText editText2,ReplaceDialog dialog,View v ){
        String regex = editText.getText().toString();
        String replacement = editText2.getText().toString();
        String victim = getEditor().getText().toString();
        try{
            // String.replaceAll treats the replacement's $ and backslash specially; for example,
            // pattern a(b) with replacement $1 turns "ab" into "b".
            String result = victim.replaceAll(regex, replacement);
            int cursor = getEditor().getSelectionEnd();
            getEditor().setText(result);
            getEditor().setSelection(cursor);
            dialog.dismiss();
            Toasts.show(requireActivity(), R.string.message_replace_success);
        }catch(Exception e){
            ((TextInputLayout)editText.getParent()).setError(e.toString());
        }
    }
    private void showKeyboard(ReplaceDialog dialog,EditText editText){
        WindowUtils.showSoftInput(requireContext(),
                dialog.getWindow(), editText);
    }
    /**
     * Fills the horizontal symbol bar. The same symbols list is captured by the callback below, so
     * a clicked position maps back to its string.
     */
    private void setupSymbols(){
        RecyclerView symbolKeyboard=(RecyclerView)requireView().findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager=new LinearLayoutManager(requireActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        symbolKeyboard.setLayoutManager(mLayoutManager);
        List symbols=DataUtils.toList(SymbolRepository.getSymbols());
        SymbolAdapter adapter=new SymbolAdapter(R.layout.list_item_code_symbol,symbols);
        symbolKeyboard.setAdapter(adapter);
        adapter.U((adapter1,view,id)->pasteSymbol(symbols,adapter1,view,id));
    }
    /**
     * Copies page titles in list order into the PagesViewModel and builds a navigator over the
     * bound TabHost's indicator, selected at the current page's index. It needs bindTabs to have
     * set tabHost first. It hides the tabs when only one page remains and runs again after a tab
     * is closed.
     */
    private void setupPageIndicator(){
        String[] titles = new String[pages.size()];
        for (int i=0;i<pages.size();i++) {
            Log.d("",pages.get(i).title);
            titles[i]=pages.get(i).title;
        }
        pagesViewModel.setTitles(titles);
        navigator = new FragmentContainerHelper(tabHost.indicator);
        navigator.handlePageSelected(pages.indexOf(currentPage));
        if (pages.size()==1)getEditorHost().setTabsVisible(false);
    }
    /**
     * onViewCreated has already assigned the editor by now, so text saved by onSaveInstanceState
     * can be restored here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 检查是否在异常销毁时保存了数据
        if (savedInstanceState != null) {
            if (editor != null && savedInstanceState.containsKey("data_key")) {
                editor.setText(savedInstanceState.getString("data_key"));
            }
        }
    }
    /**
     * Fetches the activity-scoped PagesViewModel while useViewModel still holds its field default,
     * before the arguments are read. Retaining the instance keeps pages, currentFile and
     * luaSupport across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (useViewModel)
        {
            pagesViewModel = new ViewModelProvider(requireActivity()).get(PagesViewModel.class);
        }
        cursorStore = new CursorStore(requireActivity());
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments()!=null)
        {
            String content=getArguments().getString("content");
            if (content!=null){
                File file=new File(content);
                if (file.exists())currentFile=file;
            }
            useViewModel = getArguments().getBoolean("", true);
            debugMode = getArguments().getBoolean("lua_debug_mode",false);
        }

        // LuaSupport exists only in view-model mode without debug. It reuses the activity's
        // instance when the activity is a LuaSupportHost and otherwise creates and initialises its
        // own; in the other modes luaSupport stays null.
        if (useViewModel&&!debugMode){
            if (requireActivity() instanceof LuaSupportHost)luaSupport = ((LuaSupportHost) requireActivity()).getLuaSupport();
            if (luaSupport == null) {
                luaSupport = new LuaSupport((AppCompatActivity) requireActivity());
                luaSupport.init();
            }
            luaSupport.doFile("");
        }
    }
    /**
     * In plain or debug mode only the go group, done, undo and redo stay visible among the
     * top-level items. The function list entry is removed from the go submenu because it calls
     * into luaSupport, which is null in those modes.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,
            @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.lua_editor_menu, menu);
        if (!useViewModel||debugMode){
            for (int i=0;i<menu.size();i++){
                MenuItem item=menu.getItem(i);
                if (!(item.getItemId()==R.id.edit_group_go||
                        item.getItemId()==R.id.action_done||
                        item.getItemId()==R.id.edit_undo||
                        item.getItemId()==R.id.edit_redo)){
                    item.setVisible(false);
                }//check subGroup
                else if (item.getItemId()==R.id.edit_group_go){
                    SubMenu subMenu=item.getSubMenu();
                    subMenu.removeItem(R.id.edit_function);
                }
            }
        }
        
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_lua_editor, container, false);
    }
    /**
     * Saves before the superclass teardown, then drops the cached classes table.
     */
    @Override
    public void onDestroy()
    {
        saveFile();
        super.onDestroy();
        if (classes!=null){
            classes.clear();
            classes=null;
        }
    }
    /**
     * With more than one page and an editor host, the page list and the current path are kept in
     * the activity-scoped view model so that onViewCreated can rebuild the tabs. That branch
     * relies on currentPage being set.
     */
    @Override
    public void onDestroyView(){
        if (pagesViewModel!=null&&getEditorHost()!=null)
            if (pages.size()>1){
                pagesViewModel.getPages().setValue(pages);
                pagesViewModel.setCurrentPath(currentPage.file.getAbsolutePath());
            }
        saveFile();
        super.onDestroyView();
    }
    /**
     * Yet another save point, in case earlier callbacks were skipped.
     */
    @Override
    public void onDetach(){
        Log.d("","onDetach save");
        saveFile();
        super.onDetach();
    }
    /**
     * Every case falls through to the superclass call, so its result is returned for all items.
     * The history, file list and import analysis cases rely on currentFile being set, and the
     * Lua-backed cases rely on luaSupport.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_code_cache:
                Bundle data=new Bundle();
                // The history entry name is derived from the current file's absolute path.
                data.putString("local_history_name_key",DataUtils.historyNameOf(currentFile.getAbsolutePath()));
                GeneralActivity.start(requireActivity(), Destinations.codeHistory(),data);
                break;
            case R.id.action_run:
                // Saves first so that the host runs what is on disk.
                saveFile();
                if (getEditorHost()!=null)getEditorHost().run();
                break;
            case R.id.edit_undo:
                getEditor().undo();
                break;
            case R.id.action_replace:
                showReplaceDialog();
                break;
            case R.id.edit_redo:
                getEditor().redo();
                break;
            case R.id.edit_format:
                getEditor().format();
                break;
            case R.id.edit_grammar_check:
                // Lua loadstring returns nil plus a message when the source does not compile, so
                // data is nil for valid code and the error text otherwise.
                Object result=luaSupport.doString("src=... _,data = loadstring(src.toString()) return data", getEditor().getText());
                if (result==null){
                    Toasts.show(requireActivity(), R.string.prompt_no_grammatical_errors);
                }else {
                    Toasts.showError(requireActivity(), String.valueOf(result));
                }
                break;
            case R.id.edit_import_analysis :
                // Saves first because the analysis script reads the file from disk rather than the
                // editor text.
                saveFile();
                ResultDialog dialogue = new ResultDialog(requireActivity());
                ProgressBar bar=new ProgressBar(requireActivity());
                dialogue.setView(bar);
                int s=requireActivity().getResources().getDimensionPixelOffset(R.dimen.small_padding);
                // Read after setView, because a new view has no layout params until it is added to
                // a parent.
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)bar.getLayoutParams();
                params.gravity= Gravity.CENTER_HORIZONTAL;
                // The bottom margin is three times the small padding; with 8px padding that gives
                // an 8px top and 24px bottom margin.
                params.bottomMargin=3*s;
                params.topMargin=s;
                dialogue.show();
                // The analysis runs off the UI thread, and runAnalysis posts its result back with
                // runOnUiThread.
                new Thread(()->this.startAnalysis(dialogue,bar)).start();
                break;
            case R.id.edit_search:
                editor.search();
                break;
            case R.id.edit_function:
                // The script returns a list of two parallel lists: names in the first and offsets
                // in the second.
                Object result2 = getLuaSupport().runFunction("getStructureList", getEditor().getText().toString());
                if(result2 instanceof ArrayList) {
                    ArrayList list = (ArrayList)result2;
                    ArrayList<String> list1 = (ArrayList<String>)list.get(0);
                    ArrayList<String> list2 = (ArrayList<String>)list.get(1);
                    ResultDialog dialog = new ResultDialog(requireActivity());
                    dialog.setHeaderTitle(R.string.edit_function);
                    dialog.setItems(list1);
                    dialog.setOnItemClickListener((adapter,view,position)->onFunctionSelected(list2,dialog,adapter,view,position));
                    dialog.applyListStyle();
                    dialog.show();
                }
                break;
            case R.id.edit_jump:
                getEditor().startGotoMode();
                break;
            case R.id.menu_editor_file:
                showFileList();
                break;
            case R.id.edit_java:
                PageLauncher.open(requireActivity(), ProjectPaths.getPagesDir(requireActivity()).getAbsolutePath(),"javaapi");
                break;
            case R.id.edit_manual:
                PageLauncher.open(requireActivity(), ProjectPaths.getPagesDir(requireActivity()).getAbsolutePath(),"luadoc");
                break;
            case R.id.item_logcat:
                PageLauncher.open(requireActivity(), ProjectPaths.getPagesDir(requireActivity()).getAbsolutePath(),"logcat");
                break;
            case R.id.edit_library:
                Toasts.showText(requireActivity(), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Browses from external storage with the current file's folder as the start. The click
     * listener is attached in a posted callback rather than right after show.
     */
    private void showFileList(){
        fileListDialog =
                FileListDialog.newInstance(Environment.getExternalStorageDirectory().getAbsolutePath(),
                currentFile.getParent());
        fileListDialog.show(getParentFragmentManager(),"filelist");
        requireView().post(()->setupFileList());
    }
    /**
     * Matches on absolute path; if several pages match, the last one wins, and null means the file
     * has no page yet.
     */
    private EditorPage findPage(File file){
        EditorPage found=null;
        for (EditorPage page:pages){
            if (page.file.getAbsolutePath().equals(file.getAbsolutePath()))found=page;
        }
        return found;
    }
    /**
     * A bare name that clashes with an existing page title gets its parent folder as a prefix.
     * With src/main.lua open, opening lib/main.lua gives the title lib/main.lua, while the first
     * tab keeps main.lua.
     */
    private String pageTitle(File file){
        boolean condition=false;
        for (EditorPage pg:pages){
            if(pg.title.equals(file.getName()))condition=true;
        }
        if (condition){
            return file.getParentFile().getName()+ File.separatorChar +file.getName();
        }else{
            return file.getName();
        }
    }

    /**
     * Null listeners are passed when the buttons are built, and the real positive listener is
     * attached after show(), so doReplace decides when the dialog closes.
     */
    private void showReplaceDialog()
    {
        ReplaceDialog dialog=new ReplaceDialog(requireActivity());
        dialog.setHeaderIcon(R.drawable.ic_baseline_repeat_24);
        dialog.setTitle(R.string.replace_text);
        dialog.setContentLayout(R.layout.dialog_replace_text);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
        EditText editText = (EditText)dialog.findViewById(R.id.original_edit_text);
        TextInputEditText editText2 = (TextInputEditText)dialog.findViewById(R.id.edit_text);
        dialog.getPositiveButton().setOnClickListener((v)->doReplace(editText,editText2,dialog,v));
        // Posted so that the keyboard request runs once the field is attached to the shown dialog.
        editText.post(()->showKeyboard(dialog,editText));

    }
    private boolean isEditable(File file){
        String fileExtension = FileNames.getExtension(file.getName());
        return ArrayUtil.contains(editableSuffixes, fileExtension);
    }
    /**
     * Selects an existing page, building the navigator if needed. Otherwise it appends a new page
     * for currentFile, makes it current, and either builds the navigator with it included or adds
     * a tab, showing the tabs once there is more than one page.
     */
    private void handlePageSelected(File file) {
        EditorPage exsited = findPage(file);
        if (exsited!=null){
            if (navigator==null)setupPageIndicator();
             currentPage = exsited;
            navigator.handlePageSelected(pages.indexOf(exsited),true);
            Log.d("","handlePageSelected:"+String.valueOf(pages.indexOf(currentPage)));
            return;
        }
        EditorPage page=new EditorPage();
        // Uses currentFile rather than the parameter; openFile assigns currentFile just before
        // calling here, so both name the same file.
        page.file=currentFile;
        page.title=pageTitle(page.file);
        pages.add(page);
        currentPage=page;
        if (navigator==null){
            setupPageIndicator();
        }else{
            tabHost.addTab(page.title);
            if (pages.size()>1){
                getEditorHost().showTabs(true);
            }
            navigator.handlePageSelected(pages.indexOf(currentPage),true);
        }
    }
    /**
     * currentPage is set before openFile, which saves the old file if it differs and then
     * reselects this page through handlePageSelected.
     */
    private void switchPage(int position) {
        currentPage = pages.get(position);
        openFile(currentPage.file);
    }
    /**
     * Joins the selected class names into import lines with no trailing newline; selecting
     * android.widget.* and java.io.File gives import "android.widget.*", a newline, then import
     * "java.io.File".
     */
    private String buildImports(ResultDialog dialog)
    {
        StringBuilder str=new StringBuilder();
        List list= (List)dialog.getAdapter().getSelectedItems();
        for(int i=0,size=list.size(); i<size; i++) {
            str.append(String.format("import \"%s\"", (String)list.get(i)));
            str.append(i==size-1?"":"\n");
        }
        return str.toString();
    }
    /**
     * Turns the spinner dialog into a selectable list whose positive button inserts the imports
     * and whose negative button copies them.
     */
    private void showAnalysisResult(ResultDialog dialogue,String[] resultList){
        List data= DataUtils.toList(resultList);
        dialogue.setCheckedItem(-1);
        dialogue.setItems(data);
        dialogue.setHeaderTitle(R.string.title_analysis_result);
        dialogue.setPositiveButton(R.string.action_import,(dialog,id)->insertImport(dialogue,dialog,id));
        // copy import results
        dialogue.setNegativeButton(android.R.string.copy,(dialog,id)->copyImport(dialogue,dialog,id));
        dialogue.show();
    }
    @Override
    public void onPause()
    {
        saveFile();
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Stores the text only when it is non-empty; onViewCreated and onActivityCreated restore it.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.editor!=null&&!TextUtils.isEmpty(editor.getText().toString()))
            outState.putString("data_key",editor.getText().toString());
    }
    @Override
    public void onStop(){
        Log.d("","onStop save");
        saveFile();
        super.onStop();
    }
    @Override
    public ViewPager getPages() {
        return null;
    }
    /**
     * The TextViewModel is scoped to this fragment while pages come from the activity-scoped
     * model. Lua language support is attached only in view-model or debug mode, and only the
     * non-debug view-model path registers the classes table with the editor through the Lua
     * script. In plain mode the current file is opened directly instead of being observed.
     */
    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        if (useViewModel)
            textViewModel =
                new ViewModelProvider(this).get(TextViewModel.class);

        editor = view.findViewById(R.id.editor);
        if (useViewModel&&!debugMode){
            editor.setLanguage(LuaLanguages.getInstance());
            luaSupport.runFunction("execAddNames",getClasses(),getEditor());
        }else if (debugMode) {
            editor.setLanguage(LuaLanguages.getInstance());
        }
        if (getEditorHost()!=null)
            this.editor.bindLoadingView( getEditorHost().getLoadingView());
        //set up symbol keyboard
        setupSymbols();
        // check if any data was saved
        if (savedInstanceState != null) {
            if (editor != null && savedInstanceState.containsKey("data_key")) {
                editor.setText(savedInstanceState.getString("data_key"));
            }
        }
        if (useViewModel){
            // pagesViewModel is non-null here because onCreate fetched it, and a saved list
            // replaces the fragment's list only when it holds more than one page.
            ArrayList<EditorPage> result=(ArrayList<EditorPage>)pagesViewModel.getPages().getValue();
            if (result!=null&&result.size()>1)
                pages=result;
            // Bound to the view lifecycle, so the observer stops when the view is destroyed.
            textViewModel.getText().observe(getViewLifecycleOwner(), text -> {
                setEditorText(text);
            });
        }
        else{
            if (currentFile!=null)openFile(currentFile);
        }
    }
    @Override
    public boolean onKeyEvent(int keyCode,KeyEvent event){
        return false;
    }
    @Keep
    public LuaTable getClasses(){
        if (classes==null){
            classes=(LuaTable)luaSupport.doFile("fusionproject/pages/javaapi/android.lua");
        }
        return classes;
    }

    @Keep
    public LuaDexLoader getLuaDexLoader(){
        return luaSupport.getLuaDexLoader();
    }

    @Keep
    public LuaSupport getLuaSupport()
    {
        return luaSupport;
    }

    public LuaEditor getEditor() {
        return editor;
    }

    /**
     * Tab clicks switch pages, and long clicks offer to close a tab unless it is the only one.
     * After the listener is set, the page change listener is told the current index so the tab bar
     * matches the open page.
     */
    @Override
    public void bindTabs(TabHost host,String[]titles){
        tabHost=host;
        tabHost.setTabListener(new TabHost.TabListener(){
            @Override
            public void onPageClick(View p1, int p2) {
                switchPage(p2);
            }
            @Override
            public boolean onPageLongClick(View p1, int p2) {
                // With a single page the long click is not consumed and no dialog appears.
                if (pages.size()==1)return false;
                EditorPage clikcedPage=pages.get(p2);
                MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(requireActivity().getString(R.string.title_close_tab)+" "+
                                clikcedPage.title)
                        .setPositiveButton(android.R.string.ok,(dialog,w)->closePage(clikcedPage,dialog,w))
                        .setNegativeButton(android.R.string.cancel,null);
                builder.show();
                return true;
            }
            // Saves, then picks a new current page if the closed tab was current: the first page,
            // or the second when the first is the one being closed. Closing A or C from pages A,
            // B, C gives B or A. The page is removed and the indicator is rebuilt; the long-click
            // guard ensures a second page exists.
            private void closePage(EditorPage clikcedPage, DialogInterface dialog, int w){
                saveFile();
                if (currentPage==clikcedPage){
                    currentPage=pages.get(pages.get(0)==clikcedPage?1:0);
                    openFile(currentPage.file);
                }
                pages.remove(clikcedPage);
                setupPageIndicator();
                ((AppCompatActivity)requireActivity()).getSupportActionBar().setSubtitle(currentPage.title);
            }
        });
        tabHost.getPageChangeListener().onPageSelected(pages.indexOf(currentPage));
    }
}
