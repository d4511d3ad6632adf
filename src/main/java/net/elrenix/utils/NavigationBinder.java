/*
 * Keeps a BottomNavigationView and a ViewPager in step, with bar items mapped to pages by their
 * order in itemIds.
 */
package net.elrenix.utils;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class NavigationBinder {
    /** Item i of the bar selects page i, and showing page i checks item i. */
    public static void bind(ViewPager pager, BottomNavigationView nav, int... itemIds) {
        nav.setOnNavigationItemSelectedListener(item -> {
            for (int i = 0; i < itemIds.length; i++) {
                if (itemIds[i] == item.getItemId()) pager.setCurrentItem(i);
            }
            return true;
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // itemIds needs an id for every page; a page index past its end throws here.
                nav.getMenu().findItem(itemIds[position]).setChecked(true);
            }
        });
    }
}
