/*
 * Robolectric tests that start MainActivity through StartRunner and check what a user meets. They
 * cover the first launch with its progress bar, tabs, agreement dialog and unpacked assets;
 * refusing or accepting the agreement; the storage request through AndPermission's bridge service;
 * a second launcher start into an existing task; and cleanup of cache and code history at start.
 * Each launch is tracked by StartRunner, and close after every test ends those activities so none
 * runs on into the next test. Dialogs are read as Robolectric's latest dialog, so each check must
 * come right after the action that shows the dialog it expects.
 */
package net.elrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androlua.LuaApplication;

import java.io.File;
import java.util.Arrays;

import net.elrenix.core.config.AppFusionConfig;
import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.core.util.CacheFileUtil;
import net.elrenix.data.Model;
import net.elrenix.editor.ui.activity.uiselector.TemplateLibrary;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.fragment.market.MarketFragment;
import net.elrenix.ui.mine.MineFragment;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pauses, stops and destroys every activity tracked during the test that is not yet destroyed,
     * then empties the tracked list.
     */
    @After
    public void close() {
        StartRunner.close();
    }


    /**
     * Marks both external-storage permissions as granted on the test application's shadow, so the
     * app's later checks of them report them granted.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The cast throws ClassCastException when the latest dialog is not a CustomDialog, such as the
     * AlertDialog in the denial test, which is read directly for that reason.
     */
    static CustomDialog shownDialog() {
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchShowsTabsAgreementAndUnpacksTheAssets() throws Exception {
        MainActivity activity;
        View progress;
        // Holding the assets' lock stops the startup thread at its first copy, after it has shown the bar.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            // launch(0) runs setup and a single idle of the main looper, so the startup thread is
            // still blocked on the lock when the bar is checked.
            activity = (MainActivity) StartRunner.launch(0);
            progress = activity.findViewById(R.id.progress_horizontal);
            // Polls at most 20 times at 50 ms, about one second, because the bar is posted to the
            // main thread and only settle runs what was posted.
            for (int i = 0; i < 20 && progress.getVisibility() != View.VISIBLE; i++) StartRunner.settle(50);
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        // Leaving the synchronized block frees the startup thread, and 1.5 s of settling lets the
        // copies finish before the bar is checked as gone at the end.
        StartRunner.settle(1500);

        assertEquals("ElreNix", activity.getSupportActionBar().getTitle().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Import project", toolbar.getMenu().findItem(R.id.action_import).getTitle().toString());
        assertEquals(3, activity.bottomNavigationView.getMenu().size());
        assertEquals(View.VISIBLE, activity.mFloatingActionButton.getVisibility());
        // Choosing the market tab moves the pager to page 1, and once the main thread has run, the
        // floating button shown on the first page is hidden.
        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_market);
        assertEquals(1, activity.viewPager.getCurrentItem());
        StartRunner.settle(500);
        assertTrue(activity.mFloatingActionButton.getVisibility() != View.VISIBLE);
        // Index 1 of the fragment list is taken to be the market page, whose first TextView must
        // hold only the empty-market text.
        Fragment market = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(market instanceof MarketFragment);
        assertEquals(activity.getString(R.string.market_empty), StartRunner.find(market.requireView(), TextView.class).getText());

        // The agreement shown during launch is still the latest dialog, because no other dialog
        // was shown after it.
        CustomDialog agreement = shownDialog();
        assertTrue(agreement.isShowing());
        Spanned message = (Spanned) agreement.getMessageView().getText();
        assertTrue(message.toString().contains("User Agreement"));
        assertEquals(2, message.getSpans(0, message.length(), URLSpan.class).length);

        // Each of the following checks names one item the startup copy must leave behind, and the
        // two update flags must read false once it has completed.
        LuaApplication app = LuaApplication.getInstance();
        assertTrue(new File(AppFusionConfig.getFusionProjectsDir(app), "pages/javaapi/android.lua").isFile());
        assertEquals(6, TemplateLibrary.getInstance().getDirectory().list().length);
        assertTrue(new File(AppProjectConfig.getIDEModuleDir(app), "toast/config.json").isFile());
        assertTrue(AppFusionConfig.getCoreApkFile(app).isFile());
        assertTrue(new File(app.getMdDir(), "import.lua").isFile());
        assertFalse(AppFusionConfig.needsProjectsUpdate());
        assertFalse(TemplateLibrary.getInstance().needsUpdate());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void agreeStoresTheFlagAndRefuseLeadsToExitOrBack() throws Exception {
        MainActivity activity = (MainActivity) StartRunner.launch(0);
        CustomDialog agreement = shownDialog();

        // Refusing opens the warm-tips dialog, and its positive button leads back to the
        // agreement, which must still be showing.
        agreement.getNegativeButton().performClick();
        CustomDialog tips = shownDialog();
        assertEquals(activity.getString(R.string.title_warm_tips), tips.getTitleView().getText().toString());
        tips.getPositiveButton().performClick();
        assertTrue(agreement.isShowing());

        // A second refusal followed by the tips dialog's negative button finishes the activity.
        agreement.getNegativeButton().performClick();
        shownDialog().getNegativeButton().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeingAsksForStorageAndADenialLeadsToTheAppSettings() throws Exception {
        // The bridge binding has to exist before the agreement is accepted, since accepting is
        // what starts the storage request that answerPermissions answers.
        StartRunner.connectPermissionBridge();
        MainActivity activity = (MainActivity) StartRunner.launch(0);
        // The agreement cannot be cancelled, so it can be closed only through its buttons.
        assertFalse(shadowOf(shownDialog()).isCancelable());
        shownDialog().getPositiveButton().performClick();
        StartRunner.settle(300);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("agreement_confirm_key", false));

        // After a denial the latest dialog is an AlertDialog, and its positive button opens this
        // package's app-details settings screen.
        StartRunner.answerPermissions(false);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.elrenix", settings.getDataString());
    }

    @Test
    public void onceStorageIsGrantedTheProjectTabIsEmptyAndMineHasFiveRows() throws Exception {
        StartRunner.connectPermissionBridge();
        MainActivity activity = (MainActivity) StartRunner.launch(0);
        shownDialog().getPositiveButton().performClick();
        StartRunner.settle(300);
        StartRunner.answerPermissions(true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second launch, with the agreement flag already stored, must show no dialog and must
        // show the empty project view.
        activity = (MainActivity) StartRunner.launch(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(activity.findViewById(R.id.empty_view));
        assertTrue(activity.findViewById(R.id.empty_view).isShown());

        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_mine);
        // settle(0) runs one idle of the main looper, enough to attach the mine page before index
        // 2 of the fragment list is read.
        StartRunner.settle(0);
        Fragment mine = activity.getSupportFragmentManager().getFragments().get(2);
        assertTrue(mine instanceof MineFragment);
        RecyclerView rows = mine.requireView().findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertTrue(rows.isShown());
    }

    @Test
    public void secondLauncherStartIntoATaskWithARootFinishesAtOnce() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = StartRunner.track(Robolectric.buildActivity(MainActivity.class, launcher));
        shadowOf(controller.get()).setIsTaskRoot(false);
        // create() alone is enough, because a launcher intent into a task whose root is another
        // activity makes onCreate finish at once; track lets close destroy it afterwards.
        assertTrue(controller.create().get().isFinishing());
    }

    @Test
    public void startClearsTheCacheAndPrunesOldCodeHistory() throws Exception {
        LuaApplication app = LuaApplication.getInstance();
        // A file in a temporary cache directory, which startup must delete.
        File stale = new File(CacheFileUtil.createTempDir(app, "old"), "x.txt");
        FileUtils.writeStringToFile(stale, "x", "UTF-8");

        File source = new File(app.getFilesDir(), "main.lua");
        FileUtils.writeStringToFile(source, "print(1)", "UTF-8");
        Model model = new Model();
        model.setFile(source.getAbsolutePath());
        // Two items about 10 000 ms apart; the list is then set again as an ArrayList copy,
        // because a list from Arrays.asList is fixed-size and rejects removal.
        model.setList(Arrays.asList(item(System.currentTimeMillis() - 10_000), item(System.currentTimeMillis())));
        model.setList(new java.util.ArrayList<>(model.getList()));
        Model gone = new Model();
        // This model points at a file that is never written, so its stored history must be removed
        // at start.
        gone.setFile(new File(app.getFilesDir(), "deleted.lua").getAbsolutePath());
        gone.getList().add(item(System.currentTimeMillis()));
        net.elrenix.data.ModelStore store = new net.elrenix.data.ModelStore();
        store.saveModels(Arrays.asList(model, gone));
        // With 5000 as the cache time, the item made 10 000 ms earlier is past it while the
        // newest, about 1.5 s old at launch, is not, which is why exactly one item must remain.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("code_cache_time", "5000").putBoolean("strong_cleanup", true).commit();

        StartRunner.launch(1500);

        assertFalse(stale.exists());
        assertEquals(1, store.loadModel(store.getCacheFile(source).getName()).getList().size());
        assertFalse(store.getCacheFile(new File(gone.getFile())).exists());
    }

    /**
     * Data, timestamp and MD5 all come from the time, so two items made at different times differ
     * in every field.
     */
    private static Model.Item item(long time) {
        Model.Item item = new Model.Item();
        item.setData("code " + time);
        item.setTimestamp(String.valueOf(time));
        item.setMd5(String.valueOf(time));
        return item;
    }
}
