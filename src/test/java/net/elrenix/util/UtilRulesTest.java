/*
 * Checks small helpers under Robolectric: ToastUtil posting its toast to the main thread,
 * ColorUtil writing and checking hex colours, FileResultUtils carrying a file through an intent,
 * and TextUtils.matchEnglish.
 */
package net.elrenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import net.elrenix.helper.ColorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void toastAskedForOffTheMainThreadShowsOnIt() throws InterruptedException {
        Thread worker = new Thread(() -> ToastUtil.showError(RuntimeEnvironment.getApplication(), "export failed"));
        worker.start();
        worker.join();
        // The worker only queued the toast; Robolectric runs main-looper tasks only when the
        // looper is idled, as below.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("export failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeColoursAreWrittenAsHexThatParsesBack() {
        // The top byte 0x80 is the alpha, so it leads the eight upper-case digits.
        String hex = ColorUtil.toHexString(0x80FF5722);
        assertEquals("#80FF5722", hex);
        assertEquals(0x80FF5722, Color.parseColor(hex));
        // Six digits pass in lower case; five digits fail, and so does a colour name that
        // Color.parseColor would accept.
        assertTrue(ColorUtil.isValidColor("#ff5722"));
        assertFalse(ColorUtil.isValidColor("#FF572"));
        assertFalse(ColorUtil.isValidColor("red"));
    }

    @Test
    public void iconLibraryResultCarriesTheChosenFile() {
        File icon = new File("/icons/home/baseline_home_24.svg");
        assertEquals(icon, FileResultUtils.getResultFile(FileResultUtils.createResultIntent(icon)));
        // The extension check ignores case.
        assertTrue(FileResultUtils.isSvg(new File("A.SVG")));
        assertFalse(FileResultUtils.isSvg(new File("a.png")));
    }

    @Test
    public void packageSegmentKeepsOnlyLetters() {
        assertEquals("NiHaoApp", TextUtils.matchEnglish("NiHao App 2!"));
    }
}
