/*
 * Supplies ViewPager2 pages from a list of Fragment instances held by reference, so the page count
 * and each page follow whatever that list contains.
 */
package net.elrenix.ui.adapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class FragmentListAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments;

    public FragmentListAdapter(AppCompatActivity activity, List<Fragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int index) {
        // Returns the stored instance for the index rather than building a new Fragment.
        return fragments.get(index);
    }

}
