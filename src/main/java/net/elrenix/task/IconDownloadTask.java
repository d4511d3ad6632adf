/*
 * Each execute call starts its own thread. The thread fetches BASE_URL plus the archive name
 * through the shared HTTP client, streams the body straight into unzip, and posts onSuccess or
 * onError to the main looper. The callback field is read only when the posted result runs, so
 * setCallback belongs before execute. An unsuccessful HTTP status becomes an IOException, so it
 * reaches onError the same way a network failure does.
 */
package net.elrenix.task;

import android.os.Handler;
import android.os.Looper;

import net.elrenix.core.network.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an icon archive and unpacks it into a folder, off the main thread. The callback hears
 * of the result on the main thread.
 */
public class IconDownloadTask {
    static final String BASE_URL = "https://api.service.example/static/";

    public interface DownloadCallback {
        void onError(IOException e);

        /** file: the folder the archive was unpacked into. */
        void onSuccess(File file);
    }

    private DownloadCallback callback;

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /** params: the archive's name, then the folder to unpack it into. */
    public void execute(String... params) {
        final String zipName = params[0];
        final File dir = new File(params[1]);
        // The Handler is made on the calling thread but bound to the main looper, so the results
        // run on the main thread whichever thread calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(BASE_URL + zipName).build();
                // Closing the response also closes the body stream that unzip reads, whether
                // unzipping finishes or throws.
                try (Response response = HttpClientProvider.getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    unzip(response.body().byteStream(), dir);
                }
                // This is posted only after the try block has closed the response, so every entry
                // is written by the time onSuccess receives the folder.
                main.post(() -> callback.onSuccess(dir));
            } catch (IOException e) {
                main.post(() -> callback.onError(e));
            }
        }).start();
    }

    private static void unzip(InputStream in, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come before any entry for its folder, or with none at all, so
                // each file creates its own parent folders.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // One buffer serves all entries; read stops at the end of the current entry,
                    // and getNextEntry then moves to the next one.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
    }
}
