/*
 * Checks the Mine tab's rows in MainActivity under Robolectric. Setup grants storage, builds the
 * activity through StartRunner.track, switches the bottom navigation to the Mine tab and lets
 * StartRunner.settle run queued work. Teardown closes what StartRunner tracked and resets the
 * global night mode. Each test finds the rows through the MineFragment's RecyclerView, clicks one
 * by adapter position and reads the intent it started from the shadow activity. The assertions fix
 * the row order: 0 icon designer, 1 icon library, 2 manual, 3 night switch, 4 settings.
 */
package net.elrenix.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.elrenix.ElreNixApplication;
import net.elrenix.MainActivity;
import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.devutil.design.IconDesignerActivity;
import net.elrenix.devutil.library.IconsLibraryActivity;
import net.elrenix.ui.FragmentRegistry;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.Key;
import net.elrenix.ui.fragment.manual.ManualActivity;
import net.elrenix.ui.preference.settings.SettingsFragment;
import net.elrenix.util.ThemeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The Mine tab's rows, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * Kept so the night-mode test can fetch the instance that replaces main after it is recreated.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void mineTab() throws Exception {
        MainActivityTest.grantStorage();
        controller = StartRunner.track(Robolectric.buildActivity(MainActivity.class)).setup();
        main = controller.get();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_mine);
        StartRunner.settle(200);
    }

    @After
    public void close() {
        StartRunner.close();
        // The default night mode is static in AppCompatDelegate and outlives the activity, so it
        // is reset here or the next test would start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Looks the fragment up on each call instead of holding it, so it also works on a recreated
     * activity; throws AssertionError when no MineFragment is attached.
     */
    private RecyclerView rows(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) return f.requireView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no Mine page");
    }

    /**
     * Returns the intent the click started, or null if it started none; a row that is not laid out
     * has no view holder, and the click then throws.
     */
    private Intent tap(int row) {
        rows(main).findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsOpenTheirScreens() {
        // Draws the manual row's icon into a 24x24 bitmap; the NATIVE graphics mode is what makes
        // drawing produce real pixels to sample.
        Drawable book = ((ImageView) rows(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.icon)).getDrawable();
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        book.setBounds(0, 0, 24, 24);
        book.draw(new Canvas(drawn));
        // Pixel (12, 12) is the middle of the 24x24 bounds; the hex string is the failure message,
        // so a failing run shows the colour found.
        int centre = drawn.getPixel(12, 12);
        assertTrue(Integer.toHexString(centre), Color.alpha(centre) == 255 && Color.red(centre) < 200); // shows on the white row
        assertEquals(IconDesignerActivity.class.getName(), tap(0).getComponent().getClassName());
        Intent library = tap(1);
        assertEquals(IconsLibraryActivity.class.getName(), library.getComponent().getClassName());
        // Reading with a default of true makes a missing extra fail as well as a true one.
        assertFalse(library.getBooleanExtra("choice_mode_enabled", true));
        assertEquals(ManualActivity.class.getName(), tap(2).getComponent().getClassName());
        Intent settings = tap(4);
        assertEquals(GeneralActivity.class.getName(), settings.getComponent().getClassName());
        // The settings row passes the help type from FragmentRegistry; -1 as default fails on a
        // missing extra, and the screen built from this same intent must still show
        // SettingsFragment titled "Settings".
        assertEquals(FragmentRegistry.getTypeHelp(), settings.getIntExtra(Key.general_type, -1));
        GeneralActivity screen = StartRunner.track(Robolectric.buildActivity(GeneralActivity.class, settings)).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof SettingsFragment);
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theNightSwitchStoresTheModeAndTheNextStartOpensInIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Row 3 is the night switch; the settle lets the mode change recreate the activity before
        // anything is read.
        tap(3);
        StartRunner.settle(300);

        assertTrue(ThemeHelper.isNightMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The controller now holds the recreated instance, so it must differ from main and its
        // switch must show checked.
        MainActivity recreated = controller.get();
        assertTrue(recreated != main);
        CompoundButton nightSwitch = rows(recreated).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.list_switch);
        assertTrue(nightSwitch.isChecked());

        // Clearing the live default and running the application's onCreate again shows the mode
        // comes back from what was stored, as on the next start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((ElreNixApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
