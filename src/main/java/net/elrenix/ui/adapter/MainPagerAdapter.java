/*
 * Feeds a ViewPager from a replaceable list of Fragments through FragmentPagerAdapter. It keeps
 * the FragmentManager so it can remove old fragments itself. setFragments first removes every
 * current fragment in one transaction, then swaps in the new list and tells the pager the data
 * changed.
 */
package net.elrenix.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private FragmentManager fragmentManager;


    public MainPagerAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    /**
     * Removes all fragments from the manager and empties the list passed in, so any caller still
     * holding that list sees it cleared. commitNowAllowingStateLoss lets this run even after the
     * host has saved its state, and removes them at once, so that the pager does not take them
     * back by their tags for the new list's pages.
     */
    public void clearFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for(Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        fragments.clear();
        transaction.commitNowAllowingStateLoss();
        notifyDataSetChanged();
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public void setFragments(List<Fragment> fragments) {
        // The clear must come first, so the old fragments are removed from the manager while their
        // list is still referenced.
        clearFragments();
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    /** Every page counts as changed, so after setFragments the pager asks for the new fragments. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
