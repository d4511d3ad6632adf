/*
 * Leaves pages at or left of the current one in place. The page coming in from the right fades in
 * and grows from 75% scale, and a counter-translation holds it in place so it seems to rise from
 * behind. Pages more than one page away are hidden.
 */
package net.elrenix.core.ui.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View page, float position) {
        int width = page.getWidth();

        if(position < -1) { // 在左边X范围外
            page.setAlpha(0);

        } else if(position <= 0) { // 在[-1,0]区间
            // 页面保持不变
            page.setAlpha(1f);
            page.setTranslationX(0);
            page.setScaleX(1f);
            page.setScaleY(1f);

        } else if(position <= 1) { // 在[0,1]区间
            // 基于ViewPager的position渐变透明度
            page.setAlpha(1f - position);
            // 抵消默认的滑动效果
            page.setTranslationX(width * -position);
            // 基于ViewPager的position缩放页面
            float scale = 0.75f + (1 - Math.abs(position)) * 0.25f;
            page.setScaleX(scale);
            page.setScaleY(scale);

        } else { // 在右边X范围外
            page.setAlpha(0);
        }
    }
}
