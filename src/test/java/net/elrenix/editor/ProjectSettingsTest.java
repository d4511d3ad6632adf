/*
 * Robolectric tests that create a project named Demo, open it in the editor before each test and
 * close the runner after, then drive the editor's theme, modules and app-config pages. The tests
 * use the bottom navigation, menu items and dialogs, and check the results in the JSON files on
 * disk or in the launcher's project list. Small helpers switch pages, fetch laid-out rows, fill in
 * colour pickers and read the theme file or app.json back. Theme and permission edits are asserted
 * only after switching to another page, which is when they are found written. App-config fields
 * are read back straight after the save menu item.
 */
package net.elrenix.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.zhihu.matisse.Matisse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.core.config.AppConfig;
import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectCreatorTest;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.InputDialog;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** The theme, module and app-config pages of the project editor, on a project opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProjectSettingsTest {
    /**
     * Created fresh before each test; tests delete it, add theme files to it and read its app.json
     * back.
     */
    File project;
    EditorActivity activity;

    @Before
    public void open() throws Exception {
        // The project folder is made before the editor is opened, so the project it opens already
        // exists.
        project = ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        activity = CodeEditorTest.openProject();
    }

    @After
    public void close() {
        // Closing here lets the next test's open start from a fresh launch.
        StartRunner.close();
    }

    void showPage(int id) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        // The settle lets the fragment switch and page loading run before any view of the new page
        // is looked up.
        StartRunner.settle(300);
    }

    View page() {
        // requireView throws if the fragment has no view yet, so this is only called after
        // showPage has settled.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view).requireView();
    }

    void menu(int id) throws Exception {
        // Dispatches the options item to the activity as if it were tapped in the toolbar.
        shadowOf(activity).clickMenuItem(id);
        StartRunner.settle(200);
    }

    /** The rows of a theme section, the header first. */
    RecyclerView section(int group) throws Exception {
        // The theme page's outer list has one row per section, and each row holds its own inner
        // recycler_view.
        RecyclerView sections = page().findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // position is scrolled to and settled first; without this the chained call would throw.
        sections.scrollToPosition(group);
        StartRunner.settle(100);
        return sections.findViewHolderForAdapterPosition(group).itemView.findViewById(R.id.recycler_view);
    }

    static View item(RecyclerView list, int position) throws Exception {
        // Same scroll-then-settle order as in section, for any list and position.
        list.scrollToPosition(position);
        StartRunner.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types a hex colour into the latest colour picker and confirms it. */
    static void pickColor(String hex) throws Exception {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is pressed first; the hex EditText is then looked up in the dialog's
        // decor view and the positive button applies the typed value.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StartRunner.find(picker.getWindow().getDecorView(), EditText.class).setText(hex);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(100);
    }

    JSONObject theme(String name) throws Exception {
        // Parses a theme file by its file name, for example Default_Light.json, from the project
        // folder.
        return new JSONObject(FileUtils.readFileToString(new File(project, name), "UTF-8"));
    }

    AppConfig appJson() throws Exception {
        // Gson maps app.json onto AppConfig so saved values are compared through its getters.
        return new Gson().fromJson(FileUtils.readFileToString(new File(project, "app.json"), "UTF-8"), AppConfig.class);
    }

    @Test
    public void themeRowsEditTheThemeFileSavedOnLeaving() throws Exception {
        showPage(R.id.nav_theme);
        // The subtitle names the theme being edited.
        assertEquals("Default_Light", activity.getSupportActionBar().getSubtitle());
        RecyclerView top = page().findViewById(R.id.base_recycler_view);
        assertEquals(2, top.getAdapter().getItemCount());
        // After this click the saved file has nightMode true.
        top.getChildAt(0).performClick(); // dark theme
        assertEquals("Colours", StartRunner.find(section(0).getChildAt(0), TextView.class).getText().toString());
        section(0).getChildAt(1).performClick(); // colorPrimary
        pickColor("#FF0000");

        assertEquals("Drawer", StartRunner.find(section(2).getChildAt(0), TextView.class).getText().toString());
        item(section(2), 1).performClick(); // width: 25..100 %
        CustomDialog number = (CustomDialog) ShadowDialog.getLatestDialog();
        // Eighty presses hold the value at the bottom of its 25..100 range, which both the dialog
        // text and the saved width of 25 confirm.
        for (int i = 0; i < 80; i++) number.findViewById(R.id.less).performClick();
        String shown = ShadowView.innerText(number.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Select a number") && shown.contains("25% of screen width"));
        number.getPositiveButton().performClick();

        item(section(2), 5).performClick(); // headerColors
        CustomDialog set = (CustomDialog) ShadowDialog.getLatestDialog();
        // Row 0 is recoloured, a colour is added, the row at position 1 is swiped away and
        // positions 0 and 1 are swapped by dragging; the saved array ends as #00FF00 then #111111,
        // so exactly two entries survive.
        item(set.getRecyclerView(), 0).performClick();
        pickColor("#111111");
        set.getNeutralButton().performClick(); // Add
        pickColor("#00FF00");
        CodeEditorTest.swipe(set.getRecyclerView(), item(set.getRecyclerView(), 1));
        PageTabsTest.drag(set.getRecyclerView(), 0, 1);
        set.getPositiveButton().performClick(); // Complete
        RecyclerView sections = page().findViewById(R.id.recycler_view);
        sections.getAdapter().notifyDataSetChanged(); // rows are rebuilt from their values, as when scrolled back
        StartRunner.settle(100);
        // The count is read from the rebuilt row, so it reflects the stored value and not the
        // dialog's own list.
        assertEquals(2, ((RecyclerView) item(section(2), 5).findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // Leaving the theme page is the step after which Default_Light.json holds the edits
        // checked below.
        showPage(R.id.nav_pages);
        JSONObject saved = theme("Default_Light.json");
        assertTrue(saved.getBoolean("nightMode"));
        assertEquals("#FF0000", saved.getJSONObject("colors").getString("colorPrimary"));
        assertEquals(25, saved.getJSONObject("drawerStyle").getInt("width"));
        assertEquals("[\"#00FF00\",\"#111111\"]", saved.getJSONObject("drawerStyle").getJSONArray("headerColors").toString());
    }

    @Test
    public void themePageOfARemovedProjectFolderSaysSo() throws Exception {
        // Deleting the folder after the editor has opened the project leaves the theme page
        // without a file to load, which it reports with the not_found_file toast.
        FileUtils.deleteDirectory(project);
        showPage(R.id.nav_theme);
        assertEquals(activity.getString(R.string.not_found_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeMenuMakesSwitchesAndRemovesThemesButTheLaunchTheme() throws Exception {
        showPage(R.id.nav_theme);
        menu(R.id.action_new);
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        input.setInputText("Night");
        // A new theme starts as a copy of the current one (Night.json equals Default_Light.json)
        // and becomes the theme being edited.
        input.getPositiveButton().performClick();
        StartRunner.settle(300);
        assertEquals("Night", activity.getSupportActionBar().getSubtitle());
        assertEquals(theme("Default_Light.json").toString(), theme("Night.json").toString());

        menu(R.id.action_theme_switch);
        RecyclerView names = ((CustomDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        assertEquals(2, names.getAdapter().getItemCount()); // app.json is no theme
        // The dialog's order is not relied on; the row whose name label reads Default_Light is the
        // one clicked.
        for (int i = 0; i < 2; i++) {
            if (((TextView) item(names, i).findViewById(R.id.name)).getText().toString().equals("Default_Light")) item(names, i).performClick();
        }
        StartRunner.settle(300);
        assertEquals("Default_Light", activity.getSupportActionBar().getSubtitle());

        menu(R.id.action_remove);
        CustomDialog remove = (CustomDialog) ShadowDialog.getLatestDialog();
        // Both rows are selected; the first confirm only shows the launch-theme warning, and the
        // second press deletes Night.json while Default_Light.json stays.
        item(remove.getRecyclerView(), 0).performClick();
        item(remove.getRecyclerView(), 1).performClick();
        remove.getPositiveButton().performClick();
        assertEquals(activity.getString(R.string.message_warn_launch_theme_delete), ShadowToast.getTextOfLatestToast());
        remove.getPositiveButton().performClick();
        StartRunner.settle(300);
        assertFalse(new File(project, "Night.json").exists());
        assertTrue(new File(project, "Default_Light.json").exists());
    }

    @Test
    public void moduleSwitchUsesAModuleAndDeleteTakesItOutOfEveryProject() throws Exception {
        // A second project that already uses the toast module shows that deleting a module takes
        // it out of every project, not only the open one.
        File other = ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Other"), "Other");
        File otherJson = new File(other, "app.json");
        // The replace only takes effect if app.json spells the empty list exactly as "modules":[]
        // with no spaces.
        FileUtils.writeStringToFile(otherJson, FileUtils.readFileToString(otherJson, "UTF-8").replace("\"modules\":[]", "\"modules\":[\"toast\"]"), "UTF-8");
        showPage(R.id.nav_modules);
        RecyclerView list = page().findViewById(R.id.recycler_view);
        View row = list.getChildAt(0);
        assertEquals("Toast v1.0", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("ElreNix Shows a short message.", ((TextView) row.findViewById(R.id.author)).getText() + " " + ((TextView) row.findViewById(R.id.description)).getText());
        assertEquals(View.GONE, row.findViewById(R.id.tag).getVisibility());
        // Ticking the check writes app.json at once; no page change is needed before reading it.
        row.findViewById(R.id.check_view).performClick();
        assertEquals(Arrays.asList("toast"), appJson().getModules());

        // The help button starts GeneralActivity, whose text carries the module's longer
        // description.
        row.findViewById(R.id.help).performClick();
        CodeEditorTest.started(activity, GeneralActivity.class);
        StartRunner.settle(300);
        assertTrue(StartRunner.visibleTexts().contains("Shows a short message at the bottom"));

        row.findViewById(R.id.menu).performClick();
        // Confirming the delete removes the module folder from the IDE module directory, its row
        // from the list, and its name from the modules of both projects.
        StartRunner.choose("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(500);
        assertFalse(new File(AppProjectConfig.getIDEModuleDir(activity), "toast").exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(new ArrayList<String>(), appJson().getModules());
        assertFalse(FileUtils.readFileToString(otherJson, "UTF-8").contains("toast"));
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void appConfigSavesFieldsThemePermissionsAndIcon() throws Exception {
        // The icon is written before the editor is reopened, so the reopened editor starts with
        // this file in the project.
        png(20, 20, new File(project, "icon.png")); // listed once by a start, as a phone keeps it
        StartRunner.close();
        activity = CodeEditorTest.openProject();
        // Written after opening but before the app-config page is shown; the theme dialog later
        // lists one entry, Night.
        FileUtils.writeStringToFile(new File(project, "Night.json"), "{}", "UTF-8");
        showPage(R.id.nav_manifest);
        setText(activity, R.id.app_name, "Demo 2");
        setText(activity, R.id.app_package_name, "my.demo2");
        // An empty version code gives the not-a-number toast and nothing is saved, so the name is
        // still Demo.
        setText(activity, R.id.app_version_code, "");
        menu(R.id.save);
        assertEquals(activity.getString(R.string.message_not_a_number), ShadowToast.getTextOfLatestToast());
        assertEquals("Demo", appJson().getName());
        setText(activity, R.id.app_version_code, "7");
        setText(activity, R.id.app_version_name, "1.7");
        // The save menu writes the text fields straight away, unlike the theme and permission
        // choices checked after leaving the page.
        menu(R.id.save);
        AppConfig saved = appJson();
        assertEquals("Demo 2 my.demo2 7 1.7", saved.getName() + " " + saved.getPackageName() + " " + saved.getVersionCode() + " " + saved.getVersionName());

        activity.findViewById(R.id.theme_select).performClick();
        RecyclerView themes = ((CustomDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        assertEquals(1, themes.getAdapter().getItemCount());
        item(themes, 0).performClick();
        assertEquals("Night", ((TextView) activity.findViewById(R.id.theme_tvw)).getText().toString());

        activity.findViewById(R.id.permission).performClick();
        // The row at position 13 is checked by its name before it is selected.
        View internet = item(((CustomDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 13);
        assertEquals("INTERNET", ((TextView) internet.findViewById(R.id.name)).getText().toString()); // no label here: the name
        internet.performClick();

        // The two images have swapped sizes, 48x34 and 34x48, so the icon shown later tells which
        // choice was kept.
        File designed = png(48, 34, new File(activity.getCacheDir(), "designed.png"));
        // The icon designer's result carries the image as a data Uri, while the gallery result
        // below carries a list of file paths under the Matisse selection extra; equal lengths show
        // icon.png was replaced each time.
        chooseIconSource(1).receiveResult(new Intent().setData(Uri.fromFile(designed)));
        assertEquals(designed.length(), new File(project, "icon.png").length());
        File picked = png(34, 48, new File(activity.getCacheDir(), "picked.png"));
        chooseIconSource(2).receiveResult(new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Arrays.asList(picked.getPath()))));
        assertEquals(picked.length(), new File(project, "icon.png").length());

        // Leaving the page is what stores the chosen theme and permission in app.json.
        showPage(R.id.nav_pages);
        saved = appJson();
        assertEquals("Night.json", saved.getTheme());
        assertEquals(Arrays.asList("INTERNET"), saved.getUserPermission());

        StartRunner.close(); // the project list of the next start shows the last icon
        ImageView row = ((RecyclerView) StartRunner.launch(1500).findViewById(R.id.recycler_view)).getLayoutManager().findViewByPosition(0).findViewById(R.id.icon);
        // 34x48 is the gallery image, so the icon chosen last is the one the launcher shows.
        assertEquals(34 + "x" + 48, row.getDrawable().getIntrinsicWidth() + "x" + row.getDrawable().getIntrinsicHeight());
    }

    static File png(int width, int height, File file) throws Exception {
        // A blank RGB image; only its size and file length are used by the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Lets a test decide the result data after the source has been chosen.
     */
    interface Result {
        void receiveResult(Intent data) throws Exception;
    }

    /** Taps the icon row and the source (1 the icon designer, 2 the gallery); the result comes back through the picker. */
    Result chooseIconSource(int row) throws Exception {
        activity.findViewById(R.id.icon_parent).performClick();
        // Positions are zero-based, so source 1 is the row at position 0.
        item(((CustomDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), row - 1).performClick();
        StartRunner.settle(100);
        // The started intent is captured now so the returned callback answers that same request.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        return data -> {
            // RESULT_OK is passed with the given data, then the settle lets the icon be written
            // before the caller checks it.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
            StartRunner.settle(300);
        };
    }
}
