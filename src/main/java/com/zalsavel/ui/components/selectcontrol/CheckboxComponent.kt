/*
 * Checkbox variant of the select control. After the superclass has set up its views, it swaps in
 * the checkbox background selector and the animated checkbox indicator.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.android.sdk.core.R

open class CheckboxComponent @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0)
    : SelectControlComponent(context, attrs, defStyleAttr), Checkable {

    /**
     * create can return null, and the indicator view then gets no drawable.
     */
    private val indicatorAnimatedVectorDrawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.anim_checkbox_indicator)

    init {
        // Runs after the superclass constructor, so both ids must already exist in the view
        // hierarchy it built.
        val selectBackgroundLayout = findViewById<RelativeLayout>(R.id.select_control_background)
        selectBackgroundLayout.background = ContextCompat.getDrawable(context, R.drawable.checkbox_background_selector)
        findViewById<CheckableImageView>(R.id.select_control_indicator).setImageDrawable(indicatorAnimatedVectorDrawable)

    }
}
