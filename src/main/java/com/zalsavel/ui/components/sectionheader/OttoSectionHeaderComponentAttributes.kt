package com.zalsavel.ui.components.sectionheader

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

/**
 * Data class holding component attributes.
 *
 * @param attrsTypedArray Typed array of styleable Attributes definition.
 */
internal data class OttoSectionHeaderComponentAttributes(val attrsTypedArray: TypedArray) {
    var sectionHeaderType = SectionHeaderTypes.DEFAULT

    init {
        // Initialize "sectionHeaderType" for further fallback.
        sectionHeaderType.also {
            // An unset sh_type falls back to DEFAULT's value. The array is recycled afterwards, so
            // attrsTypedArray must not be read after construction.
            try {
                // Style chooser.
                sectionHeaderType =
                    SectionHeaderTypes.findByValue(
                        attrsTypedArray.getInt(R.styleable.OttoSectionHeaderComponent_sh_type, it.value),
                    )
            } finally {
                // Better recycle for builtin type TypedArray.
                attrsTypedArray.recycle()
            }
        }
    }
}
