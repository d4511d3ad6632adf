/*
 * A screen is built from either a single Lua file or a project page. onCreate reads the page's
 * view.json and control.json and the project theme through StorageLoader, then builds the toolbar,
 * pager, drawer and floating button before starting Lua. BOOT runs before main.lua, so the script
 * already sees the redefined print, dofile and loadlayout and the extended package.path. Each UI
 * event ends in callLua, and messages flow through sendMsg into a toast and the scrolling log.
 */
package net.elrenix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androlua.LuaApplication;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.elrenix.R;
import net.elrenix.core.config.AppConfig;
import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.core.config.ThemeConfig;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.config.WebControlBean;
import net.elrenix.core.loader.IconLoader;
import net.elrenix.core.loader.StorageLoader;
import net.elrenix.core.ui.ViewShader;
import net.elrenix.core.ui.adapter.DrawerListAdapter;
import net.elrenix.core.ui.fragment.WebPageFragment;
import net.elrenix.core.ui.indicator.IndicatorController;
import net.elrenix.core.ui.transform.PageTransformers;
import net.elrenix.core.util.FileUtil;
import net.elrenix.lua.host.LuaHost;
import net.elrenix.project.ProjectInfo;
import net.elrenix.project.ProjectPageInfo;
import net.elrenix.project.ViewConfigUtils;

import net.lucode.hackware.magicindicator.MagicIndicator;

/**
 * The runtime: shows a project's page as its view.json and the project's theme set it (toolbar,
 * web pages in a pager with indicator and transform, drawer, floating button), then runs the page's
 * main.lua with {@code activity} bound. Or runs one Lua file on a bare screen. As AndroLua does,
 * print output and Lua errors are toasted and listed on screen: the list fills a page without web
 * pages, and an error brings it up over the page. Lua may define onOptionsItemSelected(item),
 * onDrawerItemClick(title, group, index), onFabClick() and onSearch(text) to handle those.
 */
public class FusionActivity extends AppCompatActivity implements LuaHost {
    /**
     * Stays the default instance in single-file mode, because only the project branch of onCreate
     * reads view.json.
     */
    private ViewConfig viewConfig = new ViewConfig();
    /**
     * Empty unless a project page is opened and its control.json parses.
     */
    private List<WebControlBean> controls = Collections.emptyList();
    private File projectDir;
    private StorageLoader loader;
    /**
     * The theme colours are parsed once in onCreate and reused by the toolbar, indicator, drawer
     * and floating button; primary also colours the status bar.
     */
    private int primary;
    private int accent;
    private ThemeConfig theme;
    private TextView log;
    private Toast toast;
    /**
     * Holds the current toast's text; it is reset when a new toast starts, so messages within the
     * grouping window stack in one toast.
     */
    private final StringBuilder toastText = new StringBuilder();
    /**
     * Time of the last sendMsg, from System.currentTimeMillis, measured against the 2000 ms
     * grouping window.
     */
    private long toastTime;
    /**
     * Set only near the end of onCreate; callLua dereferences it, which works because menu and
     * click callbacks arrive after onCreate returns.
     */
    private LuaSupport lua;

    /** Runs one Lua file; its folder stands for the page's. */
    public static Intent createIntent(Context context, File file) {
        // The file's folder becomes projectDir, and no page extra is put, so StorageLoader
        // receives a null page name.
        return new Intent(context, FusionActivity.class).putExtra("file", file.getAbsolutePath());
    }

    /**
     * ProjectPageInfo uses projectDir and pageName together to find the page folder that holds
     * main.lua, view.json and control.json.
     */
    public static Intent createIntent(Context context, String projectDir, String pageName) {
        return new Intent(context, FusionActivity.class).putExtra("project_dir", projectDir).putExtra("page", pageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fusion);
        log = findViewById(R.id.log);
        log.setMovementMethod(new ScrollingMovementMethod());
        // A file extra selects single-file mode; otherwise the project_dir and page extras must
        // name a page.
        String file = getIntent().getStringExtra("file");
        File luaFile;
        if (file != null) {
            luaFile = new File(file);
            // The Lua file's folder stands in as projectDir, so the theme, images and modules are
            // looked up beside it.
            projectDir = luaFile.getParentFile();
        } else {
            projectDir = new File(getIntent().getStringExtra("project_dir"));
            File pageDir = new ProjectPageInfo(projectDir, getIntent().getStringExtra("page")).getDir();
            luaFile = new File(pageDir, "main.lua");
            // read falls back to the current default when the file is missing or its JSON fails to
            // parse.
            viewConfig = read(new File(pageDir, "view.json"), ViewConfig.class, viewConfig);
            controls = Arrays.asList(read(new File(pageDir, "control.json"), WebControlBean[].class, new WebControlBean[0]));
        }
        // Built only after projectDir is settled in both branches; the theme string and every
        // project image come through it.
        loader = new StorageLoader(this, projectDir.getAbsolutePath(), getIntent().getStringExtra("page"));
        theme = new Gson().fromJson(loader.getThemeString(), ThemeConfig.class);
        // Color.parseColor takes strings such as #3F51B5 or #FF3F51B5; both colours are needed by
        // every setup call below, so they are parsed first.
        primary = Color.parseColor(theme.getColors().getColorPrimary());
        accent = Color.parseColor(theme.getColors().getColorAccent());
        // Single-file mode titles the toolbar with the file name, e.g. main.lua; a page uses
        // view.json's toolbar title.
        setupToolbar(file != null ? luaFile.getName() : viewConfig.getToolbar().getTitle());
        setupPages();
        setupDrawer(theme);
        setupFab();

        // Lua starts only after every view exists, so main.lua can find and change them through
        // activity.
        lua = new LuaSupport(this);
        lua.init();
        // BOOT's four arguments, in order: this activity, the Lua file's folder, the library
        // folder from LuaApplication, and the module path from app.json. BOOT must run before
        // doFile so main.lua's print and require use them.
        lua.doString(BOOT, this, luaFile.getParent(), LuaApplication.getInstance().getMdDir(), modulePath());
        lua.doFile(luaFile.getAbsolutePath());
    }

    /** package.path entries for the IDE modules that the project's app.json switches on. */
    private String modulePath() {
        StringBuilder path = new StringBuilder();
        // No config or no module list gives an empty string, which leaves package.path's tail
        // unchanged in BOOT.
        AppConfig config = new ProjectInfo(projectDir).getConfig();
        if (config != null && config.getModules() != null) {
            for (String name : config.getModules()) {
                // Each module adds one pattern ending in ';'. For example, modules ["http"] gives
                // <IDE module dir>/http/?.lua; so BOOT can put package.path straight after it.
                path.append(new File(AppProjectConfig.getIDEModuleDir(this), name)).append("/?.lua;");
            }
        }
        return path.toString();
    }

    /**
     * print goes to sendMsg; require and dofile find files in the page's folder, then in the Lua
     * libraries (loadlayout's too), then in the project's modules.
     */
    private static final String BOOT = "local activity, dir, lib, modules = ...\n"
            + "package.path = dir .. '/?.lua;' .. lib .. '/?.lua;' .. modules .. package.path\n"
            + "local load_file = dofile\n"
            + "function dofile(name) return load_file(name:sub(1, 1) == '/' and name or dir .. '/' .. name) end\n"
            + "function loadlayout(...) return require('loadlayout')(...) end\n"
            + "function print(...)\n"
            + "  local t = {}\n"
            + "  for i = 1, select('#', ...) do t[i] = tostring((select(i, ...))) end\n"
            + "  activity.sendMsg(table.concat(t, '\\t'))\n"
            + "end";

    /**
     * Parses a JSON file as type, returning fallback when reading or parsing throws.
     */
    private static <T> T read(File file, Class<T> type, T fallback) {
        try {
            return new Gson().fromJson(FileUtil.read(file), type);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Public so Lua code, which holds this activity as activity, can read the page's settings.
     */
    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    /** The page's control.json rules. */
    public List<WebControlBean> getControls() {
        return controls;
    }

    /** A project file named by view.json, as a drawable. */
    private Drawable projectImage(String name) {
        // Names resolve inside the project through StorageLoader.getFile; createFromPath gives
        // null when the file is not a decodable image.
        return Drawable.createFromPath(loader.getFile(name).getPath());
    }

    /** A fixed toolbar icon: the project's private_app/key if there is one, else the built-in. */
    private Drawable icon(String key) {
        // A project may replace a built-in icon with a file named after the key, e.g.
        // private_app/menu for the navigation icon.
        File file = loader.getFile("private_app/" + key);
        return file.isFile() ? projectImage("private_app/" + key) : ContextCompat.getDrawable(this, IconLoader.getInstance().getIconResource(key));
    }

    private void setupToolbar(String title) {
        ViewConfig.ToolbarBean bar = viewConfig.getToolbar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is installed as the action bar even when hidden, so the title and menu setup
        // below runs either way.
        toolbar.setVisibility(bar.isEnabled() ? View.VISIBLE : View.GONE);
        toolbar.setBackgroundColor(primary);
        getWindow().setStatusBarColor(primary);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.parseColor(theme.getToolbarStyle().getTitleTextColor()));
        toolbar.setSubtitleTextColor(Color.parseColor(theme.getToolbarStyle().getSubtitleTextColor()));
        setTitle(title);
        getSupportActionBar().setSubtitle(bar.getSubTitle());
        toolbar.setOverflowIcon(icon("more_vert"));
        if (bar.isHomeButtonEnabled()) {
            toolbar.setNavigationIcon(icon("menu"));
            // The home button opens the drawer when the page has one; without a drawer it closes
            // the screen.
            toolbar.setNavigationOnClickListener(v -> {
                if (viewConfig.getDrawer().isEnabled()) ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                else finish();
            });
        }
        // toolbar_styles: 0 title, 1 search bar, 2 title and search icon (the menu adds the icon)
        if (bar.isSearchEnabled() && bar.getStyle() == 1) {
            // Style 1 replaces the title with an always-open search field inside the toolbar;
            // other styles get a collapsible search item from onCreateOptionsMenu.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            SearchView search = searchView();
            search.setIconified(false);
            toolbar.addView(search);
        }
    }

    private SearchView searchView() {
        SearchView search = new SearchView(getSupportActionBar().getThemedContext());
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submitted query reaches Lua; returning false from onQueryTextChange
                // leaves typing to SearchView's default handling.
                callLua("onSearch", query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return search;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added without ids, so the MenuItem handed to Lua is told apart by its title.
        for (ViewConfig.ToolbarBean.MenusBean bean : viewConfig.getToolbar().getMenus()) {
            MenuItem item = menu.add(bean.getTitle());
            // type 0 shows its image; type 1 goes to the overflow
            if (bean.getType() == 0) item.setIcon(projectImage(bean.getIcon())).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        ViewConfig.ToolbarBean bar = viewConfig.getToolbar();
        // Mirrors the check in setupToolbar: search with any style but 1 gets this collapsible
        // action, so a page never gets two search views.
        if (bar.isSearchEnabled() && bar.getStyle() != 1) {
            menu.add(R.string.search).setIcon(icon("search")).setActionView(searchView())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item, the search item included, goes to Lua; returning true consumes it even
        // when Lua defines no handler.
        callLua("onOptionsItemSelected", item);
        return true;
    }

    private void setupPages() {
        ViewConfig.ViewPagerBean bean = viewConfig.getViewPager();
        List<ViewConfig.ViewPagerBean.PagesBean> pages = bean.getPages();
        // With no web pages the log fills the screen; otherwise it stays hidden until showMessage
        // reveals it.
        log.setVisibility(pages.isEmpty() ? View.VISIBLE : View.GONE);
        ViewPager pager = findViewById(R.id.view_pager);
        // Only the visible page is resumed; each page's fragment is created from its URL when the
        // pager asks for it.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return WebPageFragment.newInstance(pages.get(position).getUrl());
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        // The number of pages kept alive on each side of the visible one, taken from view.json.
        pager.setOffscreenPageLimit(bean.getOffscreenPageLimit());
        pager.setPageTransformer(false, PageTransformers.create(bean.getTransformer()));
        // Returning true consumes every touch, so swiping is blocked while user input is disabled.
        pager.setOnTouchListener((v, event) -> !bean.isUserInputEnabled());

        MagicIndicator indicator = findViewById(R.id.indicator);
        // A single page needs no indicator, so it shows only for two or more pages.
        indicator.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        indicator.setBackgroundColor(primary);
        String[] titles = new String[pages.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = pages.get(i).getIndTitle();
        IndicatorController controller = new IndicatorController(this, pager, titles, bean.getIndStyle());
        ThemeConfig.IndicatorStyle style = theme.getIndicatorStyle();
        controller.setSelectedTitleColor(Color.parseColor(style.getSelectedTitleColor()));
        controller.setNormalTitleColor(Color.parseColor(style.getNormalTitleColor()));
        List<Integer> colors = new ArrayList<>();
        // Each colour string is parsed in theme order, giving the indicator one colour per entry.
        for (String color : style.getIndicatorColors()) colors.add(Color.parseColor(color));
        controller.setIndicatorColors(colors);
        controller.attachTo(indicator);
        if (ViewConfigUtils.isIconStyle(bean.getIndStyle())) {
            Drawable[] icons = new Drawable[titles.length];
            // pages added before the style changed may have none
            for (int i = 0; i < icons.length; i++) {
                // A page with no icon leaves a null slot in the array handed to the controller.
                if (pages.get(i).getIndIcon() != null) icons[i] = projectImage(pages.get(i).getIndIcon());
            }
            controller.setIcons(icons);
        }
        // The controller follows the pager's page changes through this listener.
        pager.addOnPageChangeListener(controller.getPageChangeListener());
        if (bean.getIndGravity() == 1) { // indicator_gravity: top, bottom
            // Removing and re-adding the indicator makes it the last child of its parent, so a
            // layout that stacks children in order shows it after the pager.
            ViewGroup parent = (ViewGroup) indicator.getParent();
            parent.removeView(indicator);
            parent.addView(indicator);
        }
    }

    private void setupDrawer(ThemeConfig theme) {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        ViewConfig.DrawerBean drawer = viewConfig.getDrawer();
        if (!drawer.isEnabled()) {
            // Removing the drawer view leaves nothing to open or swipe in; the home button then
            // closes the screen instead.
            layout.removeView(findViewById(R.id.drawer));
            return;
        }
        DrawerListAdapter adapter = new DrawerListAdapter(this, drawer.getList(), loader, theme.getDrawerStyle(), new ViewShader(primary, accent));
        adapter.setOnDrawerItemClickListener((groups, group, index) -> {
            layout.closeDrawers();
            // Lua receives the row's title plus its zero-based group and index; e.g. the second
            // row of the first group gives (title, 0, 1).
            callLua("onDrawerItemClick", groups.get(group).get(index).getTitle(), group, index);
        });
        RecyclerView list = findViewById(R.id.drawer_recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ((TextView) findViewById(R.id.drawer_main_text)).setText(drawer.getHeaderMainText());
        ((TextView) findViewById(R.id.drawer_secondary_text)).setText(drawer.getHeaderSecondaryText());
        ImageView wallpaper = findViewById(R.id.drawer_wallpaper);
        // The primary colour shows behind the wallpaper and stays when the wallpaper is turned
        // off.
        wallpaper.setBackgroundColor(primary);
        ProjectInfo project = new ProjectInfo(projectDir);
        if (drawer.isWallpaperEnabled()) Glide.with(this).load(project.getImageFile("drawer_wallpaper")).into(wallpaper);
        if (drawer.isAvatarEnabled()) Glide.with(this).load(project.getImageFile("drawer_avatar")).into((ImageView) findViewById(R.id.drawer_avatar));
    }

    private void setupFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        ViewConfig.FabBean bean = viewConfig.getFab();
        // The colour and icon are set even while the button is hidden.
        fab.setVisibility(bean.isEnabled() ? View.VISIBLE : View.GONE);
        fab.setBackgroundTintList(ColorStateList.valueOf(accent));
        // A project image named by src replaces the default plus icon.
        if (bean.getSrc() != null) fab.setImageDrawable(projectImage(bean.getSrc()));
        else fab.setImageResource(R.drawable.ic_add_24);
        fab.setOnClickListener(v -> callLua("onFabClick"));
    }

    /** Calls the Lua function when the page's code defines it. */
    private void callLua(String name, Object... args) {
        // Asking Lua type(name) first lets an undefined handler be skipped quietly instead of
        // being reported by runFunction as an error; the Boolean comes back through toJava.
        if (Boolean.TRUE.equals(lua.doString("return type(" + name + ") == 'function'"))) lua.runFunction(name, args);
    }

    /** AndroLua's message: a toast (messages that come close together share one) and a line in the list. */
    public void sendMsg(String message) {
        // Every message stays in the log, including those sent while the log is hidden.
        log.append(message + "\n");
        // A new toast starts when none exists or more than 2000 ms have passed since the last
        // message. For example, messages at 0 ms and 1500 ms share one toast, and a third at 4000
        // ms starts a fresh one.
        if (toast == null || System.currentTimeMillis() - toastTime > 2000) {
            toastText.setLength(0);
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        // Stacked messages are joined by newlines, with none before the first.
        toastText.append(toastText.length() == 0 ? "" : "\n").append(message);
        toast.setText(toastText);
        toast.show();
        // Timing counts from the latest message, so a steady stream keeps extending the same
        // toast.
        toastTime = System.currentTimeMillis();
    }

    /** A Lua error (LuaSupport reports it here): a message, and the list comes up. */
    @Override
    public void showMessage(String message) {
        sendMsg(message);
        log.setVisibility(View.VISIBLE);
    }

    @Override
    public ProgressBar getProgressBar() {
        // This screen has no progress bar; the LuaHost progress and running calls do nothing here.
        return null;
    }

    @Override
    public void setProgressVisible(boolean visible) {
    }

    @Override
    public LuaSupport getLuaSupport() {
        // Gives other code this screen's Lua state, e.g. to call runFunction on it.
        return lua;
    }

    @Override
    public void setRunning(boolean running) {
    }
}
