/*
 * A Material date-picker validator that accepts dates from minDate to maxDate, both ends included,
 * and is written to and read from a Parcel along with the picker's constraints.
 */
package com.zalsavel.ui.components.datepicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

class RangeValidator(private val minDate: Long = 0L, private val maxDate: Long = 0L) : CalendarConstraints.DateValidator {

    override fun describeContents(): Int {
        return 0
    }

    override fun isValid(date: Long): Boolean {
        // With minDate 100 and maxDate 200, both 100 and 200 pass and 201 fails. With both
        // defaults, only 0 passes.
        return minDate <= date && maxDate >= date
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(minDate)
        parcel.writeLong(maxDate)
    }

    companion object CREATOR : Parcelable.Creator<RangeValidator> {
        override fun createFromParcel(parcel: Parcel): RangeValidator {
            // Arguments are evaluated left to right, so the first long read becomes minDate,
            // matching writeToParcel.
            return RangeValidator(parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<RangeValidator?> {
            return arrayOfNulls(size)
        }
    }
}
