package net.elrenix.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

/** Gallery image picks for a result, through Matisse. */
public final class ActivityResultUtil {
    private ActivityResultUtil() {
    }

    /** Up to maxCount images; the paths come back to the activity under requestCode. */
    public static void pickImages(Activity activity, int requestCode, int maxCount) {
        Matisse.from(activity).choose(MimeType.ofImage()).maxSelectable(maxCount).forResult(requestCode);
    }

    /** As pickImages(Activity, ...), the result going to the fragment. */
    public static void pickImages(Fragment fragment, int requestCode, int maxCount) {
        Matisse.from(fragment).choose(MimeType.ofImage()).maxSelectable(maxCount).forResult(requestCode);
    }

    /** The absolute paths of the picked images. */
    public static List<String> getPickedPaths(Intent data) {
        return Matisse.obtainPathResult(data);
    }

    /** Crops source at aspectX:aspectY into destination; the result comes back under UCrop.REQUEST_CROP (69). */
    public static void cropImage(Fragment fragment, File source, File destination, int aspectX, int aspectY) {
        UCrop.of(Uri.fromFile(source), Uri.fromFile(destination))
                .withAspectRatio(aspectX, aspectY)
                .start(fragment.requireContext(), fragment);
    }
}
