/*
 * Wraps a list of SelectOption values and parcels them as a count followed by each option in
 * order, reusing SelectOption's own parcel format.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable

data class SelectOptionList(var selectOptions: List<SelectOption>?) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt().let {
                mutableListOf<SelectOption>().apply {
                    // Counts down from the stored size, so a size of 3 reads exactly three options
                    // and 0 reads none.
                    for (i in it downTo 1) {
                        add(SelectOption.createFromParcel(parcel))
                    }
                }
            })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list is written as size 0, so it reads back as an empty list, not null.
        parcel.writeInt(selectOptions?.size ?: 0)
        selectOptions?.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SelectOptionList> {
        override fun createFromParcel(parcel: Parcel): SelectOptionList {
            return SelectOptionList(parcel)
        }

        override fun newArray(size: Int): Array<SelectOptionList?> {
            return arrayOfNulls(size)
        }
    }
}
