package com.zalsavel.payments.android.payment

/** How a tip is asked for during a payment. */
sealed class GratuityInfo {

    /** The card holder is asked for a tip, in the app's screen ([inApp]) or on the reader. */
    class Requested(val inApp: Boolean) : GratuityInfo()
}
