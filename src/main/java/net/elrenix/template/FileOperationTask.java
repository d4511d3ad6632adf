/*
 * execute deletes each path with LuaUtil.rmDir on a new thread and collects the paths it reports
 * as failed. A failure does not stop the remaining deletions. The outcome reaches the callback
 * through the activity's UI thread, and onSuccess comes only when no path failed.
 */
package net.elrenix.template;

import android.app.Activity;

import com.androlua.LuaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes files and folders off the main thread, then reports on the main thread.
 */
public class FileOperationTask {
    public interface ResultCallback {
        void onFailure(List<File> failed);

        void onSuccess();
    }

    private final Activity activity;
    private ResultCallback callback;

    public FileOperationTask(Activity activity) {
        this.activity = activity;
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void execute(List<File> paths) {
        new Thread(() -> {
            List<File> failed = new ArrayList<>();
            for (File f : paths) {
                if (!LuaUtil.rmDir(f)) failed.add(f);
            }
            activity.runOnUiThread(() -> {
                if (failed.isEmpty()) callback.onSuccess();
                else callback.onFailure(failed);
            });
        }).start();
    }
}
