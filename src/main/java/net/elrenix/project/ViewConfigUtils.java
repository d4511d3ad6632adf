package net.elrenix.project;

/**
 * Rules of the page indicator styles (indexes into R.array.indicator_styles): 0 text, 1 text with
 * a line, 2 icon and text, 3 icon only.
 */
public class ViewConfigUtils {

    /** Styles 2 and 3 draw an icon, so each page needs one. */
    public static boolean isIconStyle(int indStyle) {
        return indStyle >= 2;
    }

    /** Only the icon-only style may leave a page's title empty. */
    public static boolean allowsEmptyTitle(int indStyle) {
        return indStyle == 3;
    }
}
