/*
 * Drives the Project tab of MainActivity. Setup writes a project named Demo with
 * ProjectCreatorTest.makeProject and grants storage before StartRunner.launch, so the list starts
 * with exactly one row. The tests act on the project list rows, on dialogs picked up through
 * ShadowDialog and on activity results fed back with receiveResult, calling StartRunner.settle to
 * run posted work before asserting. They cover opening a project, creating one from a template,
 * creating after recreation, deleting, and exporting with success and with a failing stream.
 */
package net.elrenix.ui.newproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import net.elrenix.MainActivity;
import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.activity.uiselector.UISelectorActivity;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectCreatorTest;
import net.elrenix.ui.dialog.CustomDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Project tab's jobs, from the launcher with storage permission. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTabTest {
    @After
    public void close() {
        // Releases every activity tracked through StartRunner after each test.
        StartRunner.close();
    }

    private MainActivity activity;
    private RecyclerView list;

    /**
     * Joins the name and info texts of the row as "name / info"; findViewByPosition gives null for
     * a row not laid out, so i must be a visible row.
     */
    static String row(RecyclerView list, int i) {
        View item = list.getLayoutManager().findViewByPosition(i);
        return ((TextView) item.findViewById(R.id.name)).getText() + " / " + ((TextView) item.findViewById(R.id.info)).getText();
    }

    @Before
    public void start() throws Exception {
        // The project must exist on disk before launch so the list loads it at start.
        ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        MainActivityTest.grantStorage();
        activity = (MainActivity) StartRunner.launch(0);
        list = activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void listsTheProjectsAndOpensOneInTheEditor() throws Exception {
        assertEquals(1, list.getAdapter().getItemCount());
        // The name text carries name and version, the info text the package.
        assertEquals("Demo 1.0 / myapp.demo", row(list, 0));
        assertNotNull(((ImageView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.icon)).getDrawable());
        View empty = activity.findViewById(R.id.empty_view);
        // The empty view may be absent from the layout; the test only needs it not shown.
        assertFalse(empty != null && empty.isShown());

        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Checks the bundle's string form rather than a key, so any extra carrying the project's
        // absolute path passes.
        assertTrue(editor.getExtras().toString().contains(ProjectConfig.getProjectDir("Demo").getAbsolutePath()));
    }

    @Test
    public void createsAProjectFromTheChosenTemplate() throws Exception {
        activity.mFloatingActionButton.performClick();
        // Settling lets the dialog show before getLatestDialog reads it.
        StartRunner.settle(0);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_text);
        EditText pkg = dialog.findViewById(R.id.package_edit_text);
        name.setText("测试 App");
        // The package field follows the name as it is typed: "测试 App" becomes "myapp.ceshiapp",
        // with the characters in Latin letters, lower case, the space dropped and "myapp." in
        // front.
        assertEquals("myapp.ceshiapp", pkg.getText().toString());

        dialog.findViewById(R.id.ui_template_select).performClick();
        Intent selector = shadowOf(activity).getNextStartedActivity();
        // The selector is built from the intent the dialog started; it lists six templates with
        // the first checked, and clicking index 4 finishes it with a result.
        UISelectorActivity grid = StartRunner.track(Robolectric.buildActivity(UISelectorActivity.class, selector)).setup().get();
        RecyclerView templates = grid.findViewById(R.id.recycler_view);
        assertEquals(6, templates.getAdapter().getItemCount());
        assertTrue(((CompoundButton) templates.getChildAt(0).findViewById(R.id.check_view)).isChecked());
        templates.getChildAt(4).performClick();
        assertTrue(grid.isFinishing());
        // Robolectric does not deliver the result by itself; handing over the grid's code and
        // intent lets the dialog show the chosen template's name.
        shadowOf(activity).receiveResult(selector, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        assertEquals("Bottom bar", ((TextView) dialog.findViewById(R.id.template)).getText().toString());

        name.setText("Demo");
        dialog.getPositiveButton().performClick();
        // A name that already exists leaves the dialog open with the error on the name field.
        assertEquals(activity.getString(R.string.error_project_already_exists), name.getError().toString());

        name.setText("Notes");
        dialog.getPositiveButton().performClick();
        StartRunner.settle(0);
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.create_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Notes 1.0 / myapp.notes", row(list, 1));
        // The new project's main page view.json must equal, as text, the bottombar template's file
        // from the unpacked templates.
        assertEquals(FileUtils.readFileToString(new File(ProjectCreatorTest.unpackTemplates(), "bottombar/view.json"), "UTF-8"),
                FileUtils.readFileToString(new File(ProjectConfig.getProjectDir("Notes"), "pages/main/view.json"), "UTF-8"));
        for (String tabIcon : new String[]{"home", "explore", "person"}) { // where the page editor and the runtime look
            assertTrue(tabIcon, new File(ProjectConfig.getProjectDir("Notes"), tabIcon).isFile());
        }
    }

    @Test
    public void theButtonStillCreatesAfterTheActivityIsRecreated() throws Exception {
        // A launcher intent, then recreate: the floating button on the new instance must still
        // open the create dialog; activity from setup is used here only for getString.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                StartRunner.track(Robolectric.buildActivity(MainActivity.class, launcher)).setup().recreate();
        controller.get().mFloatingActionButton.performClick();
        StartRunner.settle(0);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.create_app), dialog.getTitleView().getText().toString());
    }

    @Test
    public void deletesAProjectAfterConfirming() throws Exception {
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        // A long click opens the row's menu; StartRunner.choose picks the item by label, and a
        // confirmation dialog follows.
        StartRunner.choose("Delete");
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        confirm.getPositiveButton().performClick();
        StartRunner.settle(0);
        assertFalse(ProjectConfig.getProjectDir("Demo").exists());
        assertEquals(0, list.getAdapter().getItemCount());
        // With the only project gone the count is 0 and the empty view shows.
        assertTrue(activity.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void exportsAProjectIntoTheChosenDocument() throws Exception {
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        StartRunner.choose("Export");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested document name is name, underscore, version and ".fap".
        assertEquals("Demo_1.0.fap", picker.getStringExtra(Intent.EXTRA_TITLE));

        File target = new File(activity.getCacheDir(), "Demo_1.0.fap");
        Uri document = Uri.parse("content://documents/Demo_1.0.fap");
        // The shadow content resolver hands out the registered stream for this uri, so the export
        // writes into a real cache file; the result carries the uri as its data, and the long
        // settle gives the export time to finish.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(target));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        StartRunner.settle(1000);
        // The written file must open as a zip holding app.json and the main page's Lua file.
        try (ZipFile zip = new ZipFile(target)) {
            assertNotNull(zip.getEntry("app.json"));
            assertNotNull(zip.getEntry("pages/main/main.lua"));
        }
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.message_export_success), snackbar.getText().toString());
        TextView ok = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertTrue(ok.isShown());
        assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());
        Rect fab = new Rect(), bar = new Rect();
        activity.mFloatingActionButton.getGlobalVisibleRect(fab);
        ((View) snackbar.getParent().getParent()).getGlobalVisibleRect(bar);
        assertTrue("the button moves above the snackbar", fab.bottom <= bar.top);
        // The progress bar must be hidden once the export ends.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_horizontal).getVisibility());
    }

    @Test
    public void aFailedExportToastsAndHidesTheBar() throws Exception {
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        StartRunner.choose("Export");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Uri document = Uri.parse("content://documents/full.fap");
        // Every write throws, so the export fails on its first byte.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left");
            }
        });
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        StartRunner.settle(1000);
        // The failure is reported by toast, and the progress bar is still hidden.
        assertEquals(activity.getString(R.string.prompt_export_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_horizontal).getVisibility());
    }
}
