/*
 * Parcelable value types for an organization's tax codes, the user's access and the organization's
 * settings. Each interface has one Impl that compares by value, writes its fields to a Parcel in a
 * fixed order and reads them back in that order through its CREATOR.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

interface TaxCode : Parcelable {
    val id: String
    val label: String
    val percentage: BigDecimal
}

class TaxCodeImpl(
    override val id: String,
    override val label: String,
    override val percentage: BigDecimal
) : TaxCode {

    /**
     * BigDecimal equality counts scale, so percentages 7.5 and 7.50 make two unequal codes.
     */
    override fun equals(other: Any?) =
        other is TaxCodeImpl && other.id == id && other.label == label && other.percentage == percentage

    /**
     * Hashes only the id, which equal codes share; codes with the same id but a different label or
     * percentage collide but stay unequal.
     */
    override fun hashCode() = id.hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(label)
        // Written as text so the exact digits and scale come back unchanged.
        parcel.writeString(percentage.toString())
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TaxCodeImpl> {
        /**
         * Arguments evaluate left to right, so the reads match the write order; a null string
         * throws.
         */
        override fun createFromParcel(parcel: Parcel) =
            TaxCodeImpl(parcel.readString()!!, parcel.readString()!!, BigDecimal(parcel.readString()!!))
        override fun newArray(size: Int) = arrayOfNulls<TaxCodeImpl>(size)
    }
}

/** What the user may do in the organization, e.g. "PAYMENTS" or "REFUNDS". */
interface Access : Parcelable {
    val permissions: Set<String>
}

class AccessImpl(override val permissions: Set<String>) : Access {

    override fun equals(other: Any?) = other is AccessImpl && other.permissions == permissions

    override fun hashCode() = permissions.hashCode()

    /**
     * The set goes out as a list; an empty set comes back as an empty set.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeStringList(permissions.toList())

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AccessImpl> {
        override fun createFromParcel(parcel: Parcel) = AccessImpl(parcel.createStringArrayList()!!.toSet())
        override fun newArray(size: Int) = arrayOfNulls<AccessImpl>(size)
    }
}

interface OrganizationSettings : Parcelable {
    val tippingEnabled: Boolean
    val installmentsEnabled: Boolean
}

class OrganizationSettingsImpl(
    override val tippingEnabled: Boolean,
    override val installmentsEnabled: Boolean
) : OrganizationSettings {

    override fun equals(other: Any?) = other is OrganizationSettingsImpl &&
        other.tippingEnabled == tippingEnabled && other.installmentsEnabled == installmentsEnabled

    override fun hashCode() = 31 * tippingEnabled.hashCode() + installmentsEnabled.hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans go out as one byte each, tipping first.
        parcel.writeByte(if (tippingEnabled) 1 else 0)
        parcel.writeByte(if (installmentsEnabled) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OrganizationSettingsImpl> {
        /**
         * Any nonzero byte reads back as true.
         */
        override fun createFromParcel(parcel: Parcel) =
            OrganizationSettingsImpl(parcel.readByte().toInt() != 0, parcel.readByte().toInt() != 0)
        override fun newArray(size: Int) = arrayOfNulls<OrganizationSettingsImpl>(size)
    }
}
