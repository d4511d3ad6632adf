/*
 * Runs ArticleLoader against JSON files served from a temporary folder and records which listener
 * callback fired. Every failure kind checked here ends in onError: a non-zero status, data without
 * content, text that is not JSON, and an id with no file. The @After hook stops this test's own
 * server and calls ensureStarted again.
 */
package net.elrenix.ui.fragment.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        StandInServer.ensureStarted();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        StandInServer.ensureStarted();
    }

    /** What the listener heard: "content:..." or "error:...". */
    static String load(int id) throws InterruptedException {
        // A one-element array lets the anonymous listener write the result. Null means no callback
        // has come yet.
        final String[] heard = new String[1];
        ArticleLoader loader = new ArticleLoader(RuntimeEnvironment.getApplication());
        loader.setArticleId(id);
        loader.setListener(new ArticleLoader.Listener() {
            @Override
            public void onContentLoaded(String text) {
                heard[0] = "content:" + text;
            }

            @Override
            public void onError(String error) {
                heard[0] = "error:" + error;
            }
        });
        loader.load();
        // Waits at most 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // round so that posted callbacks run. Returns null if neither callback fired.
        for (int i = 0; i < 500 && heard[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard[0];
    }

    private void serve(String id, String json) throws Exception {
        // The file path follows the request path, so id 1 is served from
        // api/article/list/id=1.json.
        File file = new File(folder.getRoot(), "api/article/list/id=" + id + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // One server is created per test and reused for every id, then stopped in stopServer. The
        // property points the loader at it.
        if (server == null) server = new StandInServer(folder.getRoot(), 0);
        System.setProperty(StandInServer.PROPERTY, server.address());
    }

    @Test
    public void aBadStatusMissingContentOrBadAnswerIsAnError() throws Exception {
        serve("1", "{\"status\":1,\"msg\":\"gone\"}");
        serve("2", "{\"status\":0,\"data\":{}}");
        serve("3", "not json");
        // A status of 1 and a data object without content both give the generic message, not the
        // server's msg.
        assertEquals("error:Failed to load", load(1));
        assertEquals("error:Failed to load", load(2));
        assertTrue(load(3).startsWith("error:com.google.gson.JsonSyntaxException"));
        // No file was written for id 4, so the request answers with HTTP 404.
        assertTrue(load(4).startsWith("error:HTTP 404"));
    }
}
