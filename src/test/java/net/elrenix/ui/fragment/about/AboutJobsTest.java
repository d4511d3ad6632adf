/*
 * Starts GeneralActivity with a fragment type taken from FragmentRegistry and checks what each
 * settings and about screen does when tapped, reading started intents, dialogs and toasts through
 * Robolectric shadows. Rows of the about list are tapped by adapter position, and tap waits until
 * a dialog, a started activity or a toast appears. Rows that load over the network use a
 * StandInServer obtained before each test. The test that points the server property at a closed
 * port relies on @After writing the running server's address back.
 */
package net.elrenix.ui.fragment.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.ui.FragmentRegistry;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.Key;
import net.elrenix.ui.dialog.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Settings, about and the open-source list, as GeneralActivity hosts them. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {
    /**
     * Obtained through ensureStarted and kept so that close can restore its address.
     */
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.ensureStarted();
    }

    @After
    public void close() {
        StartRunner.close();
        // Restores the property that the failing-load test overwrote, so later tests reach the
        // server again.
        System.setProperty(StandInServer.PROPERTY, server.address());
    }

    /**
     * Package-private so other tests in this package can reuse it. The activity is tracked so that
     * StartRunner.close tears it down.
     */
    static GeneralActivity open(Intent intent) {
        return StartRunner.track(Robolectric.buildActivity(GeneralActivity.class, intent)).setup().get();
    }

    /**
     * The screen to show is chosen by the fragment type passed in the Key.general_type extra.
     */
    static GeneralActivity open(int type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), GeneralActivity.class).putExtra(Key.general_type, type));
    }

    /**
     * Polls up to 100 times and settles 50 ms each round, so it gives up silently after about five
     * seconds. Callers assert afterwards, which turns a timeout into a failed assertion.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) StartRunner.settle(50);
    }

    /**
     * Clicks the row at that adapter position and waits for any reaction. getNextStartedActivity
     * consumes the intent, and it returns null when the row opened a dialog or a toast instead of
     * an activity.
     */
    private static Intent tap(GeneralActivity about, int row) throws InterruptedException {
        RecyclerView rows = about.findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null || shadowOf(about).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void settingsHoldTheCodePreferencesAndAboutAndTheArrowCloses() {
        GeneralActivity settings = open(FragmentRegistry.getTypeSettings());
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        for (String key : new String[]{"code_cache_time", "strong_cleanup", "code_auto_cache"}) {
            assertNotNull(key, fragment.findPreference(key));
        }

        fragment.findPreference("about").performClick();
        // The about preference starts a new GeneralActivity of the about type rather than swapping
        // the fragment in place.
        assertEquals(FragmentRegistry.getTypeAbout(), shadowOf(settings).getNextStartedActivity().getIntExtra(Key.general_type, -1));
        // The toolbar's navigation arrow has no id, so every ImageButton child is clicked; the
        // arrow's click finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aGroupOpensItsLink() throws Exception {
        GeneralActivity about = open(FragmentRegistry.getTypeAbout());
        tap(about, 0);
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = groups.getListView();
        // Row 0 opens a list of two groups. Clicking the first one starts an ACTION_VIEW intent
        // for its link.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://chat.appsite.example/join/users", link.getDataString());
    }

    @Test
    public void shareOpensTheShareSheetWithTheShareText() throws Exception {
        Intent chooser = tap(open(FragmentRegistry.getTypeAbout()), 1);
        // The share row starts a chooser, and the actual send intent travels inside its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("ElreNix: build Android apps"));
    }

    @Test
    public void contactShowsTheTextWithWorkingLinks() throws Exception {
        tap(open(FragmentRegistry.getTypeAbout()), 2);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("support@appsite.example"));
        // LinkMovementMethod is what makes the links in the message respond to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void contributeListsTheContributors() throws Exception {
        GeneralActivity about = open(FragmentRegistry.getTypeAbout());
        tap(about, 3);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Three contributors are listed. The first has no avatar and shows an arrow; the second
        // shows an avatar loaded from the server and no arrow.
        assertEquals(3, list.getAdapter().getItemCount());
        StartRunner.settle(100);
        View ada = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, ada.findViewById(R.id.avatar).getVisibility());
        assertEquals(View.VISIBLE, ada.findViewById(R.id.arrow).getVisibility());
        View lin = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, lin.findViewById(R.id.avatar).getVisibility());
        // Waits for the avatar image to arrive before the arrow is checked.
        StartRunner.await(() -> ((ImageView) lin.findViewById(R.id.avatar)).getDrawable() != null); // served by the stand-in
        assertEquals(View.GONE, lin.findViewById(R.id.arrow).getVisibility());
        ada.performClick();
        assertEquals("https://www.appsite.example/people/ada", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedLoadToastsItsError() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves a port that refuses connections.
        // The load then fails with a ConnectException, whose name appears in the toast.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StandInServer.PROPERTY, "http://localhost:" + closed.getLocalPort());
        }
        tap(open(FragmentRegistry.getTypeAbout()), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }

    @Test
    public void linksOpenOpenSourcePrivacyAndTerms() throws Exception {
        GeneralActivity about = open(FragmentRegistry.getTypeAbout());
        about.findViewById(R.id.privacy_policy).performClick();
        Intent tab = shadowOf(about).getNextStartedActivity();
        assertEquals("http://www.appsite.example/docs/privacy.html", tab.getDataString());
        // CustomTabsIntent adds EXTRA_SESSION, so its presence shows the page opened as a custom
        // tab.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        about.findViewById(R.id.terms).performClick();
        assertEquals("http://www.appsite.example/docs/terms.html", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.open_source).performClick();
        // The open-source intent is replayed into a fresh GeneralActivity. Its fragment's root
        // view is a ListView of "name: licence" strings.
        GeneralActivity licences = open(shadowOf(about).getNextStartedActivity());
        StartRunner.settle(100);
        ListView list = (ListView) licences.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view).getView();
        assertEquals("OkHttp: Apache License 2.0", list.getAdapter().getItem(2));
        assertEquals(licences.getString(R.string.title_open_source), ((Toolbar) licences.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
