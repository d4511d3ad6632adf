/*
 * Swings each page about the edge nearest the current page, by 90 degrees per page of distance, so
 * a page at ±1 is seen edge-on.
 */
package net.elrenix.core.ui.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class FlipPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        page.setPivotX(position < 0 ? page.getWidth() : 0);
        page.setPivotY(page.getHeight() * .5f);
        page.setRotationY(90f * position);
    }
}
