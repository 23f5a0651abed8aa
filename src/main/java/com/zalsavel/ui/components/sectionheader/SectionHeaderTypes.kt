package com.zalsavel.ui.components.sectionheader

/** Values match the sh_type enum in attrs. */
enum class SectionHeaderTypes(val value: Int) {
    DEFAULT(0), LARGE(1);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}
