/*
 * Small helpers on View, ViewGroup and Context that show or collapse a view, enlarge its minimum
 * touch area, tell whether a touch screen reader runs, and save or restore the saved state of a
 * group's children.
 */
package com.zalsavel.ui.extentions

import android.content.Context
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager

private const val MIN_TOUCH_TARGET_DP = 48

fun View.setVisibilityVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Gives the view at least the 48dp touch target accessibility guidelines ask for.
 */
fun View.setAccessibleTouchTarget() {
    // Converts dp to pixels with the screen density and truncates the result; at density 2.625
    // this gives 48 × 2.625 = 126px.
    val minSize = (MIN_TOUCH_TARGET_DP * resources.displayMetrics.density).toInt()
    minimumWidth = minSize
    minimumHeight = minSize
}

fun Context.isScreenReaderOn(): Boolean {
    // The screen reader counts as on only when the service exists, is enabled and has touch
    // exploration on.
    val manager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
    return manager != null && manager.isEnabled && manager.isTouchExplorationEnabled
}

fun ViewGroup.saveChildViewStates(): SparseArray<Parcelable?> {
    val states = SparseArray<Parcelable?>()
    // All children write into one array keyed by view id, so children need distinct ids to keep
    // their states apart.
    for (i in 0 until childCount) getChildAt(i).saveHierarchyState(states)
    return states
}

fun ViewGroup.restoreChildViewStates(states: SparseArray<Parcelable?>) {
    for (i in 0 until childCount) getChildAt(i).restoreHierarchyState(states)
}
