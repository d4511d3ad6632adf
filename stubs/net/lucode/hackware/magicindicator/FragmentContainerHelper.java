/*
 * Stand-in for MagicIndicator's FragmentContainerHelper (net.lucode.hackware.magicindicator), which
 * no registry serves: moves the indicators to a page when no pager drives them (fragment switching).
 */
package net.lucode.hackware.magicindicator;

public class FragmentContainerHelper {
    private final MagicIndicator[] indicators;

    public FragmentContainerHelper(MagicIndicator... indicators) {
        this.indicators = indicators;
    }

    public void handlePageSelected(int selectedIndex) {
        handlePageSelected(selectedIndex, true);
    }

    /** smooth: the indicators here move at once either way. */
    public void handlePageSelected(int selectedIndex, boolean smooth) {
        for (MagicIndicator indicator : indicators) {
            indicator.onPageScrollStateChanged(0);
            indicator.onPageSelected(selectedIndex);
            indicator.onPageScrolled(selectedIndex, 0f, 0);
        }
    }
}
