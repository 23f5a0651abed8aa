/*
 * Holds one selectable entry with its name, description, optional icon resource, state and UUID,
 * and flattens it into an Android Parcel. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them, with each nullable Int or enum preceded by a 1/0 presence flag.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SelectOption(val name: String?,
                        val description: String?,
                        val iconResId: Int?,
                        var state: SelectOptionState? = SelectOptionState.DEFAULT,
                        val uuid : UUID? = UUID.randomUUID()) : Parcelable {

    /**
     * Reads name, description, icon flag then value, state flag then name, then UUID; a state
     * written as null comes back null rather than DEFAULT.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() else null,
            if (parcel.readInt() != 0) SelectOptionState.valueOf(parcel.readString()!!) else null,
            parcel.readSerializable() as UUID?)


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeInt(iconResId?.run { 1 }
                ?: 0)
        iconResId?.run { parcel.writeInt(iconResId) }
        state?.run { parcel.writeInt(1) }
                ?: parcel.writeInt(0)
        state?.run { parcel.writeString(state!!.name) }
        parcel.writeSerializable(uuid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SelectOption> {
        override fun createFromParcel(parcel: Parcel): SelectOption {
            return SelectOption(parcel)
        }

        override fun newArray(size: Int): Array<SelectOption?> {
            return arrayOfNulls(size)
        }
    }
}
