package com.zalsavel.ui.components.message

/** Values match the msg_style enum in attrs. */
enum class OttoMessageComponentStyles(val value: Int) {
    DEFAULT(0), INFO(1), ERROR(2), SUCCESS(3), WARNING(4);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}

/** Values match the msg_type enum in attrs. */
enum class OttoMessageComponentTypes(val value: Int) {
    STATIC(0), INTERACTIVE(1);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}
