/*
 * Adds a checked flag to an image view. setChecked and toggle change the flag,
 * refreshDrawableState then asks onCreateDrawableState for the new state set, and the
 * accessibility callbacks report the same flag.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that implements the Checkable interface and reflects its
 * checked state through the view state 'checked' (R.attr.state_checked)
 */
class CheckableImageView : AppCompatImageView, Checkable {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var checked = false

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    public override fun onCreateDrawableState(extraSpace: Int): IntArray {

        // Asks for one spare slot so state_checked can be merged without overflowing the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) mergeDrawableStates(drawableState, STATE_CHECKED)
        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.isChecked = checked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = checked
    }


    override fun setChecked(value: Boolean) {
        // Skips the refresh when the value is unchanged, so repeated calls with the same value do
        // no drawable work.
        if (value != checked) {
            checked = value
            refreshDrawableState()
        }
    }

    override fun toggle() {
        // Goes through setChecked, so toggling from false sets true and refreshes the drawable
        // state.
        isChecked = !checked
    }

    companion object {

        private val STATE_CHECKED = intArrayOf(android.R.attr.state_checked)
    }
}
