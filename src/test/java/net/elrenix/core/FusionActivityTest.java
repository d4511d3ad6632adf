/*
 * Tests FusionActivity by writing a small project to disk, starting it through ProjectRunner and
 * checking the resulting screen against that project's view.json, theme, control.json rules and
 * main.lua output. project writes the files, run builds the activity from the intent ProjectRunner
 * started, page finds a pager page's WebView by fragment tag, and log reads the on-screen log
 * text. Further tests cover long-press menus on a web page, how a Lua error is listed, and running
 * a bare Lua file on its own screen. All projects share the directory "Run", so each call to
 * project overwrites the files of the last one.
 */
package net.elrenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.elrenix.StartRunner.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.androlua.LuaApplication;

import net.elrenix.R;
import net.elrenix.core.util.AssetUtils;
import net.elrenix.core.util.FileUtil;
import net.elrenix.project.ProjectConfig;
import net.elrenix.project.ProjectRunner;

/** The runtime builds a page from its view.json, applies its rules and runs its Lua. */
@RunWith(RobolectricTestRunner.class)
public class FusionActivityTest {
    /**
     * JSON written with single quotes: only the first page is on example.org and only the first
     * page names an icon, so control rules for that host and the tab drawable apply to page one
     * alone.
     */
    private static final String VIEW = "{'toolbar': {'title': 'Shop', 'subTitle': 'Today', 'menus': [{'title': 'Cart', 'type': 1}]},"
            + " 'drawer': {'enabled': true, 'headerMainText': 'Me', 'list': [[{'title': 'Home'}, {'title': 'Help'}], [{'title': 'About'}]]},"
            + " 'fab': {'enabled': true},"
            + " 'viewPager': {'indGravity': 1, 'indStyle': 2, 'transformer': 2, 'pages': [{'indTitle': 'One', 'indIcon': 'tab.png', 'url': 'https://www.example.org/one'},"
            + " {'indTitle': 'Two', 'url': 'https://other.net/two'}]}}";

    /**
     * The theme colours feed the assertions: colorPrimary #123456 becomes the toolbar colour
     * 0xff123456, titleTextColor #ffff00 becomes 0xffffff00, and selectedTitleColor #00ff00
     * becomes 0xff00ff00.
     */
    private static File project(String view, String lua, String control) throws Exception {
        File dir = ProjectConfig.getProjectDir("Run");
        FileUtil.write(new File(dir, "app.json"), "{'name': 'Run', 'theme': 'Blue.json'}");
        FileUtil.write(new File(dir, "Blue.json"), "{'colors': {'colorPrimary': '#123456', 'colorAccent': '#654321'}, 'toolbarStyle': {'titleTextColor': '#ffff00'},"
                + " 'indicatorStyle': {'selectedTitleColor': '#00ff00'}}");
        FileUtil.write(new File(dir, "pages/main/view.json"), view);
        FileUtil.write(new File(dir, "pages/main/main.lua"), lua);
        FileUtil.write(new File(dir, "pages/main/control.json"), control);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "tab.png"))) {
            // A blank 144 by 144 PNG at the project root, the file the first page's indIcon names.
            Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return dir;
    }

    /**
     * ProjectRunner.run only starts an intent from the given activity, so the FusionActivity is
     * built from the intent Robolectric recorded, and the idle then runs the work the setup
     * posted.
     */
    private static FusionActivity run(File dir, String page) {
        Activity from = Robolectric.setupActivity(Activity.class);
        ProjectRunner.run(from, dir.getAbsolutePath(), page);
        FusionActivity activity = Robolectric.buildActivity(FusionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView page(FusionActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager id and
        // the index, and the root view of each page fragment is the page's WebView.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return (WebView) fragment.requireView();
    }

    private static String log(FusionActivity activity) {
        return ((TextView) activity.findViewById(R.id.log)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics for the tab bar
    public void runShowsThePageAsViewJsonSetsItThenRunsMainLua() throws Exception {
        FusionActivity activity = run(project(VIEW, "print('hello', 42)", "[]"), "main");

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Shop", toolbar.getTitle().toString());
        assertEquals("Today", toolbar.getSubtitle().toString());
        assertEquals(0xff123456, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Cart", toolbar.getMenu().getItem(0).getTitle().toString());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("https://www.example.org/one", shadowOf(page(activity, 0)).getLastLoadedUrl());
        View indicator = activity.findViewById(R.id.indicator);
        ViewGroup column = (ViewGroup) indicator.getParent();
        assertEquals(column.getChildCount() - 1, column.indexOfChild(indicator));
        // The tab TextViews sit two levels below the indicator, inside its first child's first
        // child.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) indicator).getChildAt(0)).getChildAt(0);
        assertEquals("One", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(0xff00ff00, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xffffff00, ((TextView) toolbar.getChildAt(0)).getCurrentTextColor());
        TextView iconTab = (TextView) tabs.getChildAt(0); // a 144 px image, drawn small enough to leave its title room in the bar
        // The icon must be scaled smaller than its tab, and its padding plus one line of title
        // must fit inside the indicator's height.
        assertTrue(iconTab.getCompoundDrawables()[1].getBounds().height() < iconTab.getHeight());
        assertTrue(iconTab.getCompoundPaddingTop() + iconTab.getLineHeight() <= indicator.getHeight());
        // The second page names no icon, so its tab has no top drawable.
        assertNull(((TextView) tabs.getChildAt(1)).getCompoundDrawables()[1]);

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.drawer_recycler)).getAdapter().getItemCount());
        assertEquals("Me", ((TextView) activity.findViewById(R.id.drawer_main_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // print joins its arguments with a tab, and the log adds a newline that the toast text
        // omits.
        assertEquals("hello\t42\n", log(activity));
        assertEquals("hello\t42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlRulesApplyToThePagesOfTheirHost() throws Exception {
        // In Java source '\\n' puts a JSON escape in the text, so removes holds ".ad", a newline,
        // then "#banner"; the expected script joins these with a comma into one querySelectorAll
        // call and appends the rule's script after a newline.
        FusionActivity activity = run(project(VIEW, "", "[{'host': 'example.org', 'removes': '.ad\\n#banner', 'script': 'done()'}]"), "main");

        WebView one = page(activity, 0);
        shadowOf(one).getWebViewClient().onPageFinished(one, "https://www.example.org/one");
        assertEquals("document.querySelectorAll(\".ad,#banner\").forEach(function(e){e.remove()});\ndone()",
                shadowOf(one).getLastEvaluatedJavascript());
        WebView two = page(activity, 1);
        shadowOf(two).getWebViewClient().onPageFinished(two, "https://other.net/two");
        // other.net matches no rule, so nothing is evaluated on the second page.
        assertNull(shadowOf(two).getLastEvaluatedJavascript());
    }

    @Test
    public void longPressOffersTheLinkAndImageMenus() throws Exception {
        FusionActivity activity = run(project(VIEW, "", "[]"), "main");
        WebView web = page(activity, 0);

        // A link hit offers Copy link, which puts the link's URL on the clipboard.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/a"));
        tapMenuItem(web, "Copy link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        File png = new File(activity.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Uri.fromFile(png).toString()));
        tapMenuItem(web, "View image");
        Dialog viewer = ShadowDialog.getLatestDialog();
        ImageView image = viewer.findViewById(R.id.image);
        // await idles the main looper until the drawable is set, for at most five seconds.
        await(() -> image.getDrawable() != null);
        // The info button opens a second dialog, which must include the file's MD5.
        viewer.findViewById(R.id.info).performClick();
        await(() -> ShadowDialog.getLatestDialog() != viewer);
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString(), info.getText().toString().contains("MD5: "));

        // For a missing file, info is pressed before any image has loaded, and each poll advances
        // the main looper's clock by a second so delayed posts run until the progress bar is gone.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Uri.fromFile(new File(png.getParent(), "none.png")).toString()));
        tapMenuItem(web, "View image");
        Dialog unloaded = ShadowDialog.getLatestDialog();
        unloaded.findViewById(R.id.info).performClick();
        View bar = unloaded.findViewById(R.id.progressbar);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return bar.getVisibility() == View.GONE;
        });
    }


    private static void tapMenuItem(WebView web, String label) {
        // WebView's own performLongClick goes to its engine, which Robolectric lacks: call the listener
        View.OnLongClickListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnLongClickListener");
        // The listener has to accept the long press, which shows the popup read next.
        assertTrue(listener.onLongClick(web));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.recycler_view);
        // The popup's list is never laid out here, so it is measured with unspecified specs and
        // laid out at 500 by 1000 so that the RecyclerView creates a child view for each item; if
        // no child's text equals the label, nothing is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            if (item.getText().toString().equals(label)) item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLuaErrorIsListedOverThePage() throws Exception {
        FusionActivity activity = run(project(VIEW, "print('before')\nerror('broken page')", "[]"), "main");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.log).getVisibility());
        assertTrue(log(activity), log(activity).startsWith("before\n") && log(activity).contains("main.lua:2 broken page"));
    }

    @Test
    public void aLuaFileRunsOnItsOwnScreenAndMayReplaceIt() throws Exception {
        // Copies the app's lua assets into the md directory, where the script's require 'import'
        // must find them.
        AssetUtils.copyAssets("lua", LuaApplication.getInstance().getMdDir());
        File script = new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug.lua");
        FileUtil.write(script, "require 'import'\nimport 'android.widget.*'\nprint(1 + 1)\n"
                + "activity.setContentView(loadlayout({LinearLayout, {TextView, id = 'label', text = 'changed'}}))\nprint(label:getText())");
        FusionActivity activity = Robolectric.buildActivity(FusionActivity.class,
                FusionActivity.createIntent(RuntimeEnvironment.getApplication(), script)).setup().get();

        assertEquals("debug.lua", activity.getTitle().toString());
        // The title comes from the file name, and the toast joins both print outputs with a
        // newline: "2" from 1 + 1, then the new label's text.
        assertEquals("2\nchanged", ShadowToast.getTextOfLatestToast());
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The layout set by the script replaces the screen, so the content view's first child
        // holds the label with the text "changed".
        assertEquals("changed", ((TextView) screen.getChildAt(0)).getText().toString());
    }
}
