package net.elrenix.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.File;

import net.elrenix.devutil.library.IconsLibraryActivity;

/**
 * The icon-library pick: withActivity/withFragment build the request, createResultIntent is what
 * the library hands back, and getResultFile reads the chosen file out of it again.
 */
public final class FileResultUtils {
    private static final String EXTRA_FILE = "result_file";

    private final Activity activity;
    private final Fragment fragment;
    private int maxCount;
    private int requestCode;

    private FileResultUtils(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static FileResultUtils withActivity(Activity activity) {
        return new FileResultUtils(activity, null);
    }

    /** The result goes to the fragment's onActivityResult. */
    public static FileResultUtils withFragment(Fragment fragment) {
        return new FileResultUtils(null, fragment);
    }

    /** Kept with the request; the icon library hands back one icon, whatever the count. */
    public FileResultUtils setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** The request code under which the chosen file comes back. */
    public FileResultUtils setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Opens the icon library in choice mode; the chosen icon's file comes back under the request code. */
    public void start() {
        Intent intent = IconsLibraryActivity.intentFactory.createIntent(
                fragment != null ? fragment.requireContext() : activity, true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static Intent createResultIntent(File file) {
        return new Intent().putExtra(EXTRA_FILE, file.getAbsolutePath());
    }

    public static File getResultFile(Intent data) {
        return new File(data.getStringExtra(EXTRA_FILE));
    }

    public static boolean isSvg(File file) {
        return file.getName().toLowerCase().endsWith(".svg");
    }
}
