/*
 * Hangs each page from its top centre and rotates it 15 degrees per page of distance; translationX
 * is reset so no earlier offset remains.
 */
package net.elrenix.core.ui.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class RotateTopPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        page.setPivotX(page.getWidth() * .5f);
        page.setPivotY(0);
        page.setTranslationX(0f);
        page.setRotation(position * -15f);
    }
}
