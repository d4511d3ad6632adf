package net.elrenix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Toasts for the whole app. Callers reach it from worker threads too (OkHttp callbacks,
 * Dispatchers.IO), so a toast asked for off the main thread is posted to the main looper.
 * show is a short toast; showError is a long one, since error texts are longer.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Context context, @StringRes int resId) {
        show(context, context.getText(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(@StringRes int resId, Context context) {
        show(context, resId);
    }

    public static void show(CharSequence text, Context context) {
        show(context, text);
    }

    public static void showError(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showError(CharSequence text, Context context) {
        showError(context, text);
    }

    public static void showError(@StringRes int resId, Context context) {
        show(context, context.getText(resId), Toast.LENGTH_LONG);
    }

    private static void show(Context context, CharSequence text, int duration) {
        if (CodeUtils.isMainThread()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
        }
    }
}
