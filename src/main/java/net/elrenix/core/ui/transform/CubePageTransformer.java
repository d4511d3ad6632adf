/*
 * Turns each page about its vertical axis by 30 degrees per page of distance, pivoting at the top
 * centre, and shifts it sideways to give a cube-like turn. The static Matrix, Camera and points
 * buffer are shared by every instance and reused on each call, so transform calls must not
 * overlap.
 */
package net.elrenix.core.ui.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class CubePageTransformer implements ViewPager.PageTransformer {

    private static final Matrix matrix = new Matrix();
    private static final Camera camera = new Camera();
    private static final float[] points = new float[2];

    // Horizontal shift that keeps the rotated page's edge attached to its neighbour
    private float computeOffset(float degrees, int width, int height) {
        matrix.reset();
        camera.save();
        camera.rotateY(Math.abs(degrees));
        camera.getMatrix(matrix);
        camera.restore();
        // Translating to the centre and back makes the camera rotate about the page centre.
        // Mapping the bottom-right corner then measures how far its x coordinate moved, and that
        // distance is signed by the direction of rotation.
        matrix.preTranslate(-width * .5f, -height * .5f);
        matrix.postTranslate(width * .5f, height * .5f);
        points[0] = width;
        points[1] = height;
        matrix.mapPoints(points);
        return (width - points[0]) * (degrees > 0.0f ? 1.0f : -1.0f);
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int width = page.getWidth();
        int height = page.getHeight();
        // For example, position -0.5 gives 15 degrees, position 0.5 gives -15 degrees, and the
        // current page at 0 is not rotated.
        float rotation = (position < 0 ? 30f : -30f) * Math.abs(position);
        page.setTranslationX(computeOffset(rotation, width, height));
        page.setPivotX(width * .5f);
        page.setPivotY(0);
        page.setRotationY(rotation);
    }
}
