/*
 * Lays out wrapped content vertically and centred over a rounded, style-coloured background, with
 * padding made of an outer inset plus an inner gap. Construction reads the styled attributes,
 * copies the padding values, then assigns presentationAreaStyle, whose setter calls
 * setOuterPadding; that rebuilds the InsetDrawable background and calls addOutset, which fills any
 * null inner padding with a density-based default and ends in setInnerPadding. setInnerPadding
 * sets the view's real padding to inner plus outer, so each style or padding change keeps the two
 * in step.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat

import com.zalsavel.android.sdk.core.R

/**
 * OttoPresentationAreaComponent
 *
 * A custom component that can be used to wrap any other content.
 *
 * Can set: inner and outer padding and the style of the background behind the content.
 * */
class OttoPresentationAreaComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(
    context,
    attrs,
    defStyleAttr
) {

    /*
    * Initializers
    * */

    private lateinit var componentAttributes: OttoPresentationAreaComponentAttributes
    /**
     * The initializer writes the backing field without running the setter, so no padding or
     * background is applied until initUI assigns the style.
     */
    var presentationAreaStyle: OttoPresentationAreaStyles =
        OttoPresentationAreaStyles.DEFAULT
        set(presentationAreaStyle) {
            // Reapplying the stored outer padding rebuilds the background with the new colour and
            // recomputes the combined padding.
            field = presentationAreaStyle
            setOuterPadding(
                presentationAreaOuterPaddingStart,
                presentationAreaOuterPaddingTop,
                presentationAreaOuterPaddingEnd,
                presentationAreaOuterPaddingBottom
            )
        }

    /**
     * A null inner value lets addOutset pick the density default; once setInnerPadding has run,
     * the fields are non-null and later passes reuse them.
     */
    private var presentationAreaInnerPaddingStart: Int? = 0
    private var presentationAreaInnerPaddingTop: Int? = 0
    private var presentationAreaInnerPaddingEnd: Int? = 0
    private var presentationAreaInnerPaddingBottom: Int? = 0
    private var presentationAreaOuterPaddingStart = 0
    private var presentationAreaOuterPaddingTop = 0
    private var presentationAreaOuterPaddingEnd = 0
    private var presentationAreaOuterPaddingBottom = 0

    /*
    * Private methods
    * */

    private fun addOutset() {
        val paddingStart: Int
        val paddingTop: Int
        val paddingEnd: Int
        val paddingBottom: Int

        // Android's low, medium and high density buckets get the smaller grid_2x side padding.
        when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH -> {
                paddingStart = resources.getDimensionPixelSize(R.dimen.grid_2x)
                paddingTop = if (isLargeScreen()) {
                    resources.getDimensionPixelSize(R.dimen.grid_5x)
                } else {
                    paddingStart
                }
                paddingEnd = paddingStart
                paddingBottom = paddingTop
            }

            else -> {
                // Every other densityDpi, including xhdpi and up and in-between values such as 213
                // or 280, gets grid_3x sides with grid_4x top and bottom, or grid_8x on large
                // screens.
                paddingStart = resources.getDimensionPixelSize(R.dimen.grid_3x)
                paddingTop = if (isLargeScreen()) {
                    resources.getDimensionPixelSize(R.dimen.grid_8x)
                } else {
                    resources.getDimensionPixelSize(R.dimen.grid_4x)
                }
                paddingEnd = paddingStart
                paddingBottom = paddingTop
            }
        }

        // Example: on a medium-density screen that is not large, with all inner fields null, every
        // side becomes grid_2x; an inner value already set wins over the computed one.
        setInnerPadding(
            left = presentationAreaInnerPaddingStart ?: paddingStart,
            top = presentationAreaInnerPaddingTop ?: paddingTop,
            right = presentationAreaInnerPaddingEnd ?: paddingEnd,
            bottom = presentationAreaInnerPaddingBottom ?: paddingBottom
        )
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val attrsTypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.OttoPresentationAreaComponent)
        componentAttributes = OttoPresentationAreaComponentAttributes(attrsTypedArray)
    }

    private fun initUI() {
        presentationAreaInnerPaddingStart = componentAttributes.presentationAreaInnerPaddingStart
        presentationAreaInnerPaddingTop = componentAttributes.presentationAreaInnerPaddingTop
        presentationAreaInnerPaddingEnd = componentAttributes.presentationAreaInnerPaddingEnd
        presentationAreaInnerPaddingBottom = componentAttributes.presentationAreaInnerPaddingBottom
        presentationAreaOuterPaddingStart = componentAttributes.presentationAreaOuterPaddingStart
        presentationAreaOuterPaddingTop = componentAttributes.presentationAreaOuterPaddingTop
        presentationAreaOuterPaddingEnd = componentAttributes.presentationAreaOuterPaddingEnd
        presentationAreaOuterPaddingBottom = componentAttributes.presentationAreaOuterPaddingBottom
        // Must follow the field copies, since its setter reads the outer fields and addOutset
        // reads the inner ones.
        presentationAreaStyle = componentAttributes.presentationAreaStyle

        setDefaultAttributes()
    }

    private fun isLargeScreen(): Boolean = resources.getBoolean(R.bool.screen_size_large)

    private fun setBackgroundInsetDrawable(start: Int, top: Int, end: Int, bottom: Int) {
        val cornerRadius = resources.getDimensionPixelSize(R.dimen.corner_radius_large).toFloat()
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // GradientDrawable takes an x and y radius for each of the four corners, hence eight
            // equal values.
            cornerRadii = floatArrayOf(
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius
            )
            setColor(
                ResourcesCompat.getColor(
                    resources,
                    presentationAreaStyle.colorRes,
                    context.theme
                )
            )
        }
        // The inset leaves the outer padding area undrawn, so the coloured shape begins where the
        // outer padding ends.
        background = InsetDrawable(drawable, start, top, end, bottom)
    }

    private fun setDefaultAttributes() {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /*
    * Public methods
    * */

    fun setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) {
        presentationAreaInnerPaddingStart = left
        presentationAreaInnerPaddingTop = top
        presentationAreaInnerPaddingEnd = right
        presentationAreaInnerPaddingBottom = bottom
        // setPadding takes absolute left and right sides. With outer start 8 and inner start 16,
        // the left padding is 24 while the background starts 8 pixels in, leaving a 16-pixel gap
        // before the content.
        setPadding(
            left +
                presentationAreaOuterPaddingStart,
            top +
                presentationAreaOuterPaddingTop,
            right +
                presentationAreaOuterPaddingEnd,
            bottom +
                presentationAreaOuterPaddingBottom
        )
    }

    fun setOuterPadding(left: Int, top: Int, right: Int, bottom: Int) {
        presentationAreaOuterPaddingStart = left
        presentationAreaOuterPaddingTop = top
        presentationAreaOuterPaddingEnd = right
        presentationAreaOuterPaddingBottom = bottom
        // The outer fields are stored before addOutset so its call to setInnerPadding adds the new
        // outer values.
        setBackgroundInsetDrawable(left, top, right, bottom)
        addOutset()
    }

    /*
    * Inits
    * */

    init {
        // initAttributes must run first, because initUI reads the lateinit componentAttributes and
        // would throw if it were unset.
        initAttributes(attrs)
        initUI()
    }
}
