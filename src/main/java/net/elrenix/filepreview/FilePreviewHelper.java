/*
 * Static helpers for file list screens. They toggle an adapter's check mode and swap the delete
 * icon, add a tinted divider, and filter file names by suffix. showPreview loads a file into an
 * ImageView with Glide, using SvgGlide for SVG files. The two copy helpers put files into a
 * project and rasterize SVG sources to a 24 dp square on the way.
 */
package net.elrenix.filepreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.androlua.LuaUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FilenameFilter;

import net.elrenix.R;
import net.elrenix.app.glidesvg.SvgGlide;
import net.elrenix.util.FileResultUtils;
import net.elrenix.project.ProjectInfo;
import net.elrenix.ui.adapter.DividerDecoration;
import net.elrenix.ui.adapter.MenuAdapter;
import net.elrenix.util.DensityUtil;
import net.elrenix.util.ImageUtil;
import net.elrenix.util.ToastUtil;

public class FilePreviewHelper {

    /**
     * Each call flips check mode. The icon becomes delete_24dp when check mode turns on and
     * delete_sweep when it turns off.
     */
    public static void updateDeleteButton(MenuAdapter adapter, ImageView menuBtn) {
        if (adapter.isCheckMode()) {
            menuBtn.setImageResource(R.drawable.ic_baseline_delete_sweep_24);
            adapter.exitCheckMode(); } else {
            menuBtn.setImageResource(R.drawable.ic_delete_24dp);
            adapter.enterCheckMode();
        }
    }

    public static void addDivider(RecyclerView recyclerView) {
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_base_divder);
        // The tint is applied only when the drawable resolves; a missing drawable is still handed
        // to DividerDecoration as null.
        if (drawable != null) {
            drawable.setTint(ContextCompat.getColor(recyclerView.getContext(), R.color.divider_color));
        }
        recyclerView.addItemDecoration(new DividerDecoration(drawable));
    }

    public static FilenameFilter getFileFilter() {
        // Matches by name suffix, app.json (the project config) aside; case-sensitive, so a directory whose name ends in the
        // suffix also passes.
        return (dir, filename) -> filename.endsWith(EditorConfig.FILE_SUFFIX) && !filename.equals("app.json");
    }

    public static void showPreview(ImageView imageView, TextView fileName, File file) {
        // A missing file leaves both views as they were, including anything a recycled row showed
        // before.
        if (!file.exists()) return;
        if (FileResultUtils.isSvg(file)) {
            SvgGlide.with(imageView.getContext())
                    .load(file)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Shows a toast with the exception text; returning false lets Glide
                            // carry on with its normal failure handling on the target.
                            if (e!=null)ToastUtil.show(imageView.getContext(), "glide load failed:" +e.toString());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // False lets Glide set the bitmap on the ImageView as usual.
                            return false;
                        }
                    })
                    .into(imageView);
        }

        // Reached only for existing files, after the load request for either branch has been made.
        fileName.setText(file.getName());
    }

    /**
     * Writes into the project's private_app folder under the given name and replaces any existing
     * file. SVG sources are rasterized to a square 24 dp side in pixels, and other files are
     * copied byte for byte.
     */
    public static void copyToPrivateApp(Context context, File source, ProjectInfo info, String name) {
        if (source == null) return;
        File privateAppFolder = info.getFile("private_app");
        File newFile = new File(privateAppFolder.getAbsolutePath() + File.separatorChar + name);
        // The old file is removed first so the convert or copy starts from nothing; the result of
        // delete is not checked.
        if (newFile.exists()) newFile.delete();
        if (FileResultUtils.isSvg(source)) {
            int size = DensityUtil.dp2px(context, 24.0F);
            ImageUtil.convertSvg(source, newFile, size, size);
        } else {
            LuaUtil.copyFile(source, newFile);
        }
    }

    /**
     * Unlike copyToPrivateApp, the target keeps the source's own name and sits where info.getFile
     * puts it. An existing file there is kept, and the import is skipped.
     */
    public static void importFile(Context context, File file, ProjectInfo info) {
        if (file == null) return;
        File newFile = info.getFile(file.getName());
        if (newFile.exists()) return;
        if (FileResultUtils.isSvg(file)) {
            int size = DensityUtil.dp2px(context, 24.0F);
            ImageUtil.convertSvg(file, newFile, size, size);
        } else {
            LuaUtil.copyFile(file, newFile);
        }
    }
}
