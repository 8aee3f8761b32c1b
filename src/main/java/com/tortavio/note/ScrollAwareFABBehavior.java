/*
 * Slides a floating action button down out of view while content scrolls down and slides it back
 * while content scrolls up. CoordinatorLayout first asks onStartNestedScroll whether to follow a
 * nested scroll, and only vertical scrolls are accepted. Each later scroll step reaches
 * onNestedScroll, where the sign of the consumed vertical distance picks the animation.
 */
package com.tortavio.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * This two-argument signature lets CoordinatorLayout create the behavior when a layout
     * attribute names it; both arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) { }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull FloatingActionButton child,
                               @NonNull View target,
                               int dxConsumed,
                               int dyConsumed,
                               int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        //to check if the scroll is going up or down
        if (dyConsumed > 0) { // down scrolling
            // The offset is the button height plus its bottom margin, so the button ends fully
            // below its resting spot: for example, a 56 px button with a 16 px margin moves 72 px.
            final int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().setDuration(150L).translationY(child.getHeight() + bottomMargin).setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) { // up scrolling
            // A translation of 0 returns the button to its laid-out position; a step with
            // dyConsumed of 0 leaves it where it is.
            child.animate().translationY(0).setDuration(150L).setInterpolator(new LinearInterpolator()).start();
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild,
                                       @NonNull View target,
                                       int axes) {
        // axes is compared by equality, so only a value of exactly the vertical axis is accepted,
        // and a value that also carries the horizontal axis is not.
        return axes == View.SCROLL_AXIS_VERTICAL;
    }
}
