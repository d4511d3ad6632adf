/*
 * Base fragment whose subclasses set up views in onInitView; getMainActivity assumes the host is a
 * MainActivity.
 */
package net.elrenix.ui.base;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.elrenix.MainActivity;

public abstract class BaseFragment extends Fragment {

    public abstract void onInitView(View root);

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
