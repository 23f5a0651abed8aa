package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.zalsavel.android.sdk.core.R

/**
 * A checkable component that displays a toggle switch. [SwitchComponent] overrides the indicator from
 * the [SelectControlComponent]
 */
open class SwitchComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr), Checkable {

    /**
     * The animated drawables are used for transitions, and the static ones below for the initial
     * state. create can return null, which later code allows for.
     */
    private val indicatorOffAnimation: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_off)
    private val indicatorOnAnimation: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_on)
    private val indicatorOff: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_off)
    private val indicatorOn: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_on)

    init {
        // Fixes the track size from the grid dimensions. getDimension returns pixels as a float,
        // truncated by toInt.
        findViewById<RelativeLayout>(R.id.select_control_background).layoutParams.width = resources.getDimension(R.dimen.grid_7x).toInt()
        findViewById<RelativeLayout>(R.id.select_control_background).layoutParams.height = resources.getDimension(R.dimen.grid_4x).toInt()

        findViewById<CheckableImageView>(R.id.select_control_indicator).layoutParams.width = LayoutParams.WRAP_CONTENT
        findViewById<CheckableImageView>(R.id.select_control_indicator).layoutParams.height = LayoutParams.WRAP_CONTENT
        findViewById<RelativeLayout>(R.id.select_control_background).background = ContextCompat.getDrawable(context, R.drawable.selectcontrol_switch_background_selector)

        // The superclass init already called toggleIndicatorVisibility before these drawables
        // existed. This sets the static drawable for the current state.
        initSwitchState()

        attachListener(findViewById(R.id.select_control_indicator))
    }

    private fun initSwitchState() {
        setIndicatorDrawable(indicatorOff, indicatorOn)
    }

    /**
     * Displays the indicator and animates it
     * @param animationOff The animation to be set when the switch is in unchecked state
     * @param animationOn The animation to be set when the switch is in checked state
     */
    private fun setIndicatorDrawable(animationOff: AnimatedVectorDrawableCompat?, animationOn: AnimatedVectorDrawableCompat?) {
        if (!isChecked) {
            findViewById<CheckableImageView>(R.id.select_control_indicator).setImageDrawable(animationOff)
        } else {
            findViewById<CheckableImageView>(R.id.select_control_indicator).setImageDrawable(animationOn)
        }

        // Reads back what was just set. A null animation leaves it null, so nothing starts or gets
        // tinted.
        val drawable = findViewById<CheckableImageView>(R.id.select_control_indicator).drawable as AnimatedVectorDrawableCompat?

        if (drawable != null) {
            drawable.start()
        }

        // The grey tint is applied if the control is disabled at the moment the drawable is set,
        // and cleared otherwise, since the same drawables are set again later.
        if (!isEnabled && drawable != null) {
            drawable.setTint(ContextCompat.getColor(context, R.color.silicon20))
        } else drawable?.setTintList(null)
    }

    // Enabling or disabling sets the static drawable for the current state again, with its tint.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        initSwitchState()
    }

    // Switch indicator touch event
    private fun attachListener(indicator: CheckableImageView) {
        indicator.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Keeps parents such as scroll containers from taking over the gesture on the
                // switch.
                indicator.parent.requestDisallowInterceptTouchEvent(true)
                // Only the release toggles, and only while enabled and clickable. Consuming it
                // prevents a second handling, so the press and a pending long press end here.
                if (event.action == MotionEvent.ACTION_UP && isEnabled && isClickable) {
                    isPressed = false
                    cancelLongPress()
                    performClick()
                    return true
                }
                // Other events go to the control's own View touch handling. When clickable it
                // returns true on down, so the rest of the gesture, including the up, reaches this
                // listener.
                return super@SwitchComponent.onTouchEvent(event)
            }
        })
    }

    /**
     * Final so setChecked always swaps in the on/off transition animation. The switch indicator is
     * never hidden as in the base class.
     */
    final override fun toggleIndicatorVisibility() {
        setIndicatorDrawable(indicatorOffAnimation, indicatorOnAnimation)
    }
}
