/*
 * Tests the Material icons library screen and the icon designer under Robolectric. The library
 * downloads its icon set from the address in StandInServer.PROPERTY, which the Before and After
 * methods reset through StandInServer.ensureStarted. Tests wait with await for the grid's adapter
 * to fill, then tap rows, pick entries from list dialogs, and answer started activities with
 * receiveResult. Checks cover the download and its stored version, the error card and its retry,
 * category and search filters, exports, sharing and choice mode. They also cover the designer's
 * text, colour and sizes, its saved mipmap set and the image it returns.
 */
package net.elrenix.devutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.elrenix.StartRunner.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;
import net.elrenix.core.util.AppFile;
import net.elrenix.ui.view.SeekBar;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import java.util.ArrayList;
import java.util.Collections;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.androlua.LuaApplication;

import net.elrenix.R;
import net.elrenix.devutil.design.IconDesignerActivity;
import net.elrenix.devutil.library.IconListAdapter;
import net.elrenix.devutil.library.IconsLibraryActivity;
import net.elrenix.devutil.library.MaterialIconsStore;
import net.elrenix.ui.view.AlertMessageView;
import net.elrenix.util.FileResultUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IconToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StandInServer.ensureStarted();
    }

    /**
     * This runs after each test as well, since the failed-download test points
     * StandInServer.PROPERTY at other addresses.
     */
    @After
    public void restoreServer() throws Exception {
        StandInServer.ensureStarted();
    }


    /**
     * choiceMode goes into the Intent from createIntent. With it on, a tapped icon is returned as
     * the result; with it off, a tap opens the action dialog.
     */
    private static IconsLibraryActivity library(boolean choiceMode) {
        Intent intent = IconsLibraryActivity.createIntent(LuaApplication.getInstance(), choiceMode);
        return Robolectric.buildActivity(IconsLibraryActivity.class, intent).setup().visible().get();
    }

    private static List<File> icons(Activity activity) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The download finishes in the background, so this polls until the grid has at least one
        // icon. The list returned reflects any category or search filter in force.
        await(() -> grid.getAdapter().getItemCount() > 0);
        return ((IconListAdapter) grid.getAdapter()).getData();
    }

    /** Taps a row of the screen's list: an icon of the library's grid, a row of the designer. */
    private static void tapRow(Activity activity, int position) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // A holder exists only once its row is laid out, so the wait covers a grid still filling.
        // Idling the main looper afterwards runs the work the click posted, such as showing a
        // dialog.
        await(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseInDialog(int which) {
        // performItemClick is given the child view at that index, so which must be a row the
        // dialog's list has already laid out.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstOpenDownloadsTheIconsAndRecordsTheVersion() throws Exception {
        IconsLibraryActivity activity = library(false);
        // The full set has 48 icons, and the version stored after the download, under
        // "material-icons_VERSION", is 1.
        assertEquals(48, icons(activity).size());
        assertEquals(1, LuaApplication.getInstance().getSharedData("material-icons_VERSION"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsAnErrorCardWhoseRetryTriesAgain() throws Exception {
        // A StandInServer on an empty folder has no icon set to give, which the card later reports
        // as HTTP 404.
        File empty = folder.newFolder("empty");
        StandInServer server = new StandInServer(empty, 0);
        System.setProperty(StandInServer.PROPERTY, server.address());
        // The first activity is pointed at a socket that accepts but never replies, so its
        // download is still pending when the activity is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) { // answers nothing until it is closed
            System.setProperty(StandInServer.PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            Robolectric.buildActivity(IconsLibraryActivity.class, IconsLibraryActivity.createIntent(LuaApplication.getInstance(), false))
                    .setup().pause().stop().destroy(); // left before its download fails
            // accept blocks until that download connects, and closing the connection ends the
            // request, so the failure reaches an activity that is already destroyed.
            silent.accept().close();
        }
        System.setProperty(StandInServer.PROPERTY, server.address());
        IconsLibraryActivity activity = library(false);
        AlertMessageView[] card = new AlertMessageView[1];
        // The card is searched for from the root view. The one-element array carries it out of the
        // lambda, which can't assign a local variable.
        await(() -> (card[0] = find(activity.findViewById(R.id.group).getRootView())) != null);
        assertTrue(card[0].getMessageView().getText().toString().contains("HTTP 404"));
        // Stopping the empty-folder server and calling ensureStarted puts back the server with the
        // icons, so the retry gets all 48 and the card goes away.
        server.stop();
        StandInServer.ensureStarted();
        card[0].getAction().performClick();
        assertEquals(48, icons(activity).size());
        assertNull(find(activity.findViewById(R.id.group).getRootView()));
    }

    private static AlertMessageView find(View view) {
        return (AlertMessageView) find(view, AlertMessageView.class);
    }

    /**
     * Depth-first search in child order, starting with view itself. The first instance of type
     * wins, and null means none is in the tree.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void categoriesAndSearchNarrowTheGrid() throws Exception {
        IconsLibraryActivity activity = library(false);
        icons(activity);
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        // Index 3 of the categories dialog is "Audio & video", which becomes the menu item's title
        // and leaves 3 icons. The query "pa" then narrows those to ic_pause_24px.svg alone.
        chooseInDialog(3);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(3, icons(activity).size());
        assertEquals("Audio & video", toolbar.getMenu().findItem(R.id.action_categories).getTitle().toString());
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("pa", false);
        assertEquals("ic_pause_24px.svg", icons(activity).get(0).getName());
        assertEquals(1, icons(activity).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIconExportsAsSvgAndPngSharesAndOpensInTheDesigner() throws Exception {
        IconsLibraryActivity activity = library(false);
        File home = icons(activity).get(0);
        File svg = folder.newFile("export.svg"), png = folder.newFile("export.png");
        // Each pass taps the first icon and picks one dialog entry: 0 exports a PNG, 1 an SVG, 2
        // shares and 3 opens the designer.
        for (int action = 0; action < 4; action++) {
            tapRow(activity, 0);
            chooseInDialog(action);
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (action < 2) {
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.getAction());
                // The export asks for a document. The result names a content Uri whose output
                // stream is registered to write into the matching temporary file.
                Uri document = Uri.parse("content://documents/" + action);
                shadowOf(activity.getContentResolver()).registerOutputStream(document,
                        new FileOutputStream(action == 0 ? png : svg));
                shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(document));
            } else if (action == 2) {
                // The started Intent wraps the share Intent in EXTRA_INTENT, as a chooser does;
                // the shared image is a PNG given by a content Uri.
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("image/png", share.getType());
                assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            } else {
                assertEquals(IconDesignerActivity.class.getName(), started.getComponent().getClassName());
                // The designer gets the icon's own file as a file Uri in its data. The wait ends
                // once its ImageView shows a drawable.
                assertEquals(Uri.fromFile(home), started.getData());
                IconDesignerActivity designer = Robolectric.buildActivity(IconDesignerActivity.class, started).setup().visible().get();
                await(() -> ((ImageView) designer.findViewById(R.id.icon)).getDrawable() != null);
            }
        }
        // The exports are written in the background, so both files are polled until neither is
        // empty.
        await(() -> svg.length() > 0 && png.length() > 0);
        assertArrayEquals(Files.readAllBytes(home.toPath()), Files.readAllBytes(svg.toPath()));
        byte[] exportedBytes = Files.readAllBytes(png.toPath());
        Bitmap exported = BitmapFactory.decodeByteArray(exportedBytes, 0, exportedBytes.length);
        // The exported PNG is 256 pixels wide, and its centre pixel at 128, 128 must be fully
        // opaque.
        assertEquals(256, exported.getWidth());
        assertEquals(255, Color.alpha(exported.getPixel(128, 128))); // the 24 px icon fills the image
    }

    @Test
    public void inChoiceModeATappedIconIsReturned() throws Exception {
        IconsLibraryActivity activity = library(true);
        // The same index is both compared and tapped, so the returned file must be the fifth icon
        // of the grid.
        File icon = icons(activity).get(4);
        tapRow(activity, 4);
        // Choice mode finishes with RESULT_OK and a result Intent that FileResultUtils turns back
        // into the tapped file.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(icon, FileResultUtils.getResultFile(shadowOf(activity).getResultIntent()));
    }

    private static int dp(int value) {
        // Converts dp to pixels with the screen density, rounding to nearest by adding 0.5 before
        // truncating: at density 1.5, 72 dp gives (int) 108.5 = 108.
        return (int) (value * LuaApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Test
    public void theDesignerTakesTextColourAndSizesAndSavesTheMipmapSet() throws Exception {
        IconDesignerActivity designer = Robolectric.buildActivity(IconDesignerActivity.class).setup().visible().get();
        // Row 1 of the designer's list edits the text. Entering "Ab" shows it as text and hides
        // the icon image.
        tapRow(designer, 1);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) find(input.getWindow().getDecorView(), EditText.class)).setText("Ab");
        input.findViewById(R.id.positive_btn).performClick();
        TextView text = designer.findViewById(R.id.text);
        assertEquals("Ab", text.getText().toString());
        assertEquals(View.GONE, designer.findViewById(R.id.icon).getVisibility());

        // Row 2 is the background colour, entered as "#FF00FF00" and read back from the card as
        // 0xFF00FF00.
        tapRow(designer, 2);
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(colours.getWindow().getDecorView(), EditText.class)).setText("#FF00FF00");
        colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CardView card = designer.findViewById(R.id.icon_group);
        assertEquals(0xFF00FF00, card.getCardBackgroundColor().getDefaultColor());

        ((SeekBar) designer.findViewById(R.id.corner_radius)).setValue(72);
        ((SeekBar) designer.findViewById(R.id.content_size)).setValue(128);
        // Both seek bars are in dp, so the checks use dp(...). The radius is a float, hence the
        // half-pixel tolerance.
        assertEquals(dp(72), card.getRadius(), 0.5f);
        assertEquals(dp(128), designer.findViewById(R.id.content_view).getLayoutParams().width);

        shadowOf(designer).clickMenuItem(R.id.save);
        File myicon = AppFile.getFileDir(designer, "myicon");
        await(() -> designer.findViewById(R.id.snackbar_text) != null); // shown once every file is written
        // The first entry of "myicon" is taken as the saved set, so that folder is expected to
        // hold only this one.
        File saved = myicon.listFiles()[0];
        assertTrue(new File(saved, "icon.png").isFile());
        String[] densities = {"xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi"};
        // These are 48 px at mdpi scaled by 4, 3, 2, 1.5 and 1, each image square.
        int[] sizes = {192, 144, 96, 72, 48};
        for (int i = 0; i < sizes.length; i++) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Decoding with inJustDecodeBounds fills outWidth and outHeight without loading the
            // pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(saved, "mipmap-" + densities[i] + "-v4/icon.png").getPath(), size);
            assertEquals(sizes[i], size.outWidth);
            assertEquals(sizes[i], size.outHeight);
        }
    }

    @Test
    public void theIconComesFromTheLibraryOrTheGallery() throws Exception {
        IconDesignerActivity designer = Robolectric.buildActivity(IconDesignerActivity.class).setup().visible().get();
        ImageView icon = designer.findViewById(R.id.icon);
        File svg = new File(MaterialIconsStore.getInstance().getIconDir(), "action/ic_home_24px.svg");
        svg.getParentFile().mkdirs();
        // A small circle SVG is written at the home icon's path in the library folder, so the file
        // handed back from the library has something to draw.
        Files.write(svg.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24'><circle cx='12' cy='12' r='9'/></svg>".getBytes());

        tapRow(designer, 0);
        // Row 0 opens a dialog offering the icon library or the gallery. The library is started
        // for a result with choice mode on.
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_library).performClick();
        ShadowActivity.IntentForResult library = shadowOf(designer).getNextStartedActivityForResult();
        assertTrue(library.intent.getBooleanExtra("choice_mode_enabled", false));
        shadowOf(designer).receiveResult(library.intent, Activity.RESULT_OK, FileResultUtils.createResultIntent(svg));
        await(() -> icon.getDrawable() != null);
        // An icon from the library is drawn tinted white.
        assertEquals(Color.WHITE, icon.getImageTintList().getDefaultColor());

        tapRow(designer, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(designer).getNextStartedActivityForResult();
        // The gallery is the Matisse picker; its result lists the chosen file paths under
        // EXTRA_RESULT_SELECTION_PATH.
        assertEquals(MatisseActivity.class.getName(), gallery.intent.getComponent().getClassName());
        File png = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG written to a temporary file serves as the picked photo.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(png.getPath()));
        shadowOf(designer).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        // A gallery image is shown with no tint, so the white tint the library icon had is gone.
        assertNull(icon.getImageTintList());
    }

    @Test
    public void startedForAResultItsButtonReturnsTheRenderedIcon() throws Exception {
        ActivityController<IconDesignerActivity> controller = Robolectric.buildActivity(IconDesignerActivity.class);
        // The calling activity is set before setup so the designer starts as one launched for a
        // result, which makes its floating button visible.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("net.elrenix", "Caller"));
        IconDesignerActivity designer = controller.setup().visible().get();
        View button = designer.findViewById(R.id.floating_action_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        await(designer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(designer).getResultCode());
        String path = IconDesignerActivity.Companion.getResultPath(shadowOf(designer).getResultIntent());
        // The returned file holds the rendered icon, 144 dp wide in pixels.
        assertEquals(dp(144), BitmapFactory.decodeFile(path).getWidth());
    }
}
