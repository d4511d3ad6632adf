/*
 * Drives the project editor through Robolectric the way a user reaches it. Each test builds a
 * project Demo that has an extra page, second, made from the drawer template. It then launches the
 * launcher, taps the first project row and builds EditorActivity from the intent that tap started.
 * The helpers find list rows and views by their exact text and fetch the latest dialog, so menu
 * items, dialogs and bottom navigation can be driven. Their effects are checked against the action
 * bar, the page editor fragment and the files in the project directory. The static controller
 * holds the last editor opened, so PageTabsTest can recreate the same editor.
 */
package net.elrenix.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.gson.Gson;

import java.io.File;

import net.elrenix.MainActivity;
import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.activity.uiselector.UISelectorActivity;
import net.elrenix.editor.ui.fragment.AppConfigEditorFragment;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.editor.ui.fragment.module.ModuleFragment;
import net.elrenix.editor.ui.fragment.page.PageManagerFragment;
import net.elrenix.editor.ui.fragment.theme.ThemeEditorFragment;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectCreator;
import net.elrenix.project.ProjectCreatorTest;
import net.elrenix.ui.adapter.MenuAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The project editor as a user reaches it: a project tapped in the launcher's list. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    File project;
    EditorActivity editor;
    /**
     * Set by each openFromLauncher call and kept static so other test classes can call recreate on
     * the editor they opened; it holds only the latest one.
     */
    static ActivityController<EditorActivity> controller;

    /** A project made from a template, opened from the launcher's project list. */
    static EditorActivity openFromLauncher(File project) throws Exception {
        // Storage is granted before the launcher starts, so the launcher runs with the permission
        // already held.
        MainActivityTest.grantStorage();
        MainActivity main = (MainActivity) StartRunner.launch(1500);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Taps the first row of the launcher's list.
        list.getLayoutManager().findViewByPosition(0).performClick();
        // Robolectric records a started activity without running it, so the intent is read from
        // the shadow and the editor is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller goes through StartRunner.track and into the static field before setup.
        controller = StartRunner.track(Robolectric.buildActivity(EditorActivity.class, intent));
        // setup runs the activity through create, start, postCreate, resume and visible before the
        // settle.
        EditorActivity editor = controller.setup().get();
        StartRunner.settle(300);
        return editor;
    }

    /** The list row showing text. */
    static View row(View view, String text) {
        // A TextView whose whole text matches is climbed up to the ancestor whose parent is a
        // RecyclerView, which is the item view holding the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            // If the climb ends at a parent that is not a View, the text is not inside a list, and
            // the search falls through to the children instead.
            if (row.getParent() instanceof RecyclerView) return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so the first matching row in layout
                // order wins; null means no list row shows exactly that text.
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing text. */
    static View text(View view, String text) {
        // contentEquals compares the whole text, so a search for Mail does not match Mailbox.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog dialog() {
        // The most recently shown dialog as Robolectric records it; callers read it right after
        // the action that opens it.
        return ShadowDialog.getLatestDialog();
    }

    @Before
    public void makeProject() throws Exception {
        // Every test starts with two pages, main and second, the second made from the unpacked
        // drawer template.
        project = ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        new ProjectCreator(project).createPage("second", new File(ProjectCreatorTest.unpackTemplates(), "drawer"));
    }

    @After
    public void close() {
        StartRunner.close();
    }

    PageManagerFragment pageEditor() {
        // The cast holds only while the container shows the page manager; with any other tab shown
        // it throws ClassCastException.
        return (PageManagerFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }

    @Test
    public void openingAProjectShowsThePageEditorOfMainAndEachEditorPage() throws Exception {
        editor = openFromLauncher(project);
        // The title is the project name and the subtitle is the open page, and main is the page
        // opened first.
        assertEquals("Demo", editor.getSupportActionBar().getTitle().toString());
        assertEquals("main", editor.getSupportActionBar().getSubtitle().toString());
        String[] tabs = editor.getResources().getStringArray(R.array.project_view_modules);
        // The module tab labels, joined with newlines in array order, must appear among
        // StartRunner's visible texts.
        assertTrue(StartRunner.visibleTexts().contains(String.join("\n", tabs)));
        // The page editor's pager holds five tabs, which PageTabsTest drives by index 0 to 4.
        assertEquals(5, pageEditor().getViewPager().getAdapter().getCount());

        BottomNavigationView nav = editor.findViewById(R.id.bottom_navigation);
        int[] ids = {R.id.nav_code, R.id.nav_theme, R.id.nav_modules, R.id.nav_manifest, R.id.nav_pages};
        Class<?>[] pages = {LuaEditorFragmentEditor.class, ThemeEditorFragment.class, ModuleFragment.class,
                AppConfigEditorFragment.class, PageManagerFragment.class};
        // ids and pages are parallel arrays: selecting ids[i] must put pages[i] in the container
        // with its view shown, and the last item returns to the page manager.
        for (int i = 0; i < ids.length; i++) {
            nav.setSelectedItemId(ids[i]);
            StartRunner.settle(300);
            Fragment shown = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.requireView().isShown());
        }
        // Switching bottom tabs must leave the open page unchanged.
        assertEquals("main", editor.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void switchPageListsThePagesAndOpensTheOnePicked() throws Exception {
        editor = openFromLauncher(project);
        shadowOf(editor).clickMenuItem(R.id.action_page_switch);
        StartRunner.settle(100);
        View main = row(dialog().getWindow().getDecorView(), "main");
        // The switch dialog marks the current page, main, as checked.
        assertTrue(((Checkable) main.findViewById(R.id.check_view)).isChecked());
        row(dialog().getWindow().getDecorView(), "second").performClick();
        StartRunner.settle(300);
        // Picking another row must open that page in both the subtitle and the page editor.
        assertEquals("second", editor.getSupportActionBar().getSubtitle().toString());
        assertEquals("second", pageEditor().getPageInfo().getPageName());
    }

    @Test
    public void newPageIsMadeFromTheTemplateUnlessTheNameIsTaken() throws Exception {
        editor = openFromLauncher(project);
        shadowOf(editor).clickMenuItem(R.id.action_page_new);
        StartRunner.settle(100);
        Dialog dialog = dialog();
        EditText name = dialog.findViewById(R.id.edit_text);
        // A taken name must set the field's error and keep the dialog open, so no page is made.
        name.setText("second");
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals(editor.getString(R.string.error_page_exists), name.getError().toString());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.ui_template_select).performClick();
        Intent selector = shadowOf(editor).getNextStartedActivity();
        assertEquals(UISelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The selector's result is delivered by hand; index 3 must make the dialog show the Drawer
        // template.
        shadowOf(editor).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("t_index", 3));
        assertEquals("Drawer", ((TextView) dialog.findViewById(R.id.template)).getText().toString());
        name.setText("third");
        dialog.findViewById(R.id.positive_btn).performClick();
        StartRunner.settle(300);
        assertFalse(dialog.isShowing());
        assertEquals("third", editor.getSupportActionBar().getSubtitle().toString());
        File template = new File(ProjectCreatorTest.unpackTemplates(), "drawer/view.json");
        Gson gson = new Gson();
        // The new page's view.json must equal the template's view.json after a Gson round trip
        // through ViewConfig, so field order and spacing follow Gson's output rather than the
        // template text.
        assertEquals(gson.toJson(gson.fromJson(FileUtils.readFileToString(template, "UTF-8"), ViewConfig.class)),
                FileUtils.readFileToString(new File(project, "pages/third/view.json"), "UTF-8"));
    }

    @Test
    public void removePagesKeepsMainAndLeavesARemovedCurrentPage() throws Exception {
        editor = openFromLauncher(project);
        // Opening second first makes the current page one that is about to be removed.
        editor.openPage(new net.elrenix.project.ProjectPageInfo(project, "second"));
        StartRunner.settle(300);
        shadowOf(editor).clickMenuItem(R.id.action_page_remove);
        StartRunner.settle(100);
        Dialog dialog = dialog();
        View root = dialog.getWindow().getDecorView();
        // Main's row is taken as the third child of the dialog content, which relies on two views
        // coming before the rows.
        View mainRow = ((ViewGroup) root.findViewById(R.id.dialog_content)).getChildAt(2);
        assertEquals("main", ((TextView) mainRow.findViewById(R.id.name)).getText().toString());
        assertTrue(((Checkable) mainRow.findViewById(R.id.check_view)).isChecked());
        mainRow.performClick();
        // The start page cannot be chosen for removal; tapping it only shows this toast.
        assertEquals(editor.getString(R.string.message_start_page_cannot_be_delete), ShadowToast.getTextOfLatestToast());

        row(root, "second").performClick();
        dialog.findViewById(R.id.positive_btn).performClick();
        StartRunner.settle(300);
        // After removal the dialog stays open with an empty list, only main is left on disk, and
        // the editor falls back to main.
        assertTrue(dialog.isShowing());
        assertArrayEquals(new String[]{"main"}, new File(project, "pages").list());
        assertEquals("main", editor.getSupportActionBar().getSubtitle().toString());
        RecyclerView list = dialog.findViewById(R.id.dialog_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void thePageEditorKeepsItsPageWhenTheScreenTurns() throws Exception {
        editor = openFromLauncher(project);
        editor.openPage(new net.elrenix.project.ProjectPageInfo(project, "second"));
        StartRunner.settle(300);
        // recreate destroys and rebuilds the editor as a configuration change does; the fragment
        // must come back on second with its five tabs.
        editor = controller.recreate().get();
        StartRunner.settle(300);
        assertEquals("second", pageEditor().getPageInfo().getPageName());
        assertEquals(5, pageEditor().getViewPager().getAdapter().getCount());
        pageEditor().getViewPager().setCurrentItem(1);
        StartRunner.settle(100);
        editor.findViewById(R.id.remove_web_control).performClick();
        // On the rebuilt editor, Back after a web tab Remove tap must still be reported as
        // handled.
        assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void aKeyReachesTheVisibleTab() throws Exception {
        editor = openFromLauncher(project);
        ViewPager pager = pageEditor().getViewPager();
        // Tab 2 is the toolbar tab, where one menu is added and Remove puts the menu list into
        // check mode.
        pager.setCurrentItem(2);
        StartRunner.settle(100);
        editor.findViewById(R.id.add).performClick();
        StartRunner.settle(100);
        ((EditText) dialog().findViewById(R.id.input_edit_text)).setText("Share");
        dialog().findViewById(R.id.positive_btn).performClick();
        StartRunner.settle(100);
        editor.findViewById(R.id.remove).performClick();
        RecyclerView menus = editor.findViewById(R.id.menus_recycler_view);
        MenuAdapter<?, ?> adapter = (MenuAdapter<?, ?>) menus.getAdapter();
        assertTrue(adapter.isCheckMode());

        // Back must be consumed by leaving check mode, so the editor does not finish.
        assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(adapter.isCheckMode());
        assertFalse(editor.isFinishing());
    }
}
