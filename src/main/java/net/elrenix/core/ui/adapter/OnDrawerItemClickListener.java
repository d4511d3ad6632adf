/*
 * Receives a drawer click as the group list, the group's position and the item's index within that
 * group.
 */
package net.elrenix.core.ui.adapter;

import java.util.List;

import net.elrenix.core.config.ViewConfig;

public interface OnDrawerItemClickListener {
    void onDrawerItemClick(List<List<ViewConfig.DrawerBean.ListBean>> list, int groupPosition, int indexInGroup);
}
