/*
 * Shows a full-screen dialog that loads an image from a URL into a zoomable view, with info, save
 * and share buttons. loadImage uses Glide to load the image, keeps the bitmap and displays it. The
 * info and share buttons show the progress bar and start a ThreadSupport task. That task writes
 * the bitmap to a cache file and hands UI work back through support.call. The cacheFile and bitmap
 * fields are shared by both paths, and neither path can produce a file until Glide has delivered a
 * bitmap.
 */
package net.elrenix.core.ui.imageinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.androlua.LuaUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

import net.elrenix.core.R;
import net.elrenix.core.util.BitmapSaver;
import net.elrenix.core.util.CacheFileUtil;
import net.elrenix.core.util.IntentUtil;
import net.elrenix.core.util.ThreadSupport;
import net.elrenix.core.util.UiUtil;

class ImageInfoDialog extends AlertDialog.Builder {
    private Activity activity;
    private ContentLoadingProgressBar progressBar;
    private ImageViewTouch imageView;
    private Fragment fragment;
    private String imageUrl;
    private Bitmap bitmap;
    /**
     * Created on the first info or share request and reused after that; it stays null while no
     * bitmap exists, so a later request tries again.
     */
    private File cacheFile;

    public ImageInfoDialog(@NonNull final Fragment fragment, int theme) {
        super(fragment.requireActivity(), theme);
        activity = fragment.requireActivity();
        this.fragment = fragment;
        initViews();
    }

    /**
     * Runs inside the background task and returns the one cached file, or null when there is no
     * bitmap to write.
     */
    private File getCacheFile() {
        if (cacheFile == null) {
            cacheFile = saveBitmapToCache();
        }
        return cacheFile;
    }

    private void initViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout must contain the ids image, info, save, share and progressbar, because the
        // calls below use each lookup without a null check.
        View view = inflater.inflate(R.layout.dialog_image_info, null, false);

        setView(view);

        imageView = view.findViewById(R.id.image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        view.findViewById(R.id.info).setOnClickListener(this::onInfoClick);
        view.findViewById(R.id.save).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.share).setOnClickListener(this::onShareClick);
        progressBar = view.findViewById(R.id.progressbar);
    }

    /**
     * Called on the UI thread through support.call, and hides the progress bar that onShareClick
     * showed.
     */
    private void openFile(File file) {
        Intent intent = IntentUtil.createShareIntent(activity, file);
        fragment.startActivity(intent);
        progressBar.hide();
    }

    /**
     * Only reached when the bitmap is non-null; a 1920 by 1080 bitmap gives the size text
     * "1920x1080". The image_info string takes its arguments in this order: URL, formatted file
     * size, dimensions, MD5.
     */
    private void showInfo(String formatFileSize, String fileMD5) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        String size = String.format("%dx%d", width, height);
        String info = activity.getString(R.string.image_info, imageUrl, formatFileSize, size, fileMD5);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.title_image_info)
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        progressBar.hide();
    }

    /**
     * Runs as the ThreadSupport task. Cache writing and hashing happen here; only what is passed
     * through support.call touches the UI: showInfo, or hiding the progress bar while no bitmap has
     * loaded.
     */
    private void loadInfo(ThreadSupport support, Object[] params) {
        File file = getCacheFile();
        if (file == null) {
            support.call(progressBar::hide);
            return;
        }
        // The length comes from the PNG or JPEG written to the cache, not from the original
        // download.
        String formatFileSize = Formatter.formatFileSize(activity, file.length());
        String fileMD5 = LuaUtil.getFileMD5(file);
        support.call(() -> showInfo(formatFileSize, fileMD5));
    }

    private void shareImage(ThreadSupport support, Object[] params) {
        File file = getCacheFile();
        // Either result runs on the UI thread, so the progress bar is hidden whether or not a file
        // exists.
        support.call(file == null ? progressBar::hide : () -> openFile(file));
    }

    private File saveBitmapToCache() {
        // Null while Glide has not yet delivered a bitmap.
        if (bitmap == null) return null;
        File file = CacheFileUtil.createCacheFile(activity);
        BitmapSaver.save(bitmap, file);
        return file;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ContentLoadingProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * The progress bar shown here is hidden by showInfo, or by loadInfo while no bitmap has loaded.
     */
    public void onInfoClick(View view) {
        ThreadSupport support = new ThreadSupport();
        progressBar.show();
        support.setRunnable(this::loadInfo);
        support.start();
    }

    public void onSaveClick(View view) {
        String fileName = URLUtil.guessFileName(imageUrl, null, null);
        // The fallback name is the current time in milliseconds followed by ".jpg".
        if (fileName == null) fileName = System.currentTimeMillis() + ".jpg";
        Intent intent = IntentUtil.createIntent("image/*", fileName);
        // request code 5: result is handled by the hosting fragment
        fragment.startActivityForResult(intent, 5);
    }

    public void onShareClick(View view) {
        ThreadSupport support = new ThreadSupport();
        progressBar.show();
        support.setRunnable(this::shareImage);
        support.start();
    }

    /**
     * Returns this so show() can be chained, and a null url changes nothing. Loading is
     * asynchronous, so info or share pressed before the image arrives only hides the progress bar.
     */
    public AlertDialog.Builder loadImage(String url) {
        if (url == null) return this;
        imageUrl = url;
        Glide.with(activity)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // Glide also calls this with null when a load starts or the target is
                        // cleared, which resets bitmap to null.
                        bitmap = resource;
                        imageView.setImageBitmap(resource);
                    }
                });
        return this;
    }


    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        // The window size is set after super.show(), and MATCH_PARENT in both directions makes the
        // viewer fill the screen.
        Window window = dialog.getWindow();
        UiUtil.setTranslucentStatus(window);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        return dialog;
    }
}
