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
     * holding that list sees it cleared. commitAllowingStateLoss lets this run even after the host
     * has saved its state.
     */
    public void clearFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for(Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        fragments.clear();
        transaction.commitAllowingStateLoss();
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
