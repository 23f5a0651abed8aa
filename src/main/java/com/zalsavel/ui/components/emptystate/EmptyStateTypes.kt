/*
 * Image sizes for the empty state component, found by their es_imgSize value (an unknown value
 * throws), and a click callback that takes the view.
 */
package com.zalsavel.ui.components.emptystate

import android.view.View

/** Values match the es_imgSize enum in attrs. */
enum class EmptyStateImageSizes(val value: Int) {
    SIZE_DEFAULT(0), SIZE_SMALL(1), SIZE_MEDIUM(2), SIZE_LARGE(3);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}

interface EmptyStateComponentCallbacks {
    fun onCTAClicked(v: View)
}
