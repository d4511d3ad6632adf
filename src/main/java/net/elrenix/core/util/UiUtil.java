/*
 * Small UI helpers: dp to pixels rounded to the nearest pixel (for example, 16dp at density 2.75
 * gives 44px), a short toast from a string resource, and a transparent status bar.
 */
package net.elrenix.core.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class UiUtil {
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void notify(Context context, @StringRes int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Lets the window draw under a transparent status bar. */
    public static void setTranslucentStatus(Window window) {
        // The translucent flag must be off and the bar-backgrounds flag on, or setStatusBarColor
        // has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
