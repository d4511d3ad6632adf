/*
 * Pages to the left keep full size and slide out twice as fast as the scroll. The page to the
 * right grows from nothing and moves a quarter slower; at position 0.5 it has scale 0.5 and a
 * shift of -0.125 width.
 */
package net.elrenix.core.ui.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class ZoomOutLeftPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        int width = page.getWidth();
        int height = page.getHeight();
        float scale = Math.min(position < 0 ? 1f : Math.abs(1f - position), 1f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(width * .5f);
        page.setPivotY(height * .5f);
        page.setTranslationX(position < 0 ? width * position : -width * position * 0.25f);
    }
}
