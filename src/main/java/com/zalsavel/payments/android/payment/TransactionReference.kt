package com.zalsavel.payments.android.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * The app's own reference for a payment: its [id] and any values the app puts with it. It travels
 * with the payment to the back end and comes back in the payment's result.
 */
class TransactionReference private constructor(val id: String, internal val values: Map<String, String>) : Parcelable {

    class Builder(private val id: String) {

        private val values = LinkedHashMap<String, String>()

        fun put(key: String, value: String) = apply { values[key] = value }

        fun build() = TransactionReference(id, values.toMap())
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(values.size)
        values.forEach { (key, value) -> dest.writeString(key); dest.writeString(value) }
    }

    override fun describeContents() = 0

    override fun toString() = "TransactionReference($id, $values)"

    companion object {
        @JvmField
        val CREATOR = parcelableCreator { parcel ->
            val id = parcel.readString()!!
            TransactionReference(id, (1..parcel.readInt()).associate { parcel.readString()!! to parcel.readString()!! })
        }
    }
}

/** A Parcelable.Creator that reads with [read]. */
internal inline fun <reified T> parcelableCreator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = read(source)
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}
