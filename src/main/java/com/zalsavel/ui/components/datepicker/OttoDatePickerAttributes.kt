/*
 * Copies the date picker component's XML attributes out of a TypedArray into mutable properties,
 * starting from defaults of SINGLE type, DEFAULT state, null texts and error resource 0. All reads
 * happen once in init, and the array is recycled at the end of init, so it can't be read again
 * after construction.
 */
package com.zalsavel.ui.components.datepicker

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

/**
 * Takes ownership of the TypedArray: init recycles it, so neither the caller nor this class may
 * read attrsTypedArray after the constructor returns.
 */
internal class OttoDatePickerAttributes(val attrsTypedArray: TypedArray) {

    var datePickerType: OttoDatePickerType = OttoDatePickerType.SINGLE

    var datePickerState: OttoDatePickerState = OttoDatePickerState.DEFAULT

    var dueDateHintText: String? = null

    var deliveryDateHintText: String? = null

    /**
     * Holds a string resource id rather than text; 0 means the error text attribute was absent.
     */
    var datePickerErrorText: Int = 0

    var dueDateHintTextFieldContentDescription: String? = null

    var deliveryDateHintTextFieldContentDescription: String? = null

    var rightIconContentDescription: String? = null

    var groupContentDescription: String? = null

    init {
        try {
            // The property's current default is passed as the fallback, so a missing attribute
            // keeps SINGLE; findByValue maps the stored int back to an enum entry.
            datePickerType =
                OttoDatePickerType.findByValue(
                    attrsTypedArray.getInt(
                        R.styleable.OttoDatePickerComponent_dp_type,
                        datePickerType.value
                    )
                )

            datePickerState =
                OttoDatePickerState.findByValue(
                    attrsTypedArray.getInt(
                        R.styleable.OttoDatePickerComponent_dp_state,
                        datePickerState.value
                    )
                )

            // getString yields null when the attribute isn't set, which leaves this hint unset.
            dueDateHintText =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextField)

            deliveryDateHintText =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextField)

            datePickerErrorText =
                attrsTypedArray.getResourceId(R.styleable.OttoDatePickerComponent_dp_errorText, 0)

            dueDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextFieldContentDescription)

            deliveryDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextFieldContentDescription)

            rightIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_rightIconContentDescription)

            groupContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_groupContentDescription)
        } finally {
            // Recycling in finally releases the array even if a lookup throws partway, leaving
            // later properties at their defaults.
            attrsTypedArray.recycle()
        }
    }
}
