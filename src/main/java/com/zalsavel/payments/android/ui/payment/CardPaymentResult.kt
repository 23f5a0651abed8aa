/*
 * Describes how a card payment screen ended, as a value that can go through a Parcel. Only
 * Completed carries data: it writes its Payload, which writes the app's TransactionReference, and
 * its creator reads a Payload back from the same parcel. Canceled and Failed write nothing, and
 * their creators hand back the object itself.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.payment.parcelableCreator

/** How a card payment screen ended; the result's extra "CardPaymentActivity::Result::Payload". */
sealed class CardPaymentResult : Parcelable {

    /** The payment of [payload] was approved. */
    class Completed(val payload: Payload) : CardPaymentResult() {
        /**
         * Writes only the reference, with no leading tag, so CREATOR must read exactly that back
         * and nothing else.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = payload.writeToParcel(dest, flags)

        companion object {
            @JvmField
            val CREATOR = parcelableCreator { Completed(Payload.CREATOR.createFromParcel(it)) }
        }
    }

    object Canceled : CardPaymentResult() {
        @JvmField
        val CREATOR = parcelableCreator { Canceled }
    }

    object Failed : CardPaymentResult() {
        @JvmField
        val CREATOR = parcelableCreator { Failed }
    }

    /** What was paid: the app's [reference] of the payment. */
    class Payload(val reference: TransactionReference) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) = reference.writeToParcel(dest, flags)

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = parcelableCreator { Payload(TransactionReference.CREATOR.createFromParcel(it)) }
        }
    }

    /**
     * Canceled and Failed rely on this empty write, since they carry no data.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    override fun describeContents() = 0
}
