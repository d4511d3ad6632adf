/*
 * Tests CaptchaDataSource through one callback that records the token, image or error and whether
 * it ran on the main looper. waitForAnswer sleeps and idles the main looper until one answer
 * comes, at most 250 rounds of 20 ms. The data source finds the server through the
 * StandInServer.PROPERTY system property, which one test points elsewhere and the teardown
 * restores.
 */
package net.elrenix.user.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import net.elrenix.user.forgetpassword.RetrievePasswordRepository;

import server.StandInServer;

/** The captcha flow: a token, then its picture, reported on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaDataSourceTest {
    /**
     * JUnit builds a new instance per test, so these start null and false each time.
     */
    private String token, error;
    private Bitmap image;
    private boolean onMainThread;

    private CaptchaDataSource newSource() {
        CaptchaDataSource source = CaptchaDataSource.create(RuntimeEnvironment.getApplication());
        source.setCallback(new CaptchaDataSource.CaptchaCallback() {
            @Override
            public void onError(String message) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                error = message;
            }

            @Override
            public void onCaptchaLoaded(String t, Bitmap captcha) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                token = t;
                image = captcha;
            }
        });
        return source;
    }

    /**
     * Sleeping gives background work time; idling runs callbacks posted to the main looper, so an
     * answer is seen only after a round.
     */
    private void waitForAnswer() throws InterruptedException {
        for (int i = 0; i < 250 && token == null && error == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void restoreServer() throws IOException {
        // Points the property back at the running server after a test changed it.
        System.setProperty(StandInServer.PROPERTY, StandInServer.ensureStarted().address());
    }

    @Test
    public void aTokenAndThenItsPictureArrive() throws Exception {
        StandInServer server = StandInServer.ensureStarted();
        newSource().requestToken();
        waitForAnswer();

        assertNull(error);
        // The server must know a captcha for the token it handed out.
        assertNotNull(server.captchaOf(token));
        assertNotNull(image);
        assertTrue(onMainThread);
    }

    @Test
    public void aRefreshBeforeAnyTokenBringsATokenAndItsPicture() throws Exception {
        // Asking for a picture with no token still brings a token and its picture.
        newSource().requestImage();
        waitForAnswer();
        assertNotNull(image);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureTheServerNoLongerHasIsReported() throws Exception {
        CaptchaDataSource source = newSource();
        source.requestToken();
        waitForAnswer();
        new RetrievePasswordRepository().requestVerificationCode("x@mail.example", token, "0"); // spends the token
        // Cleared so the wait below lasts until a new answer rather than ending at once.
        token = null;
        source.requestImage();
        waitForAnswer();
        assertNotNull(error);
    }

    @Test
    public void anUnreachableServerIsReportedOnTheMainThread() throws Exception {
        // The socket is closed before use, so nothing listens on its port and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StandInServer.PROPERTY, "http://localhost:" + closed.getLocalPort());
        }
        newSource().requestToken();
        waitForAnswer();

        assertNull(token);
        // The error message must name the refused connection and still reach the main thread.
        assertTrue(error, error.contains("ConnectException"));
        assertTrue(onMainThread);
    }
}
