/*
 * Tilts each page about its bottom centre; the two factors multiply to 18.75, so a page at
 * position 1 is rotated 18.75 degrees clockwise.
 */
package net.elrenix.core.ui.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class RotateBottomPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        float width = page.getWidth();
        float height = page.getHeight();
        page.setPivotX(width * .5f);
        page.setPivotY(height);
        page.setRotation(position * -15f * -1.25f);
    }
}
