package com.zalsavel.ui.components.sectionheader

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

/**
 * Data class holding component attributes.
 *
 * @param attrsTypedArray Typed array of styleable Attributes definition.
 */
internal data class OttoSectionHeaderComponentAttributes(val attrsTypedArray: TypedArray) {
    var sectionHeaderTypes = SectionHeaderTypes.DEFAULT

    init {
        // Initialize "sectionHeaderTypes" for further fallback.
        sectionHeaderTypes.also {
            // An unset sh_type falls back to DEFAULT's value. The array is recycled afterwards, so
            // attrsTypedArray must not be read after construction.
            try {
                // Style chooser.
                sectionHeaderTypes =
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
