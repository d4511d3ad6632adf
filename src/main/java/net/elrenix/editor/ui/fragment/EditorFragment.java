/*
 * Base class for fragments hosted by the editor. Subclasses supply their ViewPager and handle key
 * events. The getEditor and getEditorHost helpers return the activity only when it is an
 * EditorActivity, and null otherwise. bindIndicator does nothing here, so subclasses override it
 * only when they need it.
 */
package net.elrenix.editor.ui.fragment;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.elrenix.core.ui.indicator.IndicatorController;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.lua.host.LuaHost;

public abstract class EditorFragment extends Fragment {

  public abstract ViewPager getViewPager();

  public abstract boolean handleKeyEvent(int keyCode, KeyEvent event);

  public LuaHost getEditor() {
    if (getActivity() instanceof EditorActivity) return (LuaHost) getActivity();
    return null;
  }

  /** The hosting EditorActivity, or null in another activity. */
  public EditorActivity getEditorHost() {
    return getActivity() instanceof EditorActivity ? (EditorActivity) getActivity() : null;
  }

  /**
   * Empty default, so callers may invoke it on any subclass without effect.
   */
  public void bindIndicator(IndicatorController indicator, String[] titles) {

  }
}
