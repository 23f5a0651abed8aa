/*
 * Reads the message component's XML attributes from a TypedArray once, at construction, into
 * mutable fields that start at defaults. The init block fills each field in turn and then recycles
 * the array, so the caller must not use that TypedArray afterwards. As a data class with a single
 * constructor property, its equals, hashCode and copy depend only on attrsTypedArray, not on the
 * fields read from it.
 */
package com.zalsavel.ui.components.message

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

internal data class OttoMessageComponentAttr(val attrsTypedArray: TypedArray) {

    /*
    * Initializers
    * */

    var messageStyle: OttoMessageComponentStyles = OttoMessageComponentStyles.DEFAULT
    var messageType: OttoMessageComponentTypes = OttoMessageComponentTypes.STATIC
    var leadingMessageIconDrawableResId: Int = 0
    var leadingMessageIconDrawableTintResColor: Int = 0
    var trailingMessageIconDrawableResId: Int = 0
    var trailingMessageIconDrawableTintResColor: Int = 0
    var messageTitleText: String? = null
    var messageDescriptionText: String? = null
    var leadingMessageIconContentDescription: String? = null
    var trailingMessageIconContentDescription: String? = null
    var messageTitleContentDescription: String? = null
    var messageDescriptionContentDescription: String? = null
    var groupContentDescription: String? = null

    /*
    * init block
    * */

    init {
        try {
            // The current default's value is passed as the fallback, so when msg_style is absent
            // findByValue receives OttoMessageComponentStyles.DEFAULT.value; msg_type below works
            // the same way with STATIC.
            messageStyle = OttoMessageComponentStyles.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoMessageComponent_msg_style,
                    messageStyle.value
                )
            )
            messageType = OttoMessageComponentTypes.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoMessageComponent_msg_type,
                    messageType.value
                )
            )
            // getResourceId returns the fallback 0 when the attribute is missing, so 0 means no
            // icon was set. getColor likewise yields 0 for an unset tint, and what it stores is a
            // resolved color int, not a resource id.
            leadingMessageIconDrawableResId =
                attrsTypedArray.getResourceId(R.styleable.OttoMessageComponent_msg_leadingIconSrc, 0)
            leadingMessageIconDrawableTintResColor =
                attrsTypedArray.getColor(R.styleable.OttoMessageComponent_msg_leadingIconTint, 0)
            trailingMessageIconDrawableResId =
                attrsTypedArray.getResourceId(R.styleable.OttoMessageComponent_msg_trailingIconSrc, 0)
            trailingMessageIconDrawableTintResColor =
                attrsTypedArray.getColor(R.styleable.OttoMessageComponent_msg_trailingIconTint, 0)
            // getString returns null for any of these text attributes that is not set, so each
            // text and content description field stays nullable.
            messageTitleText =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleText)
            messageDescriptionText =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionText)
            leadingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_leadingIconContentDescription)
            trailingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_trailingIconContentDescription)
            messageTitleContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleContentDescription)
            messageDescriptionContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionContentDescription)
            groupContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_groupContentDescription)
        } finally {
            // Sitting in finally, the recycle runs even when a read throws, and it runs exactly
            // once per construction.
            attrsTypedArray.recycle()
        }
    }
}
