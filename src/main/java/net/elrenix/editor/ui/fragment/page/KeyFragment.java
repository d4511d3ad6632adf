/*
 * Base for page fragments that must each implement a boolean key event hook.
 */
package net.elrenix.editor.ui.fragment.page;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

public abstract class KeyFragment extends Fragment {
    public abstract boolean onKeyEvent(int keycode, KeyEvent event);
}
