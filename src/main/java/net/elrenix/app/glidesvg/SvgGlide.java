package net.elrenix.app.glidesvg;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.module.GlideModule;

import net.elrenix.utils.SvgUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Teaches Glide to draw SVG files: named in the manifest as a GlideModule, it puts a decoder in
 * front of Glide's own that turns an SVG stream into a bitmap of the target's size. Every Glide
 * load in the app can then show SVG files.
 */
public class SvgGlide implements GlideModule {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(InputStream.class, Bitmap.class, new SvgDecoder(glide.getBitmapPool()));
    }

    static class SvgDecoder implements ResourceDecoder<InputStream, Bitmap> {
        private final BitmapPool pool;

        SvgDecoder(BitmapPool pool) {
            this.pool = pool;
        }

        /** An SVG names its svg element within its first kilobyte. */
        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) throws IOException {
            byte[] head = new byte[1024];
            int length = 0, n;
            while (length < head.length && (n = source.read(head, length, head.length - length)) > 0) length += n;
            return new String(head, 0, length, "UTF-8").contains("<svg");
        }

        @Override
        public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height, @NonNull Options options)
                throws IOException {
            return BitmapResource.obtain(SvgUtils.renderBitmap(source, width, height), pool);
        }
    }
}
