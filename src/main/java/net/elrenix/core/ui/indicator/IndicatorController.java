/*
 * Renders a list of titles as a scrolling row of TextView tabs and acts as the navigator a
 * MagicIndicator hosts. attachTo hands this view to the indicator, whose attach callback builds
 * the tabs. Page events then reach the indicator through bindViewPager's callback or
 * getPageChangeListener's listener, and the indicator passes them on to onPageSelected here.
 * buildTabs recreates every tab from titles and icons, while refresh only restyles existing tabs
 * from selected and the colours, so colour setters called before attaching take effect once the
 * tabs are built.
 */
package net.elrenix.core.ui.indicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A row of title tabs shown in a MagicIndicator. Tapping a tab turns the pager to its page, or asks
 * the OnClickListener when one is set. The selected tab gets a block in the first indicator colour,
 * with round corners in style 3.
 */
public class IndicatorController extends HorizontalScrollView implements IPagerNavigator {

    public interface OnClickListener {
        void onClick(View view, int index);

        boolean onLongClick(View view, int index);
    }

    /**
     * Set by attachTo. The listener from getPageChangeListener reads it, so the controller must be
     * attached before that listener gets events.
     */
    public MagicIndicator magicIndicator;
    private final List<String> titles;
    /**
     * Only 3 changes anything: it rounds the corners of the selected tab's block.
     */
    private final int style;
    private final LinearLayout tabs;
    private ViewPager2 pager2;
    private ViewPager pager;
    private int selectedTitleColor = 0xff000000;
    private int normalTitleColor = 0xff888888;
    /**
     * Must hold at least one colour, because refresh reads only index 0 for the selected tab's
     * block.
     */
    private List<Integer> indicatorColors = Collections.singletonList(0x22000000);
    private OnClickListener onClickListener;
    /**
     * When set, it needs an entry for each title index that buildTabs reaches; a null entry leaves
     * that tab without an icon.
     */
    private Drawable[] icons;
    /**
     * Index of the highlighted tab. It starts at 0 and changes only in onPageSelected.
     */
    private int selected;

    public IndicatorController(Context context, ViewPager2 pager, String[] titles, int style) {
        this(context, titles, style);
        pager2 = pager;
    }

    public IndicatorController(Context context, ViewPager pager, String[] titles, int style) {
        this(context, titles, style);
        this.pager = pager;
    }

    private IndicatorController(Context context, String[] titles, int style) {
        super(context);
        // Copied into a growable list because Arrays.asList alone is fixed-size, and addTitle
        // appends to it.
        this.titles = new ArrayList<>(Arrays.asList(titles));
        this.style = style;
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        // A WRAP_CONTENT width lets the row grow wider than this view so that it scrolls; a
        // MATCH_PARENT height fills the indicator.
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Forwards the pager's page events to the indicator; ViewPager2 has no helper of its own. */
    public static void bindViewPager(ViewPager2 viewPager, final MagicIndicator indicator) {
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }
        });
    }

    public void attachTo(MagicIndicator indicator) {
        magicIndicator = indicator;
        // MagicIndicator adds this view to itself and calls onAttachToMagicIndicator, which builds
        // the tabs.
        indicator.setNavigator(this);
    }

    public void setSelectedTitleColor(int color) {
        selectedTitleColor = color;
        refresh();
    }

    public void setNormalTitleColor(int color) {
        normalTitleColor = color;
        refresh();
    }

    public void setIndicatorColors(List<Integer> colors) {
        indicatorColors = colors;
        refresh();
    }

    /** An icon over each title (the icon styles of a page's tabs). */
    public void setIcons(Drawable[] icons) {
        this.icons = icons;
        buildTabs();
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void addTitle(String title) {
        titles.add(title);
        buildTabs();
    }

    /** For a ViewPager's listeners, or to move the tabs by hand. */
    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        };
    }

    private void buildTabs() {
        tabs.removeAllViews();
        // 12dp in pixels. For example, at density 2.0 this gives 24px of side padding, and icons
        // become 48px squares.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            if (icons != null && icons[i] != null) { // one size for every icon, leaving its title room in the bar
                icons[i].setBounds(0, 0, padding * 2, padding * 2);
                tab.setCompoundDrawables(null, icons[i], null, null);
            }
            // The listener takes precedence over the pagers. With neither a listener nor a pager,
            // a tap does nothing.
            tab.setOnClickListener(v -> {
                if (onClickListener != null) onClickListener.onClick(v, index);
                else if (pager2 != null) pager2.setCurrentItem(index);
                else if (pager != null) pager.setCurrentItem(index);
            });
            // Returning false when no listener is set leaves the long press unconsumed.
            tab.setOnLongClickListener(v -> onClickListener != null && onClickListener.onLongClick(v, index));
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(i == selected ? selectedTitleColor : normalTitleColor);
            // Unselected tabs get a null background, which clears a block left over from an
            // earlier selection.
            GradientDrawable mark = null;
            if (i == selected) {
                mark = new GradientDrawable();
                mark.setColor(indicatorColors.get(0));
                // The radius is 16dp in style 3, for example 32px at density 2.0; any other style
                // draws a square block.
                mark.setCornerRadius(style == 3 ? 16 * getResources().getDisplayMetrics().density : 0);
            }
            tab.setBackground(mark);
        }
    }

    /**
     * Empty, so the highlight jumps on selection and does not follow a drag.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A position with no tab only stores the index: no tab is highlighted and no scroll
        // happens.
        selected = position;
        refresh();
        View tab = tabs.getChildAt(position);
        // Centres the tab. For example, a 100px tab at left 500 in a 400px-wide view scrolls to
        // 500 - 150 = 350, which puts the tab at 150..250 on screen. HorizontalScrollView clamps
        // scroll values past either end.
        if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttachToMagicIndicator() {
        buildTabs();
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }
}
