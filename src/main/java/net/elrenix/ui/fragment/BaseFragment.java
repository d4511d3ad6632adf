/*
 * Base fragment of MainActivity's pages: the FAB click reaches the current page through
 * onFabClick, which hands on to onActionButtonClick. getMainActivity assumes the host is a
 * MainActivity.
 */
package net.elrenix.ui.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.elrenix.MainActivity;

public abstract class BaseFragment extends Fragment {

    public void initView(View root) {
    }

    public void onActionButtonClick(View view) {
    }

    public void onFabClick(View view) {
        onActionButtonClick(view);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
