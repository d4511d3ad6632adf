package net.elrenix.core.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * <p>
 * The main purpose is to animate the view back and forth
 * and when the {@link androidx.coordinatorlayout.widget.CoordinatorLayout}
 * uses it, it is registered with it with {@link androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams} .
 * The Coordinator looks for this and "binds" them to components that decide on the scroll positions.
 */
public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * 偏移量，用于调整底部导航栏的位置
     */
    private int translationOffset = 0;

    public BottomNavigationViewBehavior() {
        super();
    }

    public BottomNavigationViewBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Extra pixels used only while the app bar is offset. Takes effect on the next dependency
     * change.
     */
    public void setTranslationOffset(int translationOffset) {
        this.translationOffset = translationOffset;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, View dependency) {

        // The dependency's behavior is cast to AppBarLayout.Behavior, so the app bar must use that
        // behavior or a subclass. The app bar must also be measured, because its height is the
        // divisor.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
        int chHeight = child.getMeasuredHeight();
        int depHeight = dependency.getMeasuredHeight();
        int depTop = behavior.getTopAndBottomOffset(); // Dynamic top offset
        // Move opposite to the app bar, scaled by the height ratio
        ViewCompat.setTranslationY(child, -chHeight * depTop / depHeight + (depTop != 0 && translationOffset != 0 ? translationOffset : 0));
        // Translation is not a layout change, so false is returned.
        return false;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        // Pins the child to the bottom: parent 1920 and child 168 give a top margin of 1752. It is
        // set before super lays the child out.
        ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).topMargin = parent.getMeasuredHeight() - child.getMeasuredHeight();

        return super.onLayoutChild(parent, child, layoutDirection);

    }
}
