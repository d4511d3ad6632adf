/*
 * Robolectric tests of project import from two entry points. One is MainActivity's import menu,
 * which opens a file browser dialog. The other is ImportActivity, reached by an ACTION_VIEW intent
 * for a .fap or .fam archive. Project fixtures come from ProjectCreatorTest.makeProject, and
 * module fixtures are written by hand. StartRunner launches and settles activities. Each test
 * checks the files written, the list shown, and the toast, dialog or snackbar given.
 */
package net.elrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.androlua.LuaUtil;

import java.io.File;
import java.io.FileInputStream;

import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.project.ProjectConfig;
import net.elrenix.template.FileBrowserDialog;
import net.elrenix.project.ProjectCreatorTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Importing a project folder from the browser, and project or module archives from other apps. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @After
    public void close() {
        StartRunner.close();
    }


    /**
     * Clicks every visible row whose name view shows the text; rows not laid out as children are
     * never found, and if no row matches nothing happens, so the following assertion is what
     * fails.
     */
    private static void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text.getText().toString().equals(name)) list.getChildAt(i).performClick();
        }
    }

    private static ImportActivity openArchive(File dir, String name) throws Exception {
        File archive = new File(dir.getParentFile(), name);
        LuaUtil.zip(dir.getAbsolutePath(), archive.getParent(), archive.getName());
        Uri uri = Uri.parse("content://downloads/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(archive));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(ImportActivity.class.getName(), opener.activityInfo.name);
        return StartRunner.track(Robolectric.buildActivity(ImportActivity.class, view)).setup().get();
    }

    /**
     * Each list item is followed by a newline, so the expected text ends with one too.
     */
    private static String items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) sb.append(adapter.getItem(i)).append('\n');
        return sb.toString();
    }

    @Test
    public void tappingAProjectFolderInTheBrowserImportsIt() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        ProjectCreatorTest.makeProject(new File(storage, "Backup/Shared"), "Shared");
        // A folder whose app.json holds only an opening brace must be refused with the
        // not-available toast instead of being imported.
        FileUtils.writeStringToFile(new File(storage, "Broken/app.json"), "{", "UTF-8");
        MainActivityTest.grantStorage();
        MainActivity activity = (MainActivity) StartRunner.launch(0);

        shadowOf(activity).clickMenuItem(R.id.action_import);
        StartRunner.settle(200);
        FileBrowserDialog browser = (FileBrowserDialog) activity.getSupportFragmentManager().findFragmentByTag("import");
        RecyclerView list = StartRunner.find(browser.requireView(), RecyclerView.class);
        TextView title = browser.requireView().findViewById(R.id.title);
        // The browser opens at external storage, titled by that string resource, while a subfolder
        // shows its path relative to it, as /Backup below.
        assertEquals(activity.getString(R.string.external_storage), title.getText().toString());

        tapRow(list, "Broken");
        StartRunner.settle(200);
        assertEquals(activity.getString(R.string.prompt_the_project_is_not_available), ShadowToast.getTextOfLatestToast());

        tapRow(list, "Backup");
        StartRunner.settle(0);
        assertEquals("/Backup", title.getText().toString());
        // Tapping a folder that holds a valid project imports it instead of entering it, then
        // closes the browser and offers an Open snackbar.
        tapRow(list, "Shared");
        StartRunner.settle(200);
        assertTrue(new File(ProjectConfig.getProjectDir("Shared"), "pages/main/main.lua").isFile());
        // A count of one shows that Shared was added and Broken was not.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(browser.getDialog() == null || !browser.getDialog().isShowing());
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.label_open), action.getText().toString());
        action.performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutStoragePermissionImportOnlySaysSo() throws Exception {
        // Unlike the other tests that open the import menu, storage is not granted here, so the
        // menu only toasts.
        MainActivity activity = (MainActivity) StartRunner.launch(0);
        shadowOf(activity).clickMenuItem(R.id.action_import);
        assertEquals(activity.getString(R.string.message_not_storage_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProjectArchiveIsImportedIntoTheOpenProjectList() throws Exception {
        MainActivityTest.grantStorage();
        MainActivity main = (MainActivity) StartRunner.launch(0);
        File project = ProjectCreatorTest.makeProject(new File(main.getCacheDir(), "in/Game"), "Game");

        ImportActivity activity = openArchive(project, "Game_1.0.fap");
        StartRunner.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation lists the package name, version name, version code and permission count
        // of the archived project.
        assertEquals("Package name: myapp.game\nVersion name: 1.0\nVersion code: 1\nPermissions: 0\n", items(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);

        assertTrue(activity.isFinishing());
        assertTrue(new File(ProjectConfig.getProjectDir("Game"), "app.json").isFile());
        // The main list, still open, already shows the imported project.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheProjectDialogFinishesWithoutImporting() throws Exception {
        // Storage is not granted and MainActivity is not launched here; cancelling must still
        // finish the activity and leave no Game directory.
        File project = ProjectCreatorTest.makeProject(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/Game"), "Game");
        ImportActivity activity = openArchive(project, "Game_1.0.fap");
        StartRunner.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartRunner.settle(0);
        assertTrue(activity.isFinishing());
        assertFalse(ProjectConfig.getProjectDir("Game").exists());
    }

    @Test
    public void aModuleArchiveIsImportedIntoTheModules() throws Exception {
        File module = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/clock");
        FileUtils.writeStringToFile(new File(module, "config.json"),
                "{\"name\":\"clock\",\"displayName\":\"Clock\",\"author\":\"Ann\",\"version\":1.5,\"description\":\"Tells the time\"}", "UTF-8");

        ImportActivity activity = openArchive(module, "clock.fam");
        StartRunner.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Author, version and description come from config.json; name and displayName are not
        // among the listed lines.
        assertEquals("Author: Ann\nVersion: 1.5\nDescription: Tells the time\n", items(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);

        assertTrue(activity.isFinishing());
        assertTrue(new File(AppProjectConfig.getIDEModuleDir(activity), "clock/config.json").isFile());
        assertEquals(activity.getString(R.string.prompt_import_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArchiveWithNeitherProjectNorModuleIsRefused() throws Exception {
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/photos");
        FileUtils.writeStringToFile(new File(other, "a.txt"), "a", "UTF-8");
        // The .fap suffix is not enough: a zip holding only a.txt is refused with the bad-project
        // toast.
        ImportActivity activity = openArchive(other, "photos.fap");
        StartRunner.settle(300);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.prompt_project_bad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedFileThatIsGoneIsRefused() throws Exception {
        // A file URI to a path that was never created, so reading the archive fails and the
        // activity must finish with the same bad-project toast.
        Uri gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Game_1.0.fap"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(gone, "application/octet-stream");
        ImportActivity activity = StartRunner.track(Robolectric.buildActivity(ImportActivity.class, view)).setup().get();
        StartRunner.settle(300);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.prompt_project_bad), ShadowToast.getTextOfLatestToast());
    }
}
