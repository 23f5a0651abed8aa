/*
 * Wraps the Material bottom sheet behaviour with a lock flag that, while set, stops the sheet from
 * responding to user drags. Every touch and nested-scroll callback checks locked first: boolean
 * callbacks return false and void ones skip the superclass, otherwise each delegates unchanged.
 * The legacy overloads and the ones taking a nested-scroll type are both gated, so input of either
 * kind meets the same check. Callers toggle the flag with setLocked at any time; no other state is
 * kept.
 */
package com.zalsavel.ui.components.modal

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * context!! throws a NullPointerException if the behaviour is built with a null context.
 */
internal class LockableBottomSheetBehavior<V : View>(context: Context?, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context!!, attrs) {
    private var locked: Boolean = false

    override fun onInterceptTouchEvent(
        parent: CoordinatorLayout,
        child: V,
        event: MotionEvent
    ): Boolean {
        // Returning false means the CoordinatorLayout does not hand this gesture to the behaviour,
        // so the sheet is not dragged and the touch goes on to its children.
        return if (locked) {
            false
        } else {
            super.onInterceptTouchEvent(parent, child, event)
        }
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return if (locked) {
            false
        } else {
            super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
        }
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray
    ) {
        // The guard also covers a scroll that was accepted before the lock was set, so its
        // remaining movement is not consumed by the sheet.
        if (!locked) super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int
    ): Boolean {
        // Declining here keeps the sheet out of the nested scroll, so a scrolling child inside it
        // scrolls on its own instead of moving the sheet.
        return if (locked) {
            false
        } else {
            super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                nestedScrollAxes
            )
        }
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View) {
        if (!locked) super.onStopNestedScroll(coordinatorLayout, child, target)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return if (locked) {
            false
        } else {
            super.onTouchEvent(parent, child, event)
        }
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        if (!locked) {
            super.onNestedPreScroll(
                coordinatorLayout,
                child,
                target,
                dx,
                dy,
                consumed,
                type
            )
        }
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return if (locked) {
            false
        } else {
            super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                axes,
                type
            )
        }
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        type: Int
    ) {
        if (!locked) super.onStopNestedScroll(coordinatorLayout, child, target, type)
    }
}
