/*
 * Opens the editor on a project made from a named template and moves the page editor's pager to
 * one of its five tabs. Each test drives that tab's rows, dialogs and lists, then reads the page's
 * view.json or control.json back with Gson to check what was written. Robolectric does not run the
 * screens the editor starts, so their answers are delivered by hand. The image picker answers with
 * a picture written to the cache directory, and the crop screen and text editor are built from the
 * started intent, with their results passed back. Drag and swipe call the list's ItemTouchHelper
 * callback, which is reached by reflection.
 */
package net.elrenix.editor;

import static net.elrenix.editor.EditorActivityTest.dialog;
import static net.elrenix.editor.EditorActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.yalantis.ucrop.UCropActivity;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.config.WebControlBean;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.editor.ui.fragment.viewedit.webco.TextEditorActivity;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectCreator;
import net.elrenix.project.ProjectCreatorTest;
import net.elrenix.ui.dialog.InputDialog;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The five tabs of the page editor, each change read back from the page's files. */
@RunWith(RobolectricTestRunner.class)
public class PageTabsTest {
    File project;
    EditorActivity editor;

    @After
    public void close() {
        StartRunner.close();
    }

    /** The editor on page main of a project made from the template, showing the tab. */
    void openTab(String template, int tab) throws Exception {
        project = ProjectConfig.getProjectDir("Demo");
        // The template decides which browser pages, menus and drawer items exist before the test
        // starts.
        new ProjectCreator(project).create(null, "Demo", "my.demo", new File(ProjectCreatorTest.unpackTemplates(), template));
        editor = EditorActivityTest.openFromLauncher(project);
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(tab);
        StartRunner.settle(100);
    }

    ViewConfig view() throws Exception {
        // The file is read fresh on every call, so each assertion sees what the editor last saved
        // to disk.
        return new Gson().fromJson(FileUtils.readFileToString(new File(project, "pages/main/view.json"), "UTF-8"), ViewConfig.class);
    }

    void tap(String text) throws Exception {
        // A missing row returns null from row, so the tap throws NullPointerException.
        row(editor.getWindow().getDecorView(), text).performClick();
        StartRunner.settle(100);
    }

    static void choose(String text) throws Exception {
        row(dialog().getWindow().getDecorView(), text).performClick();
        StartRunner.settle(100);
    }

    static void confirm(Dialog dialog) throws Exception {
        dialog.findViewById(R.id.positive_btn).performClick();
        StartRunner.settle(100);
    }

    /** The Delete button an edit dialog adds to its button bar. */
    static View deleteButton(Dialog dialog) {
        // Only the bar's direct children are scanned for one labelled exactly Delete; null if
        // there is none.
        android.view.ViewGroup bar = dialog.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (button instanceof android.widget.TextView && "Delete".contentEquals(((android.widget.TextView) button).getText())) return button;
        }
        return null;
    }

    /** The icon dialog's gallery, answered by the image picker with a new picture. */
    void pickFromGallery(String name) throws Exception {
        dialog().findViewById(R.id.gallery).performClick();
        pick(name);
    }

    /** The image picker answers with a new 50x30 picture (an SVG for a .svg name). */
    void pick(String name) throws Exception {
        // settle(0) lets the tap's posted work start the picker before its request is read.
        StartRunner.settle(0);
        File picture = new File(editor.getCacheDir(), name);
        // A .svg name gets a 50x30 SVG document and any other name a 50x30 PNG, so later size
        // checks can tell whether the editor resized the image.
        if (name.endsWith(".svg")) FileUtils.writeStringToFile(picture, "<svg xmlns='http://www.w3.org/2000/svg' width='50' height='30'/>", "UTF-8");
        else try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getAbsolutePath());
        // The request is the last activity started for a result; the file path goes back under
        // Matisse's selection-path extra, where the picker puts its picks.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        StartRunner.settle(100);
    }

    /** The drag and swipe gestures of a list, as the touch helper reports them. */
    static ItemTouchHelper.Callback gestures(RecyclerView list) throws Exception {
        // mCallback is private in ItemTouchHelper, so it is opened by reflection and must match
        // the field name in the library in use.
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // The touch helper attaches itself as an item decoration, so it is found among the
            // list's decorations; null if none is attached.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
        }
        return null;
    }

    static void drag(RecyclerView list, int from, int to) throws Exception {
        ItemTouchHelper.Callback gestures = gestures(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(from);
        gestures.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG);
        // One onMove per adjacent step, forward only: for rows One, Two, Three and a drag from 0
        // to 2 this calls onMove(0,1) then onMove(1,2), and the saved order is Two, Three, One as
        // tested below. With from not below to, no move is made.
        for (int i = from; i < to; i++) gestures.onMove(list, list.findViewHolderForAdapterPosition(i), list.findViewHolderForAdapterPosition(i + 1));
        gestures.clearView(list, holder);
        StartRunner.settle(100);
    }

    static void swipe(RecyclerView list, int position) throws Exception {
        ItemTouchHelper.Callback gestures = gestures(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        gestures.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_SWIPE);
        // Only the END direction is reported; the position decides which item is swiped away.
        gestures.onSwiped(holder, ItemTouchHelper.END);
        gestures.clearView(list, holder);
        StartRunner.settle(100);
    }

    @Test
    public void pagesTabEditsThePagerAndItsBrowserPages() throws Exception {
        openTab("basic", 0);
        tap("Pages kept off screen");
        // Tapped before any browser page is added, the off-screen row must answer with this toast.
        assertEquals(editor.getString(R.string.message_off_screen_page_limit_no_page), ShadowToast.getTextOfLatestToast());
        tap("Indicator position");
        choose("Bottom");
        tap("Swipe between pages");
        tap("Page transform");
        // The transform list offers nine choices, and Cube is later read back as 6.
        assertEquals(9, ((RecyclerView) dialog().findViewById(R.id.dialog_recycler_view)).getAdapter().getItemCount());
        choose("Cube");
        tap("Indicator style");
        choose("Icon and text");

        editor.findViewById(R.id.add_browse_page).performClick();
        StartRunner.settle(100);
        Dialog dialog = dialog();
        EditText url = dialog.findViewById(R.id.url_input);
        url.setText("example.org");
        ((EditText) dialog.findViewById(R.id.name_input)).setText("Two");
        confirm(dialog);
        // A host with no scheme is refused with a field error.
        assertEquals(editor.getString(R.string.url_is_illegal), url.getError().toString());
        url.setText("https://example.org/two");
        confirm(dialog);
        // A valid URL is still refused while no indicator icon is chosen.
        assertEquals(editor.getString(R.string.indicator_icon_not_selected), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.icon_parent).performClick();
        pickFromGallery("two.png");
        confirm(dialog);
        assertFalse(dialog.isShowing());
        // The picked picture is copied into the project root under its own name.
        assertTrue(new File(project, "two.png").isFile());
        tap("Pages kept off screen");
        // With a second page present, the limit dialog's add button raises the limit to 1.
        dialog().findViewById(R.id.add).performClick();
        confirm(dialog());

        ViewConfig.ViewPagerBean pager = view().getViewPager();
        // Bottom is stored as 1, swiping is turned off, Cube as 6, Icon and text as 2, and the new
        // page at index 1 keeps two.png.
        assertEquals(1, pager.getIndGravity());
        assertFalse(pager.isUserInputEnabled());
        assertEquals(6, pager.getTransformer());
        assertEquals(1, pager.getOffscreenPageLimit());
        assertEquals(2, pager.getIndStyle());
        assertEquals("two.png", pager.getPages().get(1).getIndIcon());

        RecyclerView pages = editor.findViewById(R.id.pages_recycler_view);
        row(pages, "Two").performClick(); // its icon shown, then cancelled: a new page has none
        StartRunner.settle(100);
        dialog().dismiss();
        editor.findViewById(R.id.add_browse_page).performClick();
        StartRunner.settle(100);
        ((EditText) dialog().findViewById(R.id.url_input)).setText("about:blank");
        ((EditText) dialog().findViewById(R.id.name_input)).setText("Three");
        // Clearing the toast log makes sure the assertion below sees a toast from this confirm,
        // not the earlier one with the same text.
        ShadowToast.reset();
        confirm(dialog());
        assertEquals(editor.getString(R.string.indicator_icon_not_selected), ShadowToast.getTextOfLatestToast());
        dialog().dismiss();
        row(pages, "Two").performClick();
        StartRunner.settle(100);
        ((EditText) dialog().findViewById(R.id.name_input)).setText("Second");
        confirm(dialog());
        // Dragging row 0 to 1 swaps Home and Second in the saved file.
        drag(pages, 0, 1);
        assertEquals("Second", view().getViewPager().getPages().get(0).getIndTitle());
        assertEquals("Home", view().getViewPager().getPages().get(1).getIndTitle());
        // Swiping row 1 removes Home, and Delete in Second's edit dialog then removes the last
        // page.
        swipe(pages, 1);
        assertEquals(1, view().getViewPager().getPages().size());
        row(pages, "Second").performClick();
        StartRunner.settle(100);
        deleteButton(dialog()).performClick();
        StartRunner.settle(100);
        assertTrue(view().getViewPager().getPages().isEmpty());
        assertEquals(0, pages.getAdapter().getItemCount());
    }

    @Test
    public void aPageDraggedOverTwoRowsIsSavedAsShownAndEditedInItsOwnRow() throws Exception {
        openTab("tabbar", 0);
        RecyclerView pages = editor.findViewById(R.id.pages_recycler_view);
        // One moves from first to last, and the file must save the order the list shows.
        drag(pages, 0, 2);
        java.util.List<String> titles = new ArrayList<>();
        for (ViewConfig.ViewPagerBean.PagesBean page : view().getViewPager().getPages()) titles.add(page.getIndTitle());
        assertEquals(java.util.Arrays.asList("Two", "Three", "One"), titles);
        row(pages, "One").performClick();
        StartRunner.settle(100);
        ((EditText) dialog().findViewById(R.id.name_input)).setText("First");
        confirm(dialog());
        assertEquals("First", view().getViewPager().getPages().get(2).getIndTitle());
        // The edit must replace One in its own row rather than leave a stale row behind.
        assertNull(row(pages, "One"));
    }

    WebControlBean[] rules() throws Exception {
        return new Gson().fromJson(FileUtils.readFileToString(new File(project, "pages/main/control.json"), "UTF-8"), WebControlBean[].class);
    }

    @Test
    public void webTabEditsTheWebViewAndThePageRules() throws Exception {
        openTab("basic", 1);
        tap("Night mode");
        choose("Always on");
        tap("Open other apps");
        choose("Never open");
        tap("Colour mode");
        tap("Desktop mode");
        tap("JavaScript");
        tap("User agent");
        choose("iPhone Safari");
        // A preset agent is stored as the matching entry of the code array, and iPhone Safari is
        // entry 2.
        assertEquals(editor.getResources().getStringArray(R.array.web_view_ua_code_items)[2], view().getWebView().getUserAgent());
        tap("User agent");
        choose("Custom");
        ((InputDialog) dialog()).getInputEditText().setText("MyAgent/1.0");
        confirm(dialog());
        ViewConfig.WebViewBean web = view().getWebView();
        // Always on is stored as 1 and Never open as 2; the three toggled rows must read back
        // colour and desktop mode on and JavaScript off.
        assertEquals(1, web.getDarkMode());
        assertEquals(2, web.getOpenOtherPageWays());
        assertTrue(web.isColorMode() && web.isPcMode() && !web.isJavaScriptEnabled());
        assertEquals("MyAgent/1.0", web.getUserAgent());

        for (String host : new String[]{"a.example", "b.example"}) {
            editor.findViewById(R.id.add_web_control).performClick();
            StartRunner.settle(100);
            AlertDialog dialog = (AlertDialog) dialog();
            // OK stays disabled until the dialog's fields are filled.
            assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            ((EditText) dialog.findViewById(R.id.domain_name_edttxt)).setText(host);
            ((EditText) dialog.findViewById(R.id.elements_edttxt)).setText(".ad");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartRunner.settle(100);
        }
        assertEquals(2, rules().length);

        RecyclerView list = editor.findViewById(R.id.web_control_recycler_view);
        row(list, "a.example").performClick();
        StartRunner.settle(100);
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.domain_name_edttxt)).setText("c.example");
        dialog.findViewById(R.id.js_inject).performClick();
        StartRunner.settle(0);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The text editor is built from the script request and given the editor as caller, so it
        // can set a result that is read back here.
        ActivityController<TextEditorActivity> controller = StartRunner.track(Robolectric.buildActivity(TextEditorActivity.class, request));
        shadowOf(controller.get()).setCallingActivity(editor.getComponentName());
        TextEditorActivity textEditor = controller.setup().get();
        StartRunner.settle(300);
        LuaEditorFragmentEditor code = (LuaEditorFragmentEditor) textEditor.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        code.getLuaEditor().setText("alert(1)");
        shadowOf(textEditor).clickMenuItem(R.id.action_done);
        // action_done must finish the text editor; its result code and intent are then handed to
        // the editor by hand.
        assertTrue(textEditor.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(textEditor).getResultCode(), shadowOf(textEditor).getResultIntent());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(100);
        // The edited rule keeps first place with its new host and script.
        assertEquals("c.example", rules()[0].getHost());
        assertEquals("alert(1)", rules()[0].getScript());

        View remove = editor.findViewById(R.id.remove_web_control);
        // Remove, a tap on b.example, then Remove again leaves one rule on disk and one in the
        // list.
        remove.performClick();
        StartRunner.settle(100);
        row(list, "b.example").performClick();
        remove.performClick();
        StartRunner.settle(100);
        assertEquals(1, rules().length);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aRuleDialogOpenWhenTheScreenTurnsLeavesTheWebTabWorking() throws Exception {
        openTab("basic", 1);
        editor.findViewById(R.id.add_web_control).performClick();
        StartRunner.settle(100);
        // The editor is rebuilt while the rule dialog is open, and the rebuilt web tab must still
        // add and save a rule.
        editor = EditorActivityTest.controller.recreate().get();
        StartRunner.settle(300);
        editor.findViewById(R.id.add_web_control).performClick();
        StartRunner.settle(100);
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.domain_name_edttxt)).setText("a.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRunner.settle(100);
        assertEquals(1, rules().length);
    }

    void addMenu(String name, String icon) throws Exception {
        editor.findViewById(R.id.add).performClick();
        StartRunner.settle(100);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.input_edit_text)).setText(name);
        // With a null icon the menu is added without picking an image.
        if (icon != null) {
            dialog.findViewById(R.id.icon_parent).performClick();
            pickFromGallery(icon);
        }
        confirm(dialog);
    }

    @Test
    public void toolbarTabEditsTheToolbarAndItsMenus() throws Exception {
        openTab("basic", 2);
        for (String row : new String[]{"Toolbar", "Hide on scroll", "Home button", "Search"}) tap(row);
        tap("Style");
        AlertDialog styles = (AlertDialog) dialog();
        ((View) EditorActivityTest.text(styles.getWindow().getDecorView(), "Search bar").getParent()).performClick();
        StartRunner.settle(100);
        assertFalse(styles.isShowing());
        addMenu("Share", "share.png");
        editor.findViewById(R.id.add).performClick(); // an icon picked, then cancelled
        StartRunner.settle(100);
        Dialog cancelled = dialog();
        cancelled.findViewById(R.id.icon_parent).performClick();
        pickFromGallery("unused.png");
        // The cancelled pick must not carry over: About, added with no icon, reads back as type 1,
        // while Share, added with an icon, is type 0.
        cancelled.dismiss();
        addMenu("About", null);
        addMenu("Help", null);
        tap("Title");
        ((InputDialog) dialog()).getInputEditText().setText("Hello");
        confirm(dialog());

        ViewConfig.ToolbarBean toolbar = view().getToolbar();
        // A single tap turned Toolbar off, and the other three rows turned on.
        assertFalse(toolbar.isEnabled());
        assertTrue(toolbar.isAutoHide() && toolbar.isSearchEnabled() && toolbar.isHomeButtonEnabled());
        assertEquals(1, toolbar.getStyle());
        assertEquals("Hello", toolbar.getTitle());
        assertEquals(3, toolbar.getMenus().size());
        assertEquals("share.png", toolbar.getMenus().get(0).getIcon());
        assertEquals(0, toolbar.getMenus().get(0).getType());
        assertEquals(1, toolbar.getMenus().get(1).getType());
        assertTrue(new File(project, "share.png").isFile());

        RecyclerView menus = editor.findViewById(R.id.menus_recycler_view);
        row(menus, "About").performClick();
        StartRunner.settle(100);
        ((EditText) dialog().findViewById(R.id.input_edit_text)).setText("Info");
        confirm(dialog());
        // The order before is Share, Info, Help; dragging 0 to 2 gives Info, Help, Share.
        drag(menus, 0, 2);
        tap("Subtitle");
        ((InputDialog) dialog()).getInputEditText().setText("World");
        confirm(dialog());
        toolbar = view().getToolbar();
        assertEquals("World", toolbar.getSubTitle());
        assertEquals("Info", toolbar.getMenus().get(0).getTitle());
        assertEquals("Share", toolbar.getMenus().get(2).getTitle());

        View remove = editor.findViewById(R.id.remove);
        // Remove, Help, Remove deletes Help; Share then goes through its edit dialog's Delete,
        // leaving Info alone.
        remove.performClick();
        StartRunner.settle(100);
        row(menus, "Help").performClick();
        remove.performClick();
        StartRunner.settle(100);
        assertEquals(2, view().getToolbar().getMenus().size());
        row(menus, "Share").performClick();
        StartRunner.settle(100);
        deleteButton(dialog()).performClick();
        StartRunner.settle(100);
        assertEquals("Info", view().getToolbar().getMenus().get(0).getTitle());
        assertEquals(1, menus.getAdapter().getItemCount());
    }

    /** The crop screen started last, confirmed. */
    void crop() throws Exception {
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The crop screen is built from the request, a Button found in it is tapped, and its
        // result goes back to the editor.
        UCropActivity crop = StartRunner.track(Robolectric.buildActivity(UCropActivity.class, request)).setup().get();
        StartRunner.find(crop.getWindow().getDecorView(), android.widget.Button.class).performClick();
        shadowOf(editor).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        StartRunner.settle(100);
    }

    /** Taps the drawer preview's item, then the option. */
    void drawerItem(String item, String option) throws Exception {
        ((View) EditorActivityTest.text(editor.findViewById(R.id.drawer_recycler), item).getParent()).performClick();
        StartRunner.settle(100);
        choose(option);
    }

    void itemDialog(String title, String icon) throws Exception {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.input_edit_text)).setText(title);
        if (icon != null) {
            // The radio is pressed before the icon is picked, and Mail is later read back as type
            // 1.
            dialog.findViewById(R.id.checkable_radio).performClick();
            dialog.findViewById(R.id.icon_parent).performClick();
            pickFromGallery(icon);
        }
        confirm(dialog);
    }

    java.util.List<String> titles(int group) throws Exception {
        java.util.List<String> titles = new ArrayList<>();
        // group indexes the drawer's list of groups, each of which is a list of items.
        for (ViewConfig.DrawerBean.ListBean item : view().getDrawer().getList().get(group)) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void drawerTabEditsTheDrawerAndItsItems() throws Exception {
        openTab("drawer", 3);
        // Drawer is turned off, then the header wallpaper and avatar are each picked and cropped.
        tap("Drawer");
        for (String row : new String[]{"Header wallpaper", "Avatar"}) {
            tap(row);
            pick("photo.png");
            crop();
        }
        tap("Header text");
        ((InputDialog) dialog()).getInputEditText().setText("Hi");
        confirm(dialog());
        ViewConfig.DrawerBean drawer = view().getDrawer();
        assertFalse(drawer.isEnabled());
        assertTrue(drawer.isWallpaperEnabled() && drawer.isAvatarEnabled());
        assertEquals("Hi", drawer.getHeaderMainText());
        Bitmap wallpaper = android.graphics.BitmapFactory.decodeFile(project + "/private_app/drawer_wallpaper.png");
        Bitmap avatar = android.graphics.BitmapFactory.decodeFile(project + "/private_app/drawer_avatar.png");
        // The same 50x30 picture stays 50x30 as wallpaper but becomes 30x30 as avatar.
        assertEquals("50x30 30x30", wallpaper.getWidth() + "x" + wallpaper.getHeight() + " " + avatar.getWidth() + "x" + avatar.getHeight());

        drawerItem("Home", "New after");
        itemDialog("Mail", "mail.png");
        assertEquals(1, view().getDrawer().getList().get(0).get(1).getType());
        // The new Mail label in the preview must use the accent colour from the page's theme.
        String accent = new Gson().fromJson(new net.elrenix.core.loader.StorageLoader(editor, project.getPath(), "main").getThemeString(),
                net.elrenix.core.config.ThemeConfig.class).getColors().getColorAccent();
        assertEquals(android.graphics.Color.parseColor(accent),
                ((android.widget.TextView) EditorActivityTest.text(editor.findViewById(R.id.drawer_recycler), "Mail")).getCurrentTextColor());
        drawerItem("Settings", "New before");
        ((EditText) dialog().findViewById(R.id.input_edit_text)).setText("Help");
        confirm(dialog()); // the icon picked for Mail is not taken again
        assertEquals(editor.getString(R.string.not_select_icon), ShadowToast.getTextOfLatestToast());
        // The refused dialog stays open, so the same one is filled again, this time with help.png.
        itemDialog("Help", "help.png");
        drawerItem("Mail", "Edit");
        itemDialog("Inbox", null);
        drawerItem("Home", "Remove");
        // Mail was renamed Inbox, Help went before Settings and Home was removed; Inbox keeps
        // mail.png.
        assertEquals(java.util.Arrays.asList("Inbox", "Help", "Settings"), titles(0));
        assertEquals("mail.png", view().getDrawer().getList().get(0).get(0).getIcon());

        // add starts a second group holding More, and removing More drops that group too.
        editor.findViewById(R.id.add).performClick();
        StartRunner.settle(100);
        itemDialog("More", "more.png");
        assertEquals(java.util.Arrays.asList("More"), titles(1));
        drawerItem("More", "Remove");
        assertEquals(1, view().getDrawer().getList().size());

        editor.findViewById(R.id.clear).performClick();
        StartRunner.settle(100);
        dialog().findViewById(R.id.check_view).performClick();
        confirm(dialog());
        assertTrue(view().getDrawer().getList().isEmpty());
        // Clearing with the box ticked empties the list and deletes mail.png and help.png, while
        // more.png is left on disk.
        assertFalse(new File(project, "mail.png").exists() || new File(project, "help.png").exists());
        assertTrue(new File(project, "more.png").exists());
        assertEquals(0, ((RecyclerView) editor.findViewById(R.id.drawer_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void otherViewsTabSetsTheFabAndTheFixedIcons() throws Exception {
        openTab("basic", 4);
        tap("Floating button");
        tap("Floating button icon");
        // Picking an icon enables the floating button and copies the file into the project root.
        pickFromGallery("fab.png");
        assertTrue(view().getFab().isEnabled());
        assertEquals("fab.png", view().getFab().getSrc());
        assertTrue(new File(project, "fab.png").isFile());

        row(editor.findViewById(R.id.fixed_icons_recycler_view), "Search").performClick();
        StartRunner.settle(100);
        pickFromGallery("find.svg");
        // The fixed icon is stored under private_app without an extension, and the 50x30 SVG is
        // rendered square at 24dp.
        Bitmap search = android.graphics.BitmapFactory.decodeFile(project + "/private_app/search");
        int size = net.elrenix.util.DensityUtil.dp2px(editor, 24);
        assertEquals(size + "x" + size, search.getWidth() + "x" + search.getHeight());
        assertEquals(editor.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }
}
