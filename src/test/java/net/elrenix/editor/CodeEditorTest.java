/*
 * Exercises the editor's code page on a "Demo" project. Before each test, open makes the project,
 * opens it from the launcher and switches to the code page; close ends the run after each test.
 * Tests drive the page through its menu, symbol bar, file browser dialog, tab strip and popup
 * menus. They read results from the LuaEditor's text and selection, the action bar subtitle,
 * toasts and files on disk. Leaving the code page for the pages page and coming back makes it save
 * and reload. Activities it starts, such as the history list, the module creator and the importer,
 * are built from the Intents the editor started.
 */
package net.elrenix.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;
import net.elrenix.data.DataUtil;
import net.elrenix.ImportActivity;
import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.editor.bean.ModuleConfigBean;
import net.elrenix.editor.ui.fragment.viewedit.webco.TextEditorActivity;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.viewmodel.EditorViewModel;
import org.apache.commons.io.IOUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectCreatorTest;
import net.elrenix.template.FileBrowserDialog;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.InputDialog;
import net.elrenix.ui.view.luaeditor.LuaEditor;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The code page of the project editor, opened on a project made from the basic template. */
@RunWith(RobolectricTestRunner.class)
public class CodeEditorTest {
    /**
     * Set in open before each test: the project folder, its main page script, and the editor
     * activity.
     */
    File project;
    File mainLua;
    EditorActivity activity;

    @Before
    public void open() throws Exception {
        project = ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        mainLua = new File(project, "pages/main/main.lua");
        activity = openProject();
        showPage(R.id.nav_code);
    }

    /** Starts the app from its launcher and taps the first project of the list. */
    public static EditorActivity openProject() throws Exception {
        MainActivityTest.grantStorage();
        // Storage access is granted before the launcher starts, and the project is expected at row
        // 0 of its list.
        android.app.Activity main = StartRunner.launch(1500);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getLayoutManager().findViewByPosition(0).performClick();
        return started(main, EditorActivity.class);
    }

    @After
    public void close() {
        StartRunner.close();
    }

    void showPage(int id) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        StartRunner.settle(100);
    }

    LuaEditorFragmentEditor page() {
        // The code page is whatever fragment sits in the editor's container, so this works only
        // while the code page is shown.
        return (LuaEditorFragmentEditor) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }

    LuaEditor editor() {
        return page().getLuaEditor();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        StartRunner.settle(100);
    }

    /**
     * Only rows attached to the list are searched. Each row's first TextView is its label, and
     * null comes back when none matches.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = StartRunner.find(list.getChildAt(i), TextView.class);
            if (name.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    String text() {
        return editor().getText().toString();
    }

    @Test
    public void editsSymbolsUndoAndSavesOnLeaving() throws Exception {
        String original = FileUtils.readFileToString(mainLua, "UTF-8");
        assertEquals(original, text());
        assertEquals("main.lua", activity.getSupportActionBar().getSubtitle());

        // With the caret at 0, tapping the "(" symbol inserts it there, and the paste adds "x"
        // after it.
        editor().setSelection(0);
        row(page().requireView().findViewById(R.id.recycler_view), "(").performClick();
        editor().paste("x");
        assertEquals("(x" + original, text());
        // Undo removes only the pasted "x", leaving the "(", and redo puts it back.
        menu(R.id.edit_undo);
        assertEquals("(" + original, text());
        menu(R.id.edit_redo);
        assertEquals("(x" + original, text());

        // Leaving the code page writes the text to main.lua. Returning puts the caret back at 2,
        // after "(x".
        showPage(R.id.nav_pages);
        assertEquals("(x" + original, FileUtils.readFileToString(mainLua, "UTF-8"));
        showPage(R.id.nav_code);
        assertEquals(2, editor().getSelectionStart());
    }

    @Test
    public void replaceFormatCheckSearchAndJump() throws Exception {
        editor().setText("function f()\nreturn 1\nend");
        menu(R.id.action_replace);
        CustomDialog replace = (CustomDialog) ShadowDialog.getLatestDialog();
        EditText pattern = replace.findViewById(R.id.original_edit_text);
        EditText with = replace.findViewById(R.id.edit_text);
        // "(" is not a valid regular expression. Replace reports the PatternSyntaxException on the
        // TextInputLayout, two parents up from the EditText, and changes nothing.
        pattern.setText("(");
        replace.getPositiveButton().performClick();
        TextInputLayout field = (TextInputLayout) pattern.getParent().getParent();
        assertTrue(field.getError().toString().contains("PatternSyntaxException"));
        // "return (\\d)" matches "return 1", and "$1" puts the captured 1 back, giving "return 1 +
        // 1".
        pattern.setText("return (\\d)");
        with.setText("return $1 + 1");
        replace.getPositiveButton().performClick();
        assertEquals("function f()\nreturn 1 + 1\nend", text());
        assertEquals(activity.getString(R.string.message_replace_success), ShadowToast.getTextOfLatestToast());

        // Formatting indents the function body by two spaces.
        menu(R.id.edit_format);
        assertEquals("function f()\n  return 1 + 1\nend", text());
        menu(R.id.edit_grammar_check);
        assertEquals(activity.getString(R.string.prompt_no_grammatical_errors), ShadowToast.getTextOfLatestToast());
        // An unclosed parameter list makes the grammar check report a message containing
        // "expected".
        editor().setText("function f(");
        menu(R.id.edit_grammar_check);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("expected"));

        // The text has "a" at offsets 0, 10 and 16. From the caret at 0, the first press selects
        // the one at 0 and the second the one at 10, so the selection runs from 10 to 11.
        editor().setText("a = 1\nb = a\nc = a");
        editor().setSelection(0);
        menu(R.id.edit_search);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        StartRunner.find(search.getWindow().getDecorView(), EditText.class).setText("a");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(10, editor().getSelectionStart());
        assertEquals(11, editor().getSelectionEnd());
        search.dismiss();
        menu(R.id.edit_jump);
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        // Jumping to the third line puts the caret after "a = 1\n" and "b = a\n", six characters
        // each, at 12.
        StartRunner.find(jump.getWindow().getDecorView(), EditText.class).setText("3");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(0);
        assertEquals(12, editor().getSelectionStart());

        menu(R.id.edit_function);
        // The function list must show a toast naming getStructureList.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("getStructureList"));
        menu(R.id.edit_import_analysis);
        // Import analysis shows a dialog while it works, so the test waits for it to close before
        // reading the toast.
        StartRunner.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("fiximport"));
        // the analysis runs off the main thread
        page().getLuaSupport().doString("function fiximport() onMain = luajava.bindClass('android.os.Looper').getMainLooper().isCurrentThread() end");
        // The redefined fiximport stores in onMain whether its thread belongs to the main looper.
        // The second analysis calls it, and the stored value reads back as false.
        menu(R.id.edit_import_analysis);
        StartRunner.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(false, page().getLuaSupport().doString("return onMain"));
    }

    /**
     * The file browser is a dialog fragment tagged "filelist", opened from the editor's file menu.
     */
    FileBrowserDialog browser() throws Exception {
        menu(R.id.menu_editor_file);
        StartRunner.settle(200);
        return (FileBrowserDialog) activity.getSupportFragmentManager().findFragmentByTag("filelist");
    }

    View file(FileBrowserDialog browser, String name) {
        return row(StartRunner.find(browser.requireView(), RecyclerView.class), name);
    }

    ViewGroup strip() {
        // The indicator's first child, and that child's first child, hold one TextView per open
        // file in tab order.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.magic_indicator)).getChildAt(0)).getChildAt(0);
    }

    List<String> tabs() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip().getChildCount(); i++) titles.add(((TextView) strip().getChildAt(i)).getText().toString());
        return titles;
    }

    View tab(int index) {
        return strip().getChildAt(index);
    }

    @Test
    public void moreFilesOpenAsTabsThatSwitchAndClose() throws Exception {
        // A file without a ".lua" ending still opens as a second tab and becomes the current file.
        FileUtils.writeStringToFile(new File(project, "pages/main/notes"), "hello", "UTF-8");
        file(browser(), "notes").performClick();
        assertEquals("hello", text());
        assertEquals("notes", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("main.lua", "notes"), tabs());

        tab(0).performClick();
        assertTrue(text().startsWith("require"));
        // Long-pressing a tab asks to close it. Confirming removes the tab, and the subtitle goes
        // back to main.lua.
        tab(1).performLongClick();
        AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(0);
        assertEquals(Arrays.asList("main.lua"), tabs());
        assertEquals("main.lua", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void fileBrowserOpensInTheFolderAndFollowsNewRenamedAndDeletedFiles() throws Exception {
        File dir = mainLua.getParentFile();
        FileUtils.writeStringToFile(new File(dir, "notes"), "hello", "UTF-8");
        FileBrowserDialog browser = browser();
        // The browser opens in the folder of the current file, Demo/pages/main.
        assertTrue(((TextView) browser.requireView().findViewById(R.id.title)).getText().toString().endsWith("Demo/pages/main"));
        file(browser, "view.json").performClick();
        // view.json is refused with a toast instead of being opened.
        assertEquals(activity.getString(R.string.message_file_cannot_be_edited), ShadowToast.getTextOfLatestToast());
        file(browser, "notes").performClick();

        browser = browser();
        browser.requireView().findViewById(R.id.dialog_menu).performClick();
        // The new file opens at once as the current file and a third tab.
        StartRunner.choose("New");
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        input.setInputText("util.lua");
        input.getPositiveButton().performClick();
        StartRunner.settle(300);
        assertEquals("util.lua", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("main.lua", "notes", "util.lua"), tabs());

        browser = browser();
        // Renaming an open file renames its tab in place.
        file(browser, "notes").performLongClick();
        StartRunner.choose("Rename");
        input = (InputDialog) ShadowDialog.getLatestDialog();
        input.setInputText("memo");
        input.getPositiveButton().performClick();
        StartRunner.settle(100);
        assertEquals(Arrays.asList("main.lua", "memo", "util.lua"), tabs());

        // Deleting an open file closes its tab, and the current file falls back to main.lua.
        delete(browser, "util.lua");
        assertEquals(Arrays.asList("main.lua", "memo"), tabs());
        assertEquals("main.lua", activity.getSupportActionBar().getSubtitle());
    }

    void delete(FileBrowserDialog browser, String name) throws Exception {
        file(browser, name).performLongClick();
        StartRunner.choose("Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout sum = confirm.findViewById(R.id.text_input_layout);
        // The confirm dialog asks for a sum shown as the field's prefix. "3 + 4 =" becomes "3 +
        // 4", splits on " + " into 3 and 4, and 7 is typed as the answer.
        String[] parts = sum.getPrefixText().toString().replace("=", "").trim().split(" \\+ ");
        sum.getEditText().setText(String.valueOf(Integer.parseInt(parts[0]) + Integer.parseInt(parts[1])));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);
    }

    @Test
    public void deletingTheFolderOfAllOpenFilesKeepsTheEditorOpen() throws Exception {
        FileBrowserDialog browser = browser();
        // Back moves the browser up from pages/main to the folder where main is listed, so main
        // can be deleted as a folder.
        browser.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartRunner.settle(200);
        delete(browser, "main");
        // Deleting the folder removes main.lua and closes every tab, while the activity stays up
        // to read the empty tab list.
        assertFalse(mainLua.exists());
        assertEquals(Arrays.asList(), tabs());
    }

    static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> type) {
        // The component of the next started Intent is checked against type before the activity is
        // built from it and tracked by StartRunner.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return StartRunner.track(Robolectric.buildActivity(type, intent)).setup().get();
    }

    @Test
    public void savingTakesSnapshotsThatTheHistoryListsOpensAndRemoves() throws Exception {
        // Snapshots on save are turned on in the default shared preferences; commit writes the
        // value before the first save.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("code_auto_cache", true).commit();
        editor().paste("-- v2\n");
        // Leaving and returning saves, which takes the first snapshot, the text with "-- v2".
        showPage(R.id.nav_pages);
        showPage(R.id.nav_code);
        String v2 = text();
        editor().paste("-- v3\n"); // within 30 minutes of the last snapshot: none taken
        showPage(R.id.nav_pages);
        showPage(R.id.nav_code);
        menu(R.id.action_code_cache);
        GeneralActivity history = started(activity, GeneralActivity.class);
        StartRunner.settle(100);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        String info = ((TextView) list.getChildAt(0).findViewById(R.id.info)).getText().toString();
        // Each history row shows the snapshot's length and MD5 as "length / md5". The toolbar
        // subtitle is the file's path starting at the project's folder name.
        assertEquals(v2.length() + " / " + DataUtil.stringToMD5(v2), info);
        assertEquals("/Demo/pages/main/main.lua", ((Toolbar) history.findViewById(R.id.toolbar)).getSubtitle());

        list.getChildAt(0).performClick();
        // Opening a snapshot shows its text, the v2 version, in a TextEditorActivity.
        TextEditorActivity snapshot = started(history, TextEditorActivity.class);
        StartRunner.settle(100);
        LuaEditorFragmentEditor reader = (LuaEditorFragmentEditor) snapshot.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        assertEquals(v2, reader.getLuaEditor().getText().toString());

        // Swiping the row removes the snapshot from the list, and the snackbar's undo action
        // restores it.
        swipe(list, list.getChildAt(0));
        assertEquals(0, list.getAdapter().getItemCount());
        TextView undo = history.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        StartRunner.settle(100);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    static void swipe(RecyclerView list, View row) throws Exception {
        // All events share down time t. Moves go from x 40 to 1000 in steps of 60, each timed x /
        // 10 ms after t, so 17 moves span about 100 ms before the up at t + 110 ms, x 1000.
        long t = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= 1000; x += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 1000, y, 0));
        // The long wait lets the swipe's animation and removal finish.
        StartRunner.settle(1000);
    }

    @Test
    public void createModuleChecksTheFieldsAndWritesAnArchive() throws Exception {
        menu(R.id.item_create_module);
        GeneralActivity create = started(activity, GeneralActivity.class);
        StartRunner.settle(100);
        TextInputEditText name = create.findViewById(R.id.module_name);
        // The module name defaults to the page name "main". Pressing create with the fields empty
        // marks the version as empty.
        assertEquals("main", name.getText().toString());
        create.findViewById(R.id.create).performClick();
        TextInputEditText version = create.findViewById(R.id.version);
        assertEquals(create.getString(R.string.content_is_empty), ((TextInputLayout) version.getParent().getParent()).getError());

        ((EditText) create.findViewById(R.id.module_display_name)).setText("Main");
        ((EditText) create.findViewById(R.id.author)).setText("Ann");
        version.setText("1.2.3");
        ((EditText) create.findViewById(R.id.description)).setText("Demo");
        create.findViewById(R.id.create).performClick();
        // "1.2.3" is not a number, while "1.5" below is accepted.
        assertEquals(create.getString(R.string.message_not_a_number), ((TextInputLayout) version.getParent().getParent()).getError());
        version.setText("1.5");
        ((CompoundButton) create.findViewById(R.id.autoload)).setChecked(true);
        create.findViewById(R.id.create).performClick();
        Intent picker = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The archive name joins the display name and the version: "Main" and 1.5 give
        // "Main_1.5.fam".
        assertEquals("Main_1.5.fam", picker.getStringExtra(Intent.EXTRA_TITLE));

        File target = new File(create.getCacheDir(), "Main_1.5.fam");
        Uri document = Uri.parse("content://documents/Main_1.5.fam");
        // The export's content Uri writes into a cache file through a stream the test keeps, so it
        // can check afterwards that the export closed it.
        FileOutputStream out = new FileOutputStream(target);
        shadowOf(create.getContentResolver()).registerOutputStream(document, out);
        shadowOf(create).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(document));
        StartRunner.settle(500);
        assertEquals(create.getString(R.string.message_export_success), ShadowToast.getTextOfLatestToast());
        assertFalse(out.getChannel().isOpen());
        try (ZipFile zip = new ZipFile(target)) {
            assertEquals(FileUtils.readFileToString(mainLua, "UTF-8"), read(zip, "main.lua"));
            // With autoload on, the archive gets an _autoload.lua importing main.main, besides a
            // copy of main.lua and a config.json with name, display name and version.
            assertEquals("import\"main.main\"", read(zip, "_autoload.lua"));
            ModuleConfigBean config = new Gson().fromJson(read(zip, "config.json"), ModuleConfigBean.class);
            assertEquals("main", config.name);
            assertEquals("Main", config.displayName);
            assertEquals(1.5, config.version, 0);
        }
        Uri archive = Uri.parse("content://downloads/Main_1.5.fam");
        // The archive is offered back through a content Uri opened in ImportActivity by a VIEW
        // Intent. Confirming its dialog installs the module under the IDE's module folder, in a
        // folder named after the module.
        shadowOf(create.getContentResolver()).registerInputStream(archive, new java.io.FileInputStream(target));
        ImportActivity importer = StartRunner.track(Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, archive))).setup().get();
        StartRunner.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);
        assertTrue(new File(AppProjectConfig.getIDEModuleDir(importer), "main/_autoload.lua").isFile());
    }

    /** A popup menu's item (a submenu's list starts with a header). */
    static void choose(String title) throws Exception {
        // The popup's content view holds a ListView. Every item whose text equals title is
        // clicked, not only the first.
        ListView menu = StartRunner.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (String.valueOf(menu.getAdapter().getItem(i)).equals(title)) menu.performItemClick(null, i, i);
        }
        StartRunner.settle(100);
    }

    static String read(ZipFile zip, String name) throws Exception {
        // Reads one zip entry as UTF-8 text; the entry must exist.
        return IOUtils.toString(zip.getInputStream(zip.getEntry(name)), "UTF-8");
    }

    @Test
    public void theExamplesChipInsertsAnExampleOfAModuleTheProjectUses() throws Exception {
        // Adding "toast" to the project's modules through the view model, then leaving and
        // returning, makes the code page offer that module's examples.
        new ViewModelProvider(activity).get(EditorViewModel.class).getProject().getValue().getConfig().getModules().add("toast");
        showPage(R.id.nav_pages);
        showPage(R.id.nav_code);
        RecyclerView symbols = page().requireView().findViewById(R.id.recycler_view);
        // The action chip opens a popup of the project's modules, then a submenu of that module's
        // examples. Choosing one inserts it so the text starts with the example.
        row(symbols, activity.getString(R.string.title_action)).performClick();
        choose("Toast");
        choose("Show a message");
        assertTrue(text().startsWith("import \"toast\"\ntoast.show(\"Hello\")\n"));
    }
}
