package com.zalsavel.android.commons.util

/**
 * Android releases the code asks about, with their API levels.
 */
enum class AndroidVersion(val apiLevel: Int) {
    Marshmallow(23),
    Android10(29)
}
