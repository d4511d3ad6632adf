package net.elrenix.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a worker thread; the task hands UI work back to the main thread through call.
 */
public class ThreadSupport {
    public interface Task {
        void run(ThreadSupport support, Object[] params);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Task task;

    public void setRunnable(Task task) {
        this.task = task;
    }

    public void start(Object... params) {
        new Thread(() -> task.run(this, params)).start();
    }

    public void call(Runnable runnable) {
        handler.post(runnable);
    }
}
