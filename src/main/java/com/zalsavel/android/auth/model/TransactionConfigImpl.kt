/*
 * Holds transaction settings grouped by currency and then by payment type, together with a
 * payment-session idle timeout and a set of reader names, and carries them across an Android
 * Parcel. writeToParcel writes the nested settings as Bundles, then the timeout, then the reader
 * list. The Parcel constructor reads them back in that same order.
 */
package com.zalsavel.android.auth.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

internal class TransactionConfigImpl internal constructor(
    override val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntryImpl>>,
    override val paymentSessionMaxIdleTimeMs: Long,
    override val supportedReaders: Set<String>
) : TransactionConfig {

    /**
     * Reads fields in the order writeToParcel writes them. A null reader list fails here with a
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        readConfigByCurrency(parcel),
        parcel.readLong(),
        parcel.createStringArrayList()!!.toSet()
    )

    /**
     * Maps are compared by content, so equality also depends on how TransactionConfigEntryImpl
     * defines equals.
     */
    override fun equals(other: Any?): Boolean =
        other is TransactionConfigImpl && other.configByCurrency == configByCurrency && other.paymentSessionMaxIdleTimeMs == paymentSessionMaxIdleTimeMs && other.supportedReaders == supportedReaders

    /**
     * Hashes the same three fields that equals compares, so equal instances always get equal
     * hashes.
     */
    override fun hashCode(): Int =
        Objects.hash(configByCurrency, paymentSessionMaxIdleTimeMs, supportedReaders)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val bundle = Bundle()
        // Each currency gets an inner Bundle keyed by payment type. That inner Bundle is stored in
        // the outer one under the currency's toString().
        configByCurrency
            .forEach { (key, value) ->
                val currencyBundle = Bundle()
                value.forEach { (paymentType, entry) ->
                    currencyBundle.putParcelable(paymentType, entry)
                }
                bundle.putBundle(key.toString(), currencyBundle)
            }

        // The write order must match the constructor's read order, or every later value is read
        // from the wrong position.
        parcel.writeBundle(bundle)
        parcel.writeLong(paymentSessionMaxIdleTimeMs)
        parcel.writeStringList(supportedReaders.toList())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TransactionConfigImpl> {
        private fun readConfigByCurrency(parcel: Parcel): Map<CurrencyId, Map<String, TransactionConfigEntryImpl>> {
            // The class loader lets the nested entry Parcelables be recreated. A missing bundle
            // throws here.
            return parcel.readBundle(TransactionConfigImpl::class.java.classLoader)!!
                .run {
                    keySet()
                        .fold(mutableMapOf<CurrencyId, Map<String, TransactionConfigEntryImpl>>()) { acc, key ->
                            val currencyId = CurrencyId.values().first { it.name == key }
                            acc[currencyId] =
                                getBundle(key)?.run {
                                    keySet()
                                        .fold(mutableMapOf<String, TransactionConfigEntryImpl>()) { entries, paymentType ->
                                            entries[paymentType] = getParcelable<TransactionConfigEntryImpl>(paymentType)!!
                                            entries
                                        }
                                }!!
                            acc
                        }
                }
        }

        override fun createFromParcel(parcel: Parcel): TransactionConfigImpl {
            return TransactionConfigImpl(parcel)
        }

        override fun newArray(size: Int): Array<TransactionConfigImpl?> {
            return arrayOfNulls(size)
        }
    }
}
