/*
 * Turns the attributes set on an OttoListItemComponent into plain fields. The constructor copies
 * each value out of the TypedArray once and recycles the array in a finally block, so the array is
 * recycled even if a read throws. The fields stay writable after construction.
 */
package com.zalsavel.ui.components.listitem

import android.content.res.TypedArray

import com.zalsavel.android.sdk.core.R

/**
 * Reads the OttoListItemComponent styleable once and recycles it. Unset colours stay 0 and unset
 * text appearances and custom layouts stay null, which the component's setters skip.
 */
internal class OttoListItemComponentAttributes(attrs: TypedArray) {
    /**
     * Each field starts at the default it keeps when its attribute is unset. For the enums, that
     * default's ordinal is the fallback the init block reads.
     */
    var listItemType = ListItemTypes.NON_INTERACTIVE
    var listItemHorizontalMode = ListItemHorizontalModes.LARGE_LEADING
    /**
     * Stays 0f unless li_leadingHorizontalWeight is set.
     */
    var leadingHorizontalWeight = 0f
    var listItemLeadingIconSize = ListItemIconSize.MEDIUM
    var listItemLeadingContainerAlignment = ListItemLeadingContainerAlignment.CENTER
    /**
     * Drawable ids are 0 when unset, which is the fallback passed to getResourceId.
     */
    var leadingIconDrawableResId = 0
    /**
     * Holds the colour itself, resolved by getColor into an ARGB int rather than a resource id,
     * and is 0 when unset. The other ResColor fields work the same way.
     */
    var leadingIconDrawableTintResColor = 0
    /**
     * Texts and content descriptions stay null when unset, because TypedArray.getString returns
     * null for a missing attribute.
     */
    var leadingText: String? = null
    var leadingTextResColor = 0
    var leadingPrimaryText: String? = null
    var leadingPrimaryTextResColor = 0
    /**
     * Null rather than 0 when unset, through resourceOrNull. Every TextAppearance and CustomLayout
     * field works the same way.
     */
    var leadingPrimaryTextAppearance: Int? = null
    var leadingPrimaryCustomLayout: Int? = null
    var leadingSecondaryText: String? = null
    var leadingSecondaryTextResColor = 0
    var leadingSecondaryTextAppearance: Int? = null
    var leadingSecondaryCustomLayout: Int? = null
    var trailingPrimaryText: String? = null
    var trailingPrimaryTextResColor = 0
    var trailingPrimaryTextAppearance: Int? = null
    var trailingPrimaryCustomLayout: Int? = null
    var trailingSecondaryText: String? = null
    var trailingSecondaryTextResColor = 0
    var trailingSecondaryTextAppearance: Int? = null
    var trailingSecondaryCustomLayout: Int? = null
    var trailingIconDrawableResId = 0
    var trailingIconDrawableTintResColor = 0
    var leadingIconContentDescription: String? = null
    var leadingTextContentDescription: String? = null
    var leadingPrimaryTextContentDescription: String? = null
    var leadingSecondaryTextContentDescription: String? = null
    var trailingPrimaryTextContentDescription: String? = null
    var trailingSecondaryTextContentDescription: String? = null
    var trailingIconContentDescription: String? = null
    var listItemGroupContentDescription: String? = null

    init {
        try {
            with(attrs) {
                // The stored integer indexes values() directly. Example: li_type 0 gives
                // INTERACTIVE, while an unset li_type falls back to NON_INTERACTIVE's ordinal 1
                // and returns NON_INTERACTIVE. A value of 2 or more throws
                // ArrayIndexOutOfBoundsException, and the finally block still recycles.
                listItemType = ListItemTypes.values()[getInt(R.styleable.OttoListItemComponent_li_type, listItemType.ordinal)]
                listItemHorizontalMode = ListItemHorizontalModes.values()[getInt(R.styleable.OttoListItemComponent_li_horizontalMode, listItemHorizontalMode.ordinal)]
                leadingHorizontalWeight = getFloat(R.styleable.OttoListItemComponent_li_leadingHorizontalWeight, 0f)
                listItemLeadingIconSize = ListItemIconSize.values()[getInt(R.styleable.OttoListItemComponent_li_leadingIconSize, listItemLeadingIconSize.ordinal)]
                listItemLeadingContainerAlignment = ListItemLeadingContainerAlignment.values()[getInt(R.styleable.OttoListItemComponent_li_leadingContainerAlignment, listItemLeadingContainerAlignment.ordinal)]
                leadingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_leadingIconSrc, 0)
                // getColor accepts both a colour literal and a reference to a colour resource, and
                // returns the resolved value.
                leadingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_leadingIconTint, 0)
                leadingText = getString(R.styleable.OttoListItemComponent_li_leadingText)
                leadingTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingTextColor, 0)
                leadingPrimaryText = getString(R.styleable.OttoListItemComponent_li_leadingPrimaryText)
                leadingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingPrimaryTextColor, 0)
                leadingPrimaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_li_leadingPrimaryTextAppearance)
                leadingPrimaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_li_leadingPrimaryCustomLayout)
                leadingSecondaryText = getString(R.styleable.OttoListItemComponent_li_leadingSecondaryText)
                leadingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingSecondaryTextColor, 0)
                leadingSecondaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_li_leadingSecondaryTextAppearance)
                leadingSecondaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_li_leadingSecondaryCustomLayout)
                trailingPrimaryText = getString(R.styleable.OttoListItemComponent_li_trailingPrimaryText)
                trailingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingPrimaryTextColor, 0)
                trailingPrimaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_li_trailingPrimaryTextAppearance)
                trailingPrimaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_li_trailingPrimaryCustomLayout)
                trailingSecondaryText = getString(R.styleable.OttoListItemComponent_li_trailingSecondaryText)
                trailingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingSecondaryTextColor, 0)
                trailingSecondaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_li_trailingSecondaryTextAppearance)
                trailingSecondaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_li_trailingSecondaryCustomLayout)
                trailingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_trailingIconSrc, 0)
                trailingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_trailingIconTint, 0)
                leadingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingIconContentDescription)
                leadingTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingTextContentDescription)
                leadingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingPrimaryTextContentDescription)
                leadingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingSecondaryTextContentDescription)
                trailingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingPrimaryTextContentDescription)
                trailingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingSecondaryTextContentDescription)
                trailingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingIconContentDescription)
                listItemGroupContentDescription = getString(R.styleable.OttoListItemComponent_li_groupContentDescription)
            }
        } finally {
            // A recycled TypedArray must not be read again, which is why every value is copied
            // into a field before this point.
            attrs.recycle()
        }
    }

    /**
     * getResourceId gives 0 for a missing attribute, and 0 is not a valid resource id, so it
     * becomes null. Example: with no li_trailingPrimaryCustomLayout, trailingPrimaryCustomLayout
     * is null.
     */
    private fun TypedArray.resourceOrNull(index: Int): Int? = getResourceId(index, 0).takeIf { it != 0 }
}
