package net.elrenix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Renders the SVG file into a width x height bitmap and writes it to dst as PNG. Returns false
     * when the SVG cannot be read or parsed or dst cannot be written.
     */
    public static boolean convertSvg(File src, File dst, int width, int height) {
        try (InputStream in = new FileInputStream(src)) {
            SVG svg = SVG.getFromInputStream(in);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), RenderOptions.create().viewPort(0, 0, width, height));
            BitmapUtils.saveBitmap(bitmap, dst);
            bitmap.recycle();
            return true;
        } catch (IOException | SVGParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
