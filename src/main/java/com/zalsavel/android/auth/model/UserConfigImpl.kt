/*
 * Pairs the user's info and transaction config with a hash string for each, and parcels all four.
 * writeToParcel writes userInfo, then userInfoHash, then transactionConfigHash, then
 * transactionConfig. The Parcel constructor reads them in that order, and any null read throws a
 * NullPointerException.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

internal class UserConfigImpl(
    override val userInfo: UserInfoImpl,
    override val userInfoHash: String,
    override val transactionConfigHash: String,
    override val transactionConfig: TransactionConfigImpl
) : UserConfig {

    /**
     * The read order must match writeToParcel. The class loaders let the nested Parcelables be
     * recreated.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(UserInfoImpl::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable(TransactionConfigImpl::class.java.classLoader)!!
    )

    /**
     * Nested objects are compared through their own equals, so two configs match only when both
     * hashes and both nested objects match.
     */
    override fun equals(other: Any?): Boolean =
        other is UserConfigImpl && other.userInfo == userInfo && other.userInfoHash == userInfoHash && other.transactionConfigHash == transactionConfigHash && other.transactionConfig == transactionConfig

    override fun hashCode(): Int =
        Objects.hash(userInfo, userInfoHash, transactionConfigHash, transactionConfig)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(userInfo, flags)
        parcel.writeString(userInfoHash)
        parcel.writeString(transactionConfigHash)
        parcel.writeParcelable(transactionConfig, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserConfigImpl> {
        override fun createFromParcel(parcel: Parcel): UserConfigImpl {
            return UserConfigImpl(parcel)
        }

        override fun newArray(size: Int): Array<UserConfigImpl?> {
            return arrayOfNulls(size)
        }
    }
}
