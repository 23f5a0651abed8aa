package com.zalsavel.ui.components.datepicker

/** Values match the dp_type enum in attrs. */
enum class OttoDatePickerType(val value: Int) {
    SINGLE(0), RANGE(1);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}

/** Values match the dp_state enum in attrs. */
enum class OttoDatePickerState(val value: Int) {
    DEFAULT(0), SUCCESS(1), ERROR(2), DISABLED(3);

    companion object {
        fun findByValue(value: Int) = values().first { it.value == value }
    }
}
