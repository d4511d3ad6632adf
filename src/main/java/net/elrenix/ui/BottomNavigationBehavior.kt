/*
 * Slides the child view down by its own height to hide it during a vertical nested scroll, and
 * slides it back up to show it. CoordinatorLayout attaches this class as a behavior. Scrolling
 * toward later content (dy > 0) runs the hide animation, and scrolling back runs the show
 * animation. Both animators are created lazily and kept across scrolls. Neither starts unless the
 * view is fully shown or fully hidden, and the scroll itself is never consumed.
 */
package net.elrenix.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Allows [BottomNavigationView] to hide when a list is scrolling.
 */
class BottomNavigationBehavior(context: Context, attributeSet: AttributeSet) :
    CoordinatorLayout.Behavior<View>(context, attributeSet) {

    /**
     * Each animator is built on first use and then reused, so it keeps the child's height from
     * that moment as the distance it travels.
     */
    private var hideAnimator: ObjectAnimator? = null
    private var showAnimator: ObjectAnimator? = null

    /**
     * Returns true only for a purely vertical scroll, and only then does this behavior receive the
     * pre-scroll callbacks.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ) = axes == ViewCompat.SCROLL_AXIS_VERTICAL

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        if (dy > 0) {
            if (hideAnimator == null) {
                hideAnimator = ObjectAnimator.ofFloat(child, "translationY", 0f, child.height.toFloat()).apply {
                    duration = 200
                }
            }
            // Take a 56px view that is partway through showing, at translationY 30. Neither
            // animator starts, so a move is never restarted from the middle; hiding becomes
            // possible again only once the view is back at 0.
            if (hideAnimator?.isRunning == false && child.translationY <= 0) {
                hideAnimator?.start()
            }
        } else if (dy < 0) {
            if (showAnimator == null) {
                showAnimator = ObjectAnimator.ofFloat(child, "translationY", child.height.toFloat(), 0f).apply {
                    duration = 200
                }
            }
            if (showAnimator?.isRunning == false && child.translationY >= child.height) {
                showAnimator?.start()
            }
        }
    }
}
