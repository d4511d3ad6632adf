package net.elrenix.common;

import android.app.Activity;
import android.content.res.TypedArray;

import java.lang.ref.WeakReference;

import net.elrenix.R;

/**
 * Knows the activity last created and gives out its theme's colours.
 */
public class ActivityCollector {
    private static final ActivityCollector instance = new ActivityCollector();
    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityCollector getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /** The accent colour of the current activity's theme. */
    public int getThemeColor() {
        Activity activity = current.get();
        if (activity == null) return 0;
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The theme of the app's alert dialogs. */
    public int getDialogTheme() {
        return R.style.ThemeOverlay_MaterialComponents_Dialog_Alert;
    }
}
