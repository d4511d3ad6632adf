/*
 * Maps the ids 1 to 8 to a new transformer instance on every call. Any other id, including 0,
 * returns null, so callers must handle a null result.
 */
package net.elrenix.core.ui.transform;

import androidx.viewpager.widget.ViewPager;

public class PageTransformers {
    public static ViewPager.PageTransformer create(int id) {
        switch (id) {
            case 1:
                return new DepthPageTransformer();
            case 2:
                return new ZoomPageTransformer();
            case 3:
                return new RotateTopPageTransformer();
            case 4:
                return new RotateBottomPageTransformer();
            case 5:
                return new FlipPageTransformer();
            case 6:
                return new CubePageTransformer();
            case 7:
                return new ZoomOutLeftPageTransformer();
            case 8:
                return new ZoomOutRightPageTransformer();
        }
        return null;
    }

    /**
     * Equals the highest id in create, so every id from 1 to getCount() is valid, and the two
     * methods must change together.
     */
    public static int getCount() {
        return 8;
    }
}
