package net.elrenix.core.ui.imageinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import java.io.OutputStream;

import net.elrenix.core.R;
import net.elrenix.core.util.UiUtil;

/**
 * Shows an image URL in ImageInfoDialog. It is a fragment without a view, added to the activity
 * while the dialog is open, so that the dialog's save request (code 5) comes back here.
 */
public class ImageActionDialog extends Fragment {
    private AppCompatActivity activity;
    private String imageUrl;
    private ImageInfoDialog dialog;

    public ImageActionDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public void showDialog() {
        activity.getSupportFragmentManager().beginTransaction().add(this, "image_action").commitNow();
        dialog = new ImageInfoDialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog);
        dialog.loadImage(imageUrl)
                .setOnDismissListener(d -> activity.getSupportFragmentManager().beginTransaction().remove(this).commit())
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            saveBitmap(dialog.getBitmap(), data.getData(), activity, dialog.getProgressBar());
        }
    }

    /** Writes the bitmap as a PNG to the document the user chose and tells how it went. */
    public static void saveBitmap(Bitmap bitmap, Uri target, Activity activity, @Nullable ContentLoadingProgressBar progressBar) {
        boolean saved;
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            saved = false;
        }
        UiUtil.notify(activity, saved ? R.string.save_success : R.string.save_failed);
        if (progressBar != null) progressBar.hide();
    }
}
