package net.elrenix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IconDownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreServer() throws IOException {
        StandInServer.ensureStarted();
    }

    private static Object download(File dir) throws InterruptedException {
        final Object[] result = new Object[1];
        IconDownloadTask task = new IconDownloadTask();
        task.setCallback(new IconDownloadTask.DownloadCallback() {
            @Override
            public void onError(IOException e) {
                result[0] = e;
            }

            @Override
            public void onSuccess(File file) {
                result[0] = file;
            }
        });
        task.execute("material-icons.zip", dir.getAbsolutePath());
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void aMissingArchiveIsReportedAsAnError() throws Exception {
        StandInServer empty = new StandInServer(folder.newFolder("empty"), 0);
        System.setProperty(StandInServer.PROPERTY, empty.address());
        try {
            File dir = folder.newFolder("icons");
            Object result = download(dir);
            assertTrue(result instanceof IOException);
            assertTrue(((IOException) result).getMessage().startsWith("HTTP 404"));
            assertEquals(0, dir.listFiles().length);
        } finally {
            empty.stop();
        }
    }
}
