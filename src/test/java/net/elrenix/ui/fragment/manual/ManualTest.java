/*
 * Opens ManualActivity against the StandInServer and checks the whole manual flow. Categories
 * become indicator tabs and ViewPager2 pages, each page lists its category's articles, and tapping
 * an article starts a reader, the Lua debugger or a custom tab depending on the article's type.
 * The helpers reach into the MagicIndicator and ViewPager2 view trees, and every read of content
 * that loads asynchronously waits with StartRunner.await. Failure cases point
 * StandInServer.PROPERTY at a closed port or at a temporary folder of hand-written JSON. The
 * @After hook destroys any activity still open and calls ensureStarted again.
 */
package net.elrenix.ui.fragment.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.elrenix.StartRunner.await;
import static net.elrenix.StartRunner.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import net.elrenix.R;
import net.elrenix.core.FusionActivity;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.ui.GeneralActivity;
import net.lucode.hackware.magicindicator.MagicIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.net.ServerSocket;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by open. It is nulled by a test that destroys the activity itself, so close does not
     * destroy it a second time.
     */
    private ActivityController<ManualActivity> controller;

    @Before
    public void startServer() throws Exception {
        StandInServer.ensureStarted();
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        StandInServer.ensureStarted();
    }


    /**
     * The progress bar hides on success and on failure alike, so after open a test checks either
     * the tabs or the toast.
     */
    private ManualActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(ManualActivity.class).setup().visible();
        ManualActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The indicator's first child holds a container whose first child is the row of tab title
     * views, one per category.
     */
    private static ViewGroup tabs(ManualActivity activity) {
        MagicIndicator indicator = activity.findViewById(R.id.indicator);
        return (ViewGroup) ((ViewGroup) indicator.getChildAt(0)).getChildAt(0);
    }

    /** The article rows of the page shown. */
    private static RecyclerView articles(ManualActivity activity) throws InterruptedException {
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // ViewPager2 keeps its pages in an inner RecyclerView. The current page is found through
        // its layout manager, and the wait lasts until that page's article list has rows.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            View page = pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
            list[0] = page == null ? null : page.findViewById(R.id.recycler_view);
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * Selects the tab and idles so the pager moves, then clicks the article row. It waits for a
     * started activity or a toast, and returns null when the tap only showed a toast.
     */
    private static Intent tapArticle(ManualActivity activity, int page, int row) throws InterruptedException {
        tabs(activity).getChildAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = articles(activity);
        list.getChildAt(row).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void categoriesBecomeTabsAndPages() throws Exception {
        ManualActivity activity = open();
        ViewGroup tabs = tabs(activity);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Getting started", ((TextView) tabs.getChildAt(0)).getText().toString());
        int color = ContextCompat.getColor(activity, R.color.indicatorTitleColor);
        // The selected tab uses the indicator title colour; the other tabs use a different one.
        assertEquals(color, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        assertTrue(color != ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
        assertEquals(3, ((ViewPager2) activity.findViewById(R.id.view_pager)).getAdapter().getItemCount());
    }

    @Test
    public void aFailedRequestShowsItsErrorAndHidesTheBar() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StandInServer.PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        ManualActivity activity = open();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        // When the request fails, the tab indicator stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void aBadStatusShowsTheServersMessageAndNoCategoriesAGenericOne() throws Exception {
        File data = folder.getRoot();
        File table = new File(data, "api/article/list_table.json");
        table.getParentFile().mkdirs();
        StandInServer server = new StandInServer(data, 0);
        System.setProperty(StandInServer.PROPERTY, server.address());
        try {
            // A non-zero status shows the server's msg as the toast. A zero status with an empty
            // data list gets the fixed "load error" message instead.
            Files.write(table.toPath(), "{\"status\":1,\"msg\":\"Down for maintenance\"}".getBytes());
            ManualActivity activity = open();
            assertEquals("Down for maintenance", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.indicator).getVisibility());
            // Destroyed by hand so that the second open starts a fresh request against the
            // rewritten file.
            controller.pause().stop().destroy();
            Files.write(table.toPath(), "{\"status\":0,\"data\":[]}".getBytes());
            open();
            assertEquals("load error", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageListsItsCategorysArticles() throws Exception {
        open();
        // The categories must come back after recreation, since the tabs are used again once the
        // progress bar hides.
        controller.recreate(); // the device turns
        ManualActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        tabs(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = articles(activity);
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(2, list.getChildCount());
        assertEquals("Print a message", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aMarkdownArticleOpensRenderedWithHighlightedCode() throws Exception {
        Intent intent = tapArticle(open(), 0, 1);
        GeneralActivity reader = Robolectric.buildActivity(GeneralActivity.class, intent).setup().get();
        TextView text = reader.findViewById(R.id.text);
        await(() -> text.getText().length() > 0);
        assertEquals("Pages and Lua code", reader.getSupportActionBar().getTitle().toString());
        String shown = text.getText().toString();
        assertTrue(shown.startsWith("Pages and Lua code"));
        Spanned spanned = (Spanned) text.getText();
        int code = shown.indexOf("local text");
        // Text inside the code block must carry a ForegroundColorSpan, which shows the code was
        // highlighted.
        assertTrue(spanned.getSpans(code, code + 5, ForegroundColorSpan.class).length > 0);
        assertEquals(View.GONE, reader.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void anArticleThatFailsToLoadShowsItsError() throws Exception {
        Intent intent = tapArticle(open(), 0, 0);
        // The closed port is set after the article list has loaded but before the reader starts,
        // so only the article request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StandInServer.PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        GeneralActivity reader = Robolectric.buildActivity(GeneralActivity.class, intent).setup().get();
        await(() -> reader.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }

    @Test
    public void aLuaArticleOpensInTheDebuggerAndRuns() throws Exception {
        Intent intent = tapArticle(open(), 1, 0);
        assertEquals(LuaDebugActivity.class.getName(), intent.getComponent().getClassName());
        LuaDebugActivity debug = Robolectric.buildActivity(LuaDebugActivity.class, intent).setup().visible().get();
        LuaEditorFragmentEditor editor = (LuaEditorFragmentEditor) debug.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_view);
        await(() -> editor.getLuaEditor().getText().toString().contains("Hello from the manual"));
        // The appended lines set the title, print and then raise an error. The run must show the
        // new title, log the original and edited output in order, and toast the error.
        editor.getLuaEditor().getText().append("activity.setTitle('ran')\nprint('edited')\nerror('oops')\n");
        shadowOf(debug).clickMenuItem(R.id.action_done);
        // Done starts FusionActivity with the edited script. Idling the main looper lets the
        // script run before the log is read.
        FusionActivity run = Robolectric.buildActivity(FusionActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String log = ((TextView) run.findViewById(R.id.log)).getText().toString();
        assertEquals("ran", run.getTitle().toString());
        assertTrue(log, log.startsWith("Hello from the manual\nedited\n") && log.contains("oops"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("oops"));
    }

    @Test
    public void aLuaArticleLeftBeforeItsScriptArrivesOpensNothing() throws Exception {
        ManualActivity activity = open();
        tabs(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        articles(activity).getChildAt(0).performClick();
        // The activity is destroyed right after the tap, before the script can arrive. After a
        // second of settling, no activity has been started.
        controller.pause().stop().destroy();
        controller = null;
        settle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLinkOpensInACustomTabAndOtherTypesAreRefused() throws Exception {
        ManualActivity activity = open();
        Intent link = tapArticle(activity, 2, 0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://www.lua.org/manual/5.3/", link.getDataString());
        // The second row of the links page has a type the manual cannot open, so the tap only
        // shows a toast and returns null.
        assertEquals(null, tapArticle(activity, 2, 1));
        assertEquals("Unsupported article type", ShadowToast.getTextOfLatestToast());
    }
}
