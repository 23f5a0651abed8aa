/*
 * Radio button variant of the select control, set up the same way as the checkbox but with the
 * radio button background selector and indicator animation.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.android.sdk.core.R

open class RadiobuttonComponent @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        SelectControlComponent(context, attrs, defStyleAttr), Checkable {

    // May be null if create fails, which leaves the indicator empty.
    private val indicatorAnimatedVectorDrawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.anim_radiobutton_indicator)

    init {
        // Both views must exist once the superclass constructor has finished.
        val selectBackgroundLayout = findViewById<RelativeLayout>(R.id.select_control_background)
        selectBackgroundLayout.background = ContextCompat.getDrawable(context, R.drawable.radiobutton_background_selector)
        findViewById<CheckableImageView>(R.id.select_control_indicator).setImageDrawable(indicatorAnimatedVectorDrawable)
    }
}
