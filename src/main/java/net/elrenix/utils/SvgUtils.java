package net.elrenix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Draws SVG files into bitmaps (androidsvg). */
public class SvgUtils {

    public static Bitmap renderBitmap(File svg, int width, int height) throws IOException {
        try (InputStream in = new FileInputStream(svg)) {
            return renderBitmap(in, width, height);
        }
    }

    /**
     * The picture is fitted into width x height, keeping its aspect ratio. A size of 0 or less
     * takes the document's own size (its width/height, else its viewBox).
     */
    public static Bitmap renderBitmap(InputStream in, int width, int height) throws IOException {
        try {
            SVG svg = SVG.getFromInputStream(in);
            RectF box = svg.getDocumentViewBox();
            if (box == null) {
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
                box = svg.getDocumentViewBox();
            }
            if (width <= 0 || height <= 0) {
                width = (int) Math.ceil(svg.getDocumentWidth() > 0 ? svg.getDocumentWidth() : box.width());
                height = (int) Math.ceil(svg.getDocumentHeight() > 0 ? svg.getDocumentHeight() : box.height());
            }
            // The document's own width/height would keep the picture at that size in the viewport.
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), RenderOptions.create().viewPort(0, 0, width, height));
            return bitmap;
        } catch (SVGParseException e) {
            throw new IOException(e);
        }
    }
}
