/*
 * Opens one project from the folder path in its intent and shares it with its pages through
 * EditorViewModel. The bottom bar replaces the fragment in a single container. A
 * fragment-lifecycle callback rebinds the MagicIndicator whenever a new fragment's view is created
 * there: a pager gets a tab controller driven by its page events, the code editor gets a strip of
 * its open files, and any other page hides the strip. While the code editor is shown, the view
 * model's name list rebuilds that file strip on each change. As LuaHost, the activity provides
 * toasts, the progress bar and one lazily made LuaSupport.
 */
package net.elrenix.editor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;

import net.elrenix.BaseActivity;
import net.elrenix.R;
import net.elrenix.core.LuaSupport;
import net.elrenix.core.ui.indicator.IndicatorController;
import net.elrenix.editor.ui.fragment.AppConfigEditorFragment;
import net.elrenix.editor.ui.fragment.EditorFragment;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.editor.ui.fragment.module.ModuleFragment;
import net.elrenix.editor.ui.fragment.page.PageManagerFragment;
import net.elrenix.editor.ui.fragment.theme.ThemeEditorFragment;
import net.elrenix.lua.host.LuaHost;
import net.elrenix.project.ProjectInfo;
import net.elrenix.project.ProjectPageInfo;
import net.elrenix.project.ProjectRunner;
import net.elrenix.viewmodel.EditorViewModel;
import net.lucode.hackware.magicindicator.MagicIndicator;

/**
 * The project editor. The bottom bar switches between its five pages: the page editor, the code
 * editor, the theme editor, the modules and the app config. The tab strip under the toolbar shows
 * the current page's tabs (the page editor's five tabs, the code editor's open files).
 */
public class EditorActivity extends BaseActivity implements LuaHost {
    private static final String KEY_PROJECT_DIR = "project_dir";
    private static final String KEY_PAGE = "page";

    public static final Launcher launcher = new Launcher();

    private ProjectInfo project;
    /**
     * The page that the page editor and code editor open. It starts at "main", is saved in
     * onSaveInstanceState and is read back on recreation.
     */
    private String pageName = "main";
    private boolean editMode;
    /**
     * Made and initialised on the first getLuaSupport call.
     */
    private LuaSupport luaSupport;
    private MagicIndicator indicator;
    private ProgressBar progressBar;
    private BottomNavigationView navigation;

    public static class Launcher {
        public Intent newIntent(Context context, String projectDir) {
            return createIntent(context, projectDir);
        }
    }

    public static Intent createIntent(Context context, String projectDir) {
        return new Intent(context, EditorActivity.class).putExtra(KEY_PROJECT_DIR, projectDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        indicator = findViewById(R.id.magic_indicator);
        progressBar = findViewById(R.id.progress_bar);
        navigation = findViewById(R.id.bottom_navigation);

        // The pages read the project from this model in their onCreate.
        project = new ProjectInfo(new File(getIntent().getStringExtra(KEY_PROJECT_DIR)));
        new ViewModelProvider(this).get(EditorViewModel.class).setProject(project);
        // setSupportActionBar above makes getSupportActionBar return the toolbar here.
        getSupportActionBar().setTitle(project.getConfig().getName());

        // Registered before the first fragment is shown so that its view creation is caught. The
        // false argument means fragments nested inside a page are not reported.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // Only the container's fragment rebinds the strip, and that fragment must be an
                // EditorFragment or the cast throws.
                if (f.getId() == R.id.fragment_container_view) bindIndicator((EditorFragment) f);
            }
        }, false);
        // The code editor names its open files here: each change rebuilds its tab strip.
        new ViewModelProvider(this).get(EditorViewModel.class).getNames().observe(this, names -> {
            // Name changes while another page is shown are ignored.
            if (!(currentFragment() instanceof LuaEditorFragmentEditor)) return;
            bindFileTabs((LuaEditorFragmentEditor) currentFragment(), names);
            // A single open file hides the strip; two or more files show it.
            setIndicatorVisible(names.length > 1);
        });
        navigation.setOnNavigationItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });
        // After recreation, the fragment manager restores the shown fragment itself, and its view
        // creation rebinds the strip, so only pageName is read back.
        if (savedInstanceState == null) {
            openPage(new ProjectPageInfo(project.getProjectDir(), pageName));
        } else {
            pageName = savedInstanceState.getString(KEY_PAGE, pageName);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PAGE, pageName);
    }

    private void showPage(int id) {
        File dir = project.getProjectDir();
        if (id == R.id.nav_pages) {
            openPage(new ProjectPageInfo(dir, pageName));
        } else if (id == R.id.nav_code) {
            // The code editor opens the Lua file of the current page, pageName.
            show(LuaEditorFragmentEditor.newInstance(new ProjectPageInfo(dir, pageName).getLuaFile().getAbsolutePath(), true));
        } else if (id == R.id.nav_theme) {
            show(ThemeEditorFragment.newInstance(dir.getAbsolutePath(), project.getConfig().getTheme()));
        } else if (id == R.id.nav_modules) {
            show(ModuleFragment.Companion.newInstance(dir.getAbsolutePath()));
        } else if (id == R.id.nav_manifest) {
            AppConfigEditorFragment fragment = AppConfigEditorFragment.Companion.create();
            // The folder and config file are set on the instance before it is shown.
            fragment.setProjectDir(dir);
            fragment.setConfigFile(project.getConfigFile());
            show(fragment);
        }
    }

    private void show(EditorFragment fragment) {
        // There is no back stack, so Back does not return to the previous page. The commit runs
        // later, so binding waits for the lifecycle callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, fragment).commit();
    }

    private EditorFragment currentFragment() {
        // Null until the first commit has run; onKeyDown checks for this.
        return (EditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }

    /** The page editor's tabs follow its pager; the code editor gets a tab strip of its files. */
    private void bindIndicator(EditorFragment fragment) {
        ViewPager pager = fragment.getViewPager();
        String[] titles = new ViewModelProvider(this).get(EditorViewModel.class).getNames().getValue();
        if (pager != null) {
            // Style 3 gives the selected tab rounded corners.
            IndicatorController controller = new IndicatorController(this, pager, titles, 3);
            controller.attachTo(indicator);
            // Added after attachTo because the listener forwards events through the controller's
            // magicIndicator field.
            pager.addOnPageChangeListener(controller.getPageChangeListener());
            setIndicatorVisible(true);
        } else if (fragment instanceof LuaEditorFragmentEditor) {
            LuaEditorFragmentEditor editor = (LuaEditorFragmentEditor) fragment;
            // Starts with an empty strip; the names observer rebuilds it with real names when they
            // change.
            bindFileTabs(editor, new String[0]);
            // Opens the file whose path is in the fragment's "content" argument.
            editor.openFile(new File(fragment.getArguments().getString("content")));
        } else {
            setIndicatorVisible(false);
        }
    }

    /** A tab strip of the code editor's open files. */
    private void bindFileTabs(LuaEditorFragmentEditor editor, String[] names) {
        // The cast picks the ViewPager constructor over the ViewPager2 one. With no pager, taps
        // act only through an OnClickListener set on the controller.
        IndicatorController controller = new IndicatorController(this, (ViewPager) null, names, 3);
        controller.attachTo(indicator);
        editor.bindIndicator(controller, names);
    }

    /** Shows the page editor on the given page. */
    public void openPage(ProjectPageInfo pageInfo) {
        // Recording the page keeps the code tab and the saved state on it. Checking the item keeps
        // the bottom bar in step when this is called from elsewhere.
        pageName = pageInfo.getPageName();
        navigation.getMenu().findItem(R.id.nav_pages).setChecked(true);
        show(PageManagerFragment.newInstance(pageInfo));
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** True while the page editor is the open page. */
    public boolean isEditMode() {
        return editMode;
    }

    public void setCodeEditorEnabled(boolean enabled) {
        // Only false has an effect, through setRunning.
        setRunning(enabled);
    }

    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getLoadingView() {
        return progressBar;
    }

    /** Runs the project from its start page. */
    public void runProject() {
        // Always starts from the "main" page, whatever page is open.
        ProjectRunner.run(this, project.getProjectDir().getAbsolutePath(), "main");
    }

    /** Runs the page whose folder holds the file. */
    public void runFile(String path) {
        // The page name is the name of the file's parent folder. For example, a path ending in
        // login/main.lua runs page "login".
        ProjectRunner.run(this, project.getProjectDir().getAbsolutePath(), new File(path).getParentFile().getName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EditorFragment fragment = currentFragment();
        // The open fragment sees each key first, and a true result from it consumes the key.
        if (fragment != null && fragment.handleKeyEvent(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public LuaSupport getLuaSupport() {
        if (luaSupport == null) {
            luaSupport = new LuaSupport(this);
            luaSupport.init();
        }
        return luaSupport;
    }

    /** The code editor is active or not; a page other than the page editor also leaves edit mode. */
    @Override
    public void setRunning(boolean running) {
        // Passing true changes nothing; false clears edit mode and hides the tab strip.
        if (!running) {
            editMode = false;
            setIndicatorVisible(false);
        }
    }
}
