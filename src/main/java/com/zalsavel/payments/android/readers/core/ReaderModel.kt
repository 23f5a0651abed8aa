package com.zalsavel.payments.android.readers.core

/**
 * Card reader models; a reader names its own in its INFO answer.
 */
enum class ReaderModel {
    DatecsV2,
    DatecsTouchV1
}
