package com.zalsavel.ui.components.presentationarea

import androidx.annotation.ColorRes

import com.zalsavel.android.sdk.core.R

/** Values match the pa_styles enum in attrs; colorRes fills the area behind the content. */
enum class OttoPresentationAreaStyles(val value: Int, @ColorRes val colorRes: Int) {
    DEFAULT(0, R.color.backgroundGroupedPrimary);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}
