/*
 * Parcelable interfaces for the user's configuration and transaction limits. Only the
 * per-payment-type entry has an implementation here, parceled as two longs, min then max.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable

interface UserConfig : Parcelable {
    val userInfo: UserInfo
    val userInfoHash: String
    val transactionConfigHash: String
    val transactionConfig: TransactionConfig
}

interface TransactionConfig : Parcelable {
    /** Per currency, the limits of each payment type, keyed by the type's name. */
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>
    val paymentSessionMaxIdleTimeMs: Long
    val supportedReaders: Set<String>
}

/** The amounts, in minor units, a payment of one type may have. */
interface TransactionConfigEntry : Parcelable {
    val minAmount: Long
    val maxAmount: Long
}

internal class TransactionConfigEntryImpl(
    override val minAmount: Long,
    override val maxAmount: Long
) : TransactionConfigEntry {

    /**
     * Entries are equal when both bounds match.
     */
    override fun equals(other: Any?) =
        other is TransactionConfigEntryImpl && other.minAmount == minAmount && other.maxAmount == maxAmount

    override fun hashCode() = 31 * minAmount.hashCode() + maxAmount.hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(minAmount)
        parcel.writeLong(maxAmount)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TransactionConfigEntryImpl> {
        /**
         * Kotlin evaluates arguments left to right, so the first readLong fills minAmount,
         * matching writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = TransactionConfigEntryImpl(parcel.readLong(), parcel.readLong())
        override fun newArray(size: Int) = arrayOfNulls<TransactionConfigEntryImpl>(size)
    }
}
