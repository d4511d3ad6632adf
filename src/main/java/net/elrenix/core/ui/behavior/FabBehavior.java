/*
 * Hides a FloatingActionButton by sliding it down when nested content scrolls down, and slides it
 * back when the content scrolls up. onStartNestedScroll accepts only vertical nested scrolls, so
 * onNestedScroll is called only for those. onNestedScroll then picks hide or show from the sign of
 * dyConsumed. The hiding and showing flags are set and cleared by the animation listeners, so a
 * run that is already going is not started again on every scroll event.
 */
package net.elrenix.core.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * 悬浮按钮自动隐藏行为。<br>
 * 用于跟随嵌套滚动自动隐藏和显示
 */
public class FabBehavior extends FloatingActionButton.Behavior {

    /**
     * A single static interpolator is shared by every instance and by both the show and hide
     * animations.
     */
    private final static Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Stays true from the start of a hide animation until it ends or is cancelled, so repeated
     * downward scroll events do not restart the hide.
     */
    private boolean hiding = false;
    private boolean showing = false;

    /**
     * Both arguments are ignored and the no-argument parent constructor is called; this signature
     * lets CoordinatorLayout create the behavior when it is declared in layout XML.
     */
    public FabBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Moves the button back to translationY 0, its laid-out position, and withLayer draws the
     * animation on a hardware layer.
     */
    private void animateShow(FloatingActionButton fab) {
        ViewCompat.animate(fab)
                .translationY(0)
                .setInterpolator(interpolator).withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        showing = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        showing = false;
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        // Cancel clears the flag as well, so an interrupted show does not leave
                        // showing stuck at true.
                        showing = false;
                    }
                }).start();
    }

    private void animateHide(FloatingActionButton fab) {
        // The hide distance is the button's height plus its bottom margin, so it moves fully past
        // its resting place. For example, a 56px button with a 16px margin moves down by 72px.
        ViewCompat.animate(fab)
                .translationY(fab.getHeight() + getBottomMargin(fab))
                .setInterpolator(interpolator).withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        hiding = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        hiding = false;
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        hiding = false;
                    }
                }).start();
    }

    /**
     * Returns the bottom margin of a view.
     *
     * @param view A view.
     * @return Returns the bottom margin of a view if {@link ViewGroup.LayoutParams} is
     * {@link ViewGroup.MarginLayoutParams}, otherwise 0.
     */
    private int getBottomMargin(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Returns 0 for layout params without margins, so the hide distance then equals the height
        // alone.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }

        return 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull FloatingActionButton fab,
                               @NonNull View target,
                               int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed,
                               int type, @NonNull int[] consumed) {
        // The parent call keeps FloatingActionButton.Behavior's own nested scroll handling before
        // this hide and show logic runs.
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, type, consumed);

        // A positive dyConsumed means the content scrolled toward its end, so the button hides. A
        // negative value shows it, and zero leaves it as it is.
        if (dyConsumed > 0 && !hiding) { // Scrolling down
            animateHide(fab);
        } else if (dyConsumed < 0 && !showing) { // Scrolling up
            animateShow(fab);
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton fab,
                                       @NonNull View directTargetChild, @NonNull View target,
                                       int nestedScrollAxes, int type) {
        // Uses strict equality, so a scroll that reports both axes is declined along with purely
        // horizontal ones, and no onNestedScroll calls follow for that gesture.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }
}
