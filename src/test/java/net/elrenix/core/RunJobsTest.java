/*
 * Drives the app's Run actions the way a user reaches them. It creates a "Demo" project, opens it
 * from the launcher's list into the editor, and switches editor pages through the bottom
 * navigation. Then it inspects either the Intent the editor started or the FusionActivity built
 * from that Intent. Activities are built through StartRunner.track, StartRunner.settle follows
 * each step, and close calls StartRunner.close after every test. The checks read the run's title,
 * its web page, its log view and the "page" and "project_dir" extras.
 */
package net.elrenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;

import org.apache.commons.io.FileUtils;

import net.elrenix.MainActivity;
import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.core.util.FileUtil;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectPageInfo;
import net.elrenix.project.ProjectCreatorTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** The Run actions as a user reaches them: the launcher, a project, the editor's pages. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    @After
    public void close() {
        StartRunner.close();
    }

    private static EditorActivity openProject() throws Exception {
        // The project is written before the launcher starts, so it is in the launcher's list; its
        // first row is taken to be this project.
        ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        MainActivityTest.grantStorage();
        MainActivity main = (MainActivity) StartRunner.launch(1500);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getLayoutManager().findViewByPosition(0).performClick();
        // The editor is built from the Intent the launcher started when the row was clicked.
        // getNextStartedActivity removes that Intent, so each started Intent is read only once.
        EditorActivity editor = StartRunner.track(Robolectric.buildActivity(EditorActivity.class,
                shadowOf(main).getNextStartedActivity())).setup().get();
        StartRunner.settle(300);
        return editor;
    }

    private static void showEditorPage(EditorActivity editor, int id) throws Exception {
        ((BottomNavigationView) editor.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        StartRunner.settle(300);
    }

    /** The FusionActivity the last action started. */
    private static FusionActivity started(Activity from) throws Exception {
        // Each call takes the next Intent the activity started, so calls must follow the order of
        // the actions that started them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        FusionActivity run = StartRunner.track(Robolectric.buildActivity(FusionActivity.class, intent)).setup().get();
        StartRunner.settle(300);
        return run;
    }

    private static String log(Activity run) {
        return ((TextView) run.findViewById(R.id.log)).getText().toString();
    }

    @Test
    public void pageEditorRunShowsThePageWithTheRulesSetInItsWebTab() throws Exception {
        EditorActivity editor = openProject();
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(1); // the Web tab
        StartRunner.settle(300);
        editor.findViewById(R.id.add_web_control).performClick();
        StartRunner.settle(300);
        // The rule dialog is the latest dialog shown. Its domain and element fields get
        // "example.org" and ".ad" before the positive button saves the rule.
        Dialog rule = ShadowDialog.getLatestDialog();
        ((EditText) rule.findViewById(R.id.domain_name_edttxt)).setText("example.org");
        ((EditText) rule.findViewById(R.id.elements_edttxt)).setText(".ad");
        ((AlertDialog) rule).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);

        shadowOf(editor).clickMenuItem(R.id.action_run);
        FusionActivity run = started(editor);
        assertEquals("My Application", run.getTitle().toString());
        ViewPager pager = run.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the first page's fragment and takes its view as the WebView.
        WebView home = (WebView) run.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0").requireView();
        assertEquals("https://example.org/home", shadowOf(home).getLastLoadedUrl());
        // The shadow WebView loads nothing, so the page-finished callback is called by hand. That
        // is where the rule for example.org injects the script that selects ".ad" elements.
        shadowOf(home).getWebViewClient().onPageFinished(home, "https://example.org/home");
        assertTrue(shadowOf(home).getLastEvaluatedJavascript().startsWith("document.querySelectorAll(\".ad\")"));
        assertEquals(View.GONE, run.findViewById(R.id.log).getVisibility()); // main.lua ran without an error
    }

    /** A page script with the Toast module on: Java classes and the objects they make take '.' calls. */
    @Test
    public void pageScriptCallsJavaWithDots() throws Exception {
        EditorActivity editor = openProject();
        showEditorPage(editor, R.id.nav_modules);
        RecyclerView modules = editor.findViewById(R.id.recycler_view);
        // Ticking the first module's check box adds it to the project before the page script below
        // imports it.
        modules.getChildAt(0).findViewById(R.id.check_view).performClick(); // Toast
        File dir = ProjectConfig.getProjectDir("Demo");
        // The script imports the toast module, builds a layout whose TextView id 'label' becomes a
        // global, then sets its text with a dot call.
        FileUtil.write(new File(dir, "pages/main/main.lua"), "require 'import'\n"
                + "import 'android.widget.*'\n"
                + "import 'toast'\n"
                + "toast.show('tea ' .. 6 * 7)\n"
                + "activity.setContentView(loadlayout({LinearLayout, {TextView, id = 'label', text = 'start'}}))\n"
                + "label.setText('dot ' .. 2 ^ 5)\n");

        showEditorPage(editor, R.id.nav_pages);
        shadowOf(editor).clickMenuItem(R.id.action_run);
        FusionActivity run = started(editor);
        // 6 * 7 makes "tea 42", and 2 ^ 5 must print as 32 with no decimal part for the view text
        // to read "dot 32".
        assertTrue(ShadowToast.showedToast("tea 42"));
        assertEquals("dot 32", ShadowView.innerText(run.getWindow().getDecorView()));
    }

    @Test
    public void themeAndCodeEditorsRunTheProject() throws Exception {
        EditorActivity editor = openProject();
        File dir = ProjectConfig.getProjectDir("Demo");
        // Copying the main page's folder gives a second page with the same files, which openPage
        // then makes current in the editor.
        FileUtils.copyDirectory(new File(dir, "pages/main"), new File(dir, "pages/second"));
        editor.openPage(new ProjectPageInfo(dir, "second"));
        showEditorPage(editor, R.id.nav_theme);
        shadowOf(editor).clickMenuItem(R.id.action_run);
        Intent fromTheme = shadowOf(editor).getNextStartedActivity();
        // Run from the theme page asks for the "main" page even though "second" is open, while the
        // code page below runs the open page.
        assertEquals("main", fromTheme.getStringExtra("page"));

        showEditorPage(editor, R.id.nav_code);
        shadowOf(editor).clickMenuItem(R.id.action_run);
        Intent fromCode = shadowOf(editor).getNextStartedActivity();
        assertEquals(FusionActivity.class.getName(), fromCode.getComponent().getClassName());
        assertEquals("second", fromCode.getStringExtra("page"));
        // The project folder travels as an absolute path in "project_dir".
        assertEquals(dir.getAbsolutePath(), fromCode.getStringExtra("project_dir"));
    }

    @Test
    public void codeEditorOpensTheBuiltInPages() throws Exception {
        EditorActivity editor = openProject();
        showEditorPage(editor, R.id.nav_code);
        // The code page's menu opens built-in pages in FusionActivity: a Java API list, a manual
        // whose log starts with "string: ", and a logcat view whose log starts with "logcat: ".
        shadowOf(editor).clickMenuItem(R.id.edit_java);
        FusionActivity javaApi = started(editor);
        assertEquals("javaapi", javaApi.getTitle().toString());
        assertTrue(log(javaApi), log(javaApi).contains("android.widget.TextView\n"));
        shadowOf(editor).clickMenuItem(R.id.edit_manual);
        assertTrue(log(started(editor)).startsWith("string: "));
        shadowOf(editor).clickMenuItem(R.id.item_logcat);
        assertTrue(log(started(editor)).startsWith("logcat: "));
    }
}
