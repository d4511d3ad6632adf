/*
 * Draws a horizontal divider under visible children across the RecyclerView's width inside its
 * left and right padding; onDrawOver paints it on top of the children.
 */
package net.elrenix.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// Draws the divider below every child except the last one.
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /** Divider thickness in px; -1 takes the drawable's intrinsic height. */
    private int size = -1;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    /** Only vertical lists are drawn; a ColorDrawable has no height of its own, so size sets it. */
    public DividerDecoration(Context context, int orientation, Drawable divider, int size) {
        this(divider);
        this.size = size;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Each divider starts at the child's bottom edge plus its bottom margin and is as tall as
        // the drawable's intrinsic height. For example, a child ending at 120 px with an 8 px
        // margin and a 2 px drawable gets a divider from 128 to 130.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only attached children are walked, so the skipped child is the last visible one, not the
        // last adapter item.
        for (int i = 0; i <= childCount - 2; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + (size == -1 ? divider.getIntrinsicHeight() : size);

            divider.setBounds(left,top,right,bottom);
            divider.draw(c);
        }
    }
}
