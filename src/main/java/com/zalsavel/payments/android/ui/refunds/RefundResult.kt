/*
 * Tells how a refund screen ended, as one of three objects that carry no data. Each writes nothing
 * to a Parcel, and each creator hands back the object itself.
 */
package com.zalsavel.payments.android.ui.refunds

import android.os.Parcel
import android.os.Parcelable
import com.zalsavel.payments.android.payment.parcelableCreator

/** How a refund screen ended; the result's extra "RefundsActivity::Result::Payload". */
sealed class RefundResult : Parcelable {

    object Completed : RefundResult() {
        @JvmField
        val CREATOR = parcelableCreator { Completed }
    }

    object Canceled : RefundResult() {
        @JvmField
        val CREATOR = parcelableCreator { Canceled }
    }

    object Failed : RefundResult() {
        @JvmField
        val CREATOR = parcelableCreator { Failed }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    override fun describeContents() = 0
}
