package com.zalsavel.android.commons.util

/**
 * The SDK's loggers, one tag per area, written to Android's log.
 */
object Log {

    val bluetooth = Logger("Bluetooth")

    class Logger(private val tag: String) {

        fun d(message: String) {
            android.util.Log.d(tag, message)
        }
    }
}
