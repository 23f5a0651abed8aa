/*
 * Reads the presentation-area attributes from a styled TypedArray into mutable fields once, during
 * construction, and then recycles the array. The style falls back to DEFAULT's value and the outer
 * paddings fall back to the grid_2x dimension. The inner paddings stay null unless their attribute
 * is present, so callers can tell "not set" apart from an explicit zero. Init recycles the array
 * in a finally block, so the array must not be used after construction.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

/**
 * Data class holding component attributes.
 *
 * @param attrsTypedArray Typed array of styleable Attributes definition.
 */
internal data class OttoPresentationAreaComponentAttributes(val attrsTypedArray: TypedArray) {
    /**
     * DEFAULT's value is passed as the getInt fallback, so a missing pa_styles attribute is
     * resolved through findByValue of that value.
     */
    var presentationAreaStyle = OttoPresentationAreaStyles.DEFAULT
    /**
     * Null means the attribute is absent, and the hasValue guards in init keep it null, so an
     * explicit 0 stays distinct from unset.
     */
    var presentationAreaInnerPaddingStart: Int? = null
    var presentationAreaInnerPaddingTop: Int? = null
    var presentationAreaInnerPaddingEnd: Int? = null
    var presentationAreaInnerPaddingBottom: Int? = null
    /**
     * Zero only until init runs, which overwrites each outer padding with the attribute or, when
     * it is missing, the grid_2x size in pixels.
     */
    var presentationAreaOuterPaddingStart = 0
    var presentationAreaOuterPaddingTop = 0
    var presentationAreaOuterPaddingEnd = 0
    var presentationAreaOuterPaddingBottom = 0

    init {
        // Initialize "presentationAreaStyle" for further fallback.
        presentationAreaStyle.also {
            // The finally block recycles the TypedArray whether or not reading succeeds; any
            // exception still propagates after the recycle.
            try {
                // Get default size value.
                val defaultSpacing = attrsTypedArray.resources.getDimensionPixelSize(R.dimen.grid_2x)

                // Style chooser.
                presentationAreaStyle = OttoPresentationAreaStyles.findByValue(
                    attrsTypedArray.getInt(R.styleable.OttoPresentationAreaComponent_pa_styles, it.value),
                )

                // Inner padding.
                if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_start)) {
                    // getDimensionPixelOffset truncates, so 10.7px gives 10. The 0 default is
                    // never used because hasValue was checked first.
                    presentationAreaInnerPaddingStart =
                        attrsTypedArray.getDimensionPixelOffset(
                            R.styleable.OttoPresentationAreaComponent_pa_inner_padding_start,
                            0,
                        )
                }
                if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_top)) {
                    presentationAreaInnerPaddingTop =
                        attrsTypedArray.getDimensionPixelOffset(
                            R.styleable.OttoPresentationAreaComponent_pa_inner_padding_top,
                            0,
                        )
                }
                if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_end)) {
                    presentationAreaInnerPaddingEnd =
                        attrsTypedArray.getDimensionPixelOffset(
                            R.styleable.OttoPresentationAreaComponent_pa_inner_padding_end,
                            0,
                        )
                }
                if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_bottom)) {
                    presentationAreaInnerPaddingBottom =
                        attrsTypedArray.getDimensionPixelOffset(
                            R.styleable.OttoPresentationAreaComponent_pa_inner_padding_bottom,
                            0,
                        )
                }

                // Outer padding
                presentationAreaOuterPaddingStart =
                    attrsTypedArray.getDimensionPixelOffset(
                        R.styleable.OttoPresentationAreaComponent_pa_outer_padding_start,
                        defaultSpacing,
                    )
                // Example: if grid_2x resolves to 32px and only pa_outer_padding_start is set to
                // 8px, start becomes 8 while top, end and bottom become 32.
                presentationAreaOuterPaddingTop =
                    attrsTypedArray.getDimensionPixelOffset(
                        R.styleable.OttoPresentationAreaComponent_pa_outer_padding_top,
                        defaultSpacing,
                    )
                presentationAreaOuterPaddingEnd =
                    attrsTypedArray.getDimensionPixelOffset(
                        R.styleable.OttoPresentationAreaComponent_pa_outer_padding_end,
                        defaultSpacing,
                    )
                presentationAreaOuterPaddingBottom =
                    attrsTypedArray.getDimensionPixelOffset(
                        R.styleable.OttoPresentationAreaComponent_pa_outer_padding_bottom,
                        defaultSpacing,
                    )
            } finally {
                // Better recycle for builtin type TypedArray.
                attrsTypedArray.recycle()
            }
        }
    }
}
