/*
 * Builds a list-row widget that inflates its own child layout and shows, hides and positions a
 * leading icon or text, leading and trailing text columns of up to two rows each, optional custom
 * views, and a trailing icon. Construction reads styled attributes into componentAttributes,
 * inflates the layout, and then initUI passes each attribute to a public setter. Each text or
 * custom-layout setter toggles visibility at three levels: the view, its row container and its
 * column container. It then calls resetUIAlignment, which rebuilds vertical constraints from
 * whatever is visible at that moment. componentAttributes holds the row type and horizontal mode,
 * and the four custom-view fields record which rows hold custom content.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

class OttoListItemComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by setLeadingPrimaryCustomLayout. Because inflate is given the primary container as
     * its root, the stored value is that container. When it is non-null, setLeadingPrimaryText
     * keeps the primary container visible even if its text is empty.
     */
    var leadingPrimaryCustomView: View? = null

    /**
     * Counterpart for the leading secondary row. It is read by setLeadingSecondaryText when
     * deciding the secondary container's visibility.
     */
    var leadingSecondaryCustomView: View? = null

    /**
     * Counterpart for the trailing primary row. It is read by setTrailingPrimaryText.
     */
    var trailingPrimaryCustomView: View? = null

    /**
     * Counterpart for the trailing secondary row. It is read by setTrailingSecondaryText.
     */
    var trailingSecondaryCustomView: View? = null

    /**
     * These accessors run findViewById on every read and cache nothing. They return the children
     * that inflateView attached, so reading them before inflation throws, because the declared
     * types are non-null.
     */
    val leadingIconView: ImageView
        get() = findViewById(R.id.list_item_leading_icon_imageview)

    val leadingTextView: TextView
        get() = findViewById(R.id.list_item_leading_text_textview)

    val leadingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_primary_text_textview)

    val leadingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_secondary_text_textview)

    val leadingContainer: View
        get() = findViewById(R.id.list_item_leading_container)

    val trailingPrimarySecondaryContainer: View
        get() = findViewById(R.id.list_item_trailing_primary_secondary_container)

    val trailingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_primary_text_textview)

    val trailingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_secondary_text_textview)

    val trailingIconView: ImageView
        get() = findViewById(R.id.list_item_trailing_icon_imageview)

    /**
     * The getter and setter both go through componentAttributes, so neither may be used before
     * initAttributes has run. The setter applies min height and padding on every assignment. It
     * sets a background only for INTERACTIVE, so switching to NON_INTERACTIVE leaves any earlier
     * background in place.
     */
    var listItemType: ListItemTypes
        get() = componentAttributes.listItemType
        set(listItemType) {
            componentAttributes.listItemType = listItemType

            // Resolved to pixels on each assignment. Horizontal padding is the same in both modes;
            // only the vertical padding and min height differ.
            val listItemPadding = resources.getDimensionPixelSize(R.dimen.grid_2x)
            val nonInteractiveVerticalPadding = resources.getDimensionPixelSize(R.dimen.grid_1p5x)
            val listItemLargeMinHeight = resources.getDimensionPixelSize(R.dimen.grid_8x)
            val listItemSmallMinHeight = resources.getDimensionPixelSize(R.dimen.grid_6x)

            when (listItemType) {
                ListItemTypes.INTERACTIVE -> {
                    minHeight = listItemLargeMinHeight
                    setPadding(
                        listItemPadding,
                        listItemPadding,
                        listItemPadding,
                        listItemPadding
                    )
                    // With resolveRefs set to true, the theme attribute is followed to a concrete
                    // drawable resource id. That id gives the row the theme's standard pressed or
                    // selected feedback.
                    val typedValue = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                    setBackgroundResource(typedValue.resourceId)
                }
                ListItemTypes.NON_INTERACTIVE -> {
                    minHeight = listItemSmallMinHeight
                    setPadding(
                        listItemPadding,
                        nonInteractiveVerticalPadding,
                        listItemPadding,
                        nonInteractiveVerticalPadding
                    )
                }
            }
        }

    /**
     * Filled once by initAttributes and shared by the listItemType property, initUI,
     * setTrailingIconDrawable and the horizontal-mode methods.
     */
    private lateinit var componentAttributes: OttoListItemComponentAttributes

    /**
     * The order is required. initUI reads componentAttributes, and every setter it calls looks up
     * children by id, so both the attributes and the inflated layout must exist first.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        // Passing this as the root attaches the layout's children directly under this
        // ConstraintLayout. That is why their ids can be found, and constrained, on this view.
        inflate(context, R.layout.component_list_item, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // Reads only the OttoListItemComponent styleable set from the XML attributes. With no
        // attributes present, the wrapper is still built from an empty TypedArray.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoListItemComponent)
        componentAttributes = OttoListItemComponentAttributes(typedArray)
    }

    private fun initUI() {
        // Assigns the stored type back to itself so that the setter's padding, min-height and
        // background side effects run. It comes before setTrailingIconDrawable, which checks the
        // type.
        listItemType = componentAttributes.listItemType
        // Horizontal weights and the leading alignment are applied before any text. Each text
        // setter that follows calls resetUIAlignment, which can then replace the leading
        // container's vertical constraints.
        setListItemHorizontalMode(componentAttributes.listItemHorizontalMode, componentAttributes.leadingHorizontalWeight)
        setLeadingIconSize(componentAttributes.listItemLeadingIconSize)
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)

        setLeadingIconDrawable(componentAttributes.leadingIconDrawableResId)
        setLeadingIconTint(componentAttributes.leadingIconDrawableTintResColor)
        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextResColor)
        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextResColor)
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        // Runs after setLeadingPrimaryText. That setter therefore saw leadingPrimaryCustomView as
        // null and may have hidden the container, which this call then forces visible again. The
        // same order holds for the other three rows.
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)

        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextResColor)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)

        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextResColor)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)

        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextResColor)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)

        setTrailingIconDrawable(componentAttributes.trailingIconDrawableResId)
        setTrailingIconTint(componentAttributes.trailingIconDrawableTintResColor)

        // Content descriptions are set last. Empty or null values clear any description on the
        // views.
        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)
        setGroupContentDescription(componentAttributes.listItemGroupContentDescription)
    }

    // A side counts as two rows when both its primary and secondary containers are shown.
    private fun isDoubleRows(): Boolean {
        // Only rows whose containers are VISIBLE count, so the result reflects the last visibility
        // the setters left. The leading side is checked first and returns early.
        val leadingPrimaryContainer = findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container)
        val isLeadingPrimaryVisible = leadingPrimaryContainer.visibility == VISIBLE
        if (isLeadingPrimaryVisible) {
            val leadingSecondaryContainer =
                findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container)
            if (leadingSecondaryContainer.visibility == VISIBLE) {
                return true
            }
        }
        val trailingPrimaryContainer = findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container)
        val isTrailingPrimaryVisible = trailingPrimaryContainer.visibility == VISIBLE
        if (isTrailingPrimaryVisible) {
            val trailingSecondaryContainer =
                findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container)
            if (trailingSecondaryContainer.visibility == VISIBLE) {
                return true
            }
        }
        return false
    }

    /**
     * Rebuilt from the current constraints each time: clone copies them, and applyTo writes the
     * edited set back to the children. Every text, custom-layout and trailing-icon setter calls
     * this, so the layout follows the latest visibility. Example: leading primary "Title" plus
     * secondary "Sub" with the trailing column shown counts as double rows, so both bottom
     * constraints are cleared. With only "Title", the leading container and column are pinned to
     * the parent's top and bottom, which replaces a TOP or BOTTOM choice made by
     * setLeadingContainerAlignment.
     */
    fun resetUIAlignment() {
        val isDoubleRows = isDoubleRows()
        val isTrailingTextColumnVisible =
            trailingPrimarySecondaryContainer.visibility == VISIBLE
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        if (isDoubleRows) {
            // With two rows, the leading column loses its bottom link and is placed by its
            // remaining constraints, so it can grow downward.
            constraintSet.clear(
                R.id.list_item_leading_primary_secondary_container,
                ConstraintSet.BOTTOM
            )
        } else {
            // With one row, both edges are linked to the parent, which centers the leading
            // container vertically.
            constraintSet.connect(
                R.id.list_item_leading_container,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            constraintSet.connect(
                R.id.list_item_leading_container,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_leading_primary_secondary_container,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
        }
        // The trailing icon loses its bottom link only when there are two rows and the trailing
        // text column is visible. In every other case it is pinned to the parent's bottom.
        if (isDoubleRows && isTrailingTextColumnVisible) {
            constraintSet.clear(
                R.id.list_item_trailing_icon_imageview,
                ConstraintSet.BOTTOM
            )
        } else {
            constraintSet.connect(
                R.id.list_item_trailing_icon_imageview,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
        }
        constraintSet.applyTo(this)
    }

    /**
     * A resource id of 0 clears the image and hides the icon. The leading container stays visible
     * if the icon is shown or the leading text is non-empty. Example: id 0 with leading text "A"
     * hides the icon but keeps the container.
     */
    fun setLeadingIconDrawable(drawableResId: Int) {
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).setImageResource(drawableResId)
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview)
            .setVisibilityVisibleOrGone(drawableResId != 0)
        findViewById<ConstraintLayout>(R.id.list_item_leading_container)
            .setVisibilityVisibleOrGone(
                drawableResId != 0 || !findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview).text.isNullOrEmpty()
            )
    }

    /**
     * The value goes straight into ColorStateList.valueOf as an ARGB color. A value of 0 therefore
     * leaves the current tint unchanged rather than applying a transparent tint.
     */
    fun setLeadingIconTint(drawableTintResColor: Int) {
        if (drawableTintResColor == 0) return
        ImageViewCompat.setImageTintList(
            findViewById(R.id.list_item_leading_icon_imageview),
            ColorStateList.valueOf(drawableTintResColor)
        )
    }

    /**
     * Mirrors the drawable setters. Here the container's visibility depends on this text and on
     * the icon's current visibility.
     */
    fun setLeadingText(text: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview).text = text
        findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        findViewById<ConstraintLayout>(R.id.list_item_leading_container)
            .setVisibilityVisibleOrGone(
                !text.isNullOrEmpty() || findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).visibility == VISIBLE
            )
    }

    /**
     * A value of 0 means "keep the current color", so a fully transparent color cannot be set
     * through this method.
     */
    fun setLeadingTextColor(textColor: Int) {
        if (textColor == 0) return
        findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview).setTextColor(textColor)
    }

    /**
     * Visibility flows upward. The text view shows if the text is non-empty. The primary row shows
     * if it has text or a custom view. The leading column shows if either of its rows is visible.
     * Example: null text, no custom view and a visible secondary row hide the primary row but keep
     * the column.
     */
    fun setLeadingPrimaryText(text: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_primary_text_textview).text = text
        findViewById<AppCompatTextView>(R.id.list_item_leading_primary_text_textview)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingPrimaryCustomView != null)
        findViewById<ConstraintLayout>(R.id.list_item_leading_primary_secondary_container)
            .setVisibilityVisibleOrGone(
                findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container).visibility == VISIBLE ||
                    findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container).visibility == VISIBLE
            )
        resetUIAlignment()
    }

    /**
     * A value of 0 is skipped, as in the other color setters.
     */
    fun setLeadingPrimaryTextColor(textColor: Int) {
        if (textColor == 0) return
        findViewById<AppCompatTextView>(R.id.list_item_leading_primary_text_textview).setTextColor(textColor)
    }

    /**
     * A null style leaves the text view's current appearance unchanged. Applying a style can
     * replace a color set earlier, which is why initUI applies the color before the appearance.
     */
    fun setLeadingPrimaryTexAppearance(textAppearance: Int?) {
        if (textAppearance == null) return
        TextViewCompat.setTextAppearance(
            findViewById(R.id.list_item_leading_primary_text_textview),
            textAppearance
        )
    }

    /**
     * A null or 0 layout is ignored. The layout is inflated and appended to the primary container
     * after its existing children. Each call adds another copy and removes nothing added before.
     */
    fun setLeadingPrimaryCustomLayout(customLayout: Int?) {
        if (customLayout == null || customLayout == 0) return
        leadingPrimaryCustomView = LayoutInflater.from(context).inflate(
            customLayout,
            findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container)
        )
        findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container)
            .setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * Same three-level visibility logic as setLeadingPrimaryText, applied to the secondary row of
     * the leading column.
     */
    fun setLeadingSecondaryText(text: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_secondary_text_textview).text = text
        findViewById<AppCompatTextView>(R.id.list_item_leading_secondary_text_textview)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingSecondaryCustomView != null)
        findViewById<ConstraintLayout>(R.id.list_item_leading_primary_secondary_container)
            .setVisibilityVisibleOrGone(
                findViewById<LinearLayoutCompat>(R.id.list_item_leading_primary_container).visibility == VISIBLE ||
                    findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container).visibility == VISIBLE
            )
        resetUIAlignment()
    }

    /**
     * A value of 0 is skipped.
     */
    fun setLeadingSecondaryTextColor(textColor: Int) {
        if (textColor == 0) return
        findViewById<AppCompatTextView>(R.id.list_item_leading_secondary_text_textview)
            .setTextColor(textColor)
    }

    /**
     * A null style is ignored.
     */
    fun setLeadingSecondaryTexAppearance(textAppearance: Int?) {
        if (textAppearance == null) return
        TextViewCompat.setTextAppearance(
            findViewById(R.id.list_item_leading_secondary_text_textview),
            textAppearance
        )
    }

    /**
     * Appends into the secondary container and forces that container visible. It then re-runs the
     * alignment, because a new second row can make isDoubleRows true.
     */
    fun setLeadingSecondaryCustomLayout(customLayout: Int?) {
        if (customLayout == null || customLayout == 0) return
        leadingSecondaryCustomView = LayoutInflater.from(context).inflate(
            customLayout,
            findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container)
        )
        findViewById<LinearLayoutCompat>(R.id.list_item_leading_secondary_container)
            .setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * Trailing counterpart of setLeadingPrimaryText. The trailing column's visibility also
     * decides, in resetUIAlignment, whether the trailing icon keeps its bottom link.
     */
    fun setTrailingPrimaryText(text: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_trailing_primary_text_textview).text = text
        findViewById<AppCompatTextView>(R.id.list_item_trailing_primary_text_textview)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingPrimaryCustomView != null)
        findViewById<ConstraintLayout>(R.id.list_item_trailing_primary_secondary_container)
            .setVisibilityVisibleOrGone(
                findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container).visibility == VISIBLE ||
                    findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container).visibility == VISIBLE
            )
        resetUIAlignment()
    }

    /**
     * A value of 0 is skipped.
     */
    fun setTrailingPrimaryTextColor(textColor: Int) {
        if (textColor == 0) return
        findViewById<AppCompatTextView>(R.id.list_item_trailing_primary_text_textview).setTextColor(textColor)
    }

    /**
     * A null style is ignored.
     */
    fun setTrailingPrimaryTexAppearance(textAppearance: Int?) {
        if (textAppearance == null) return
        TextViewCompat.setTextAppearance(
            findViewById(R.id.list_item_trailing_primary_text_textview),
            textAppearance
        )
    }

    /**
     * Same behavior as the leading custom-layout setter, but for the trailing primary container.
     */
    fun setTrailingPrimaryCustomLayout(customLayout: Int?) {
        if (customLayout == null || customLayout == 0) return
        trailingPrimaryCustomView = LayoutInflater.from(context).inflate(
            customLayout,
            findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container)
        )
        findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container)
            .setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * Same three-level visibility logic, applied to the trailing secondary row.
     */
    fun setTrailingSecondaryText(text: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_trailing_secondary_text_textview).text = text
        findViewById<AppCompatTextView>(R.id.list_item_trailing_secondary_text_textview)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingSecondaryCustomView != null)
        findViewById<ConstraintLayout>(R.id.list_item_trailing_primary_secondary_container)
            .setVisibilityVisibleOrGone(
                findViewById<LinearLayoutCompat>(R.id.list_item_trailing_primary_container).visibility == VISIBLE ||
                    findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container).visibility == VISIBLE
            )
        resetUIAlignment()
    }

    /**
     * A value of 0 is skipped.
     */
    fun setTrailingSecondaryTextColor(textColor: Int) {
        if (textColor == 0) return
        findViewById<AppCompatTextView>(R.id.list_item_trailing_secondary_text_textview)
            .setTextColor(textColor)
    }

    /**
     * A null style is ignored.
     */
    fun setTrailingSecondaryTexAppearance(textAppearance: Int?) {
        if (textAppearance == null) return
        TextViewCompat.setTextAppearance(
            findViewById(R.id.list_item_trailing_secondary_text_textview),
            textAppearance
        )
    }

    /**
     * Appends into the trailing secondary container and forces it visible before realigning.
     */
    fun setTrailingSecondaryCustomLayout(customLayout: Int?) {
        if (customLayout == null || customLayout == 0) return
        trailingSecondaryCustomView = LayoutInflater.from(context).inflate(
            customLayout,
            findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container)
        )
        findViewById<LinearLayoutCompat>(R.id.list_item_trailing_secondary_container)
            .setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * Acts only on INTERACTIVE rows and non-zero ids, judged by the type at call time. This method
     * never hides the icon. A row switched to INTERACTIVE later needs this method called again to
     * show one.
     */
    fun setTrailingIconDrawable(drawableResId: Int) {
        if (componentAttributes.listItemType != ListItemTypes.INTERACTIVE || drawableResId == 0) return

        findViewById<AppCompatImageView>(R.id.list_item_trailing_icon_imageview)
            .setImageResource(drawableResId)

        findViewById<AppCompatImageView>(R.id.list_item_trailing_icon_imageview)
            .setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * A null value clears the icon's accessibility label.
     */
    fun setTrailingIconContentDescription(contentDescription: String?) {
        findViewById<AppCompatImageView>(R.id.list_item_trailing_icon_imageview).contentDescription =
            contentDescription
    }

    /**
     * A value of 0 leaves the current tint unchanged. Any other value is used directly as an ARGB
     * color.
     */
    fun setTrailingIconTint(tintColor: Int) {
        if (tintColor == 0) return

        ImageViewCompat.setImageTintList(
            findViewById(R.id.list_item_trailing_icon_imageview),
            ColorStateList.valueOf(tintColor)
        )
    }

    /**
     * Stores the mode and sets the horizontal weights of both text columns. The weights are
     * relative to each other. leadingHorizontalWeight is used only in CUSTOM mode.
     */
    fun setListItemHorizontalMode(
        listItemHorizontalMode: ListItemHorizontalModes,
        leadingHorizontalWeight: Float = 0f,
    ) {
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode
        val set = ConstraintSet()
        set.clone(this)
        when (listItemHorizontalMode) {
            // This gives a 62/38 split between the leading and trailing columns, and
            // LARGE_TRAILING the mirrored 38/62.
            ListItemHorizontalModes.LARGE_LEADING -> {
                set.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 6.2f)
                set.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 3.8f)
            }
            ListItemHorizontalModes.LARGE_TRAILING -> {
                set.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 3.8f)
                set.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 6.2f)
            }
            // The trailing weight is 10 minus the leading weight. Example: a leading weight of 4
            // gives weights 4 and 6, a 40/60 split. The default of 0 gives the whole share to the
            // trailing column.
            ListItemHorizontalModes.CUSTOM -> {
                set.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    leadingHorizontalWeight
                )
                set.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    10 - leadingHorizontalWeight
                )
            }
        }
        set.applyTo(this)
    }

    /**
     * Both vertical links are cleared first so that no earlier alignment survives. CENTER links
     * both edges. A later resetUIAlignment in single-row state reapplies top and bottom links,
     * which centers the container.
     */
    fun setLeadingContainerAlignment(type: ListItemLeadingContainerAlignment) {
        val set = ConstraintSet()
        set.clone(this)
        set.clear(R.id.list_item_leading_container, ConstraintSet.TOP)
        set.clear(R.id.list_item_leading_container, ConstraintSet.BOTTOM)
        when (type) {
            ListItemLeadingContainerAlignment.TOP -> {
                set.connect(
                    R.id.list_item_leading_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
            }
            ListItemLeadingContainerAlignment.CENTER -> {
                set.connect(
                    R.id.list_item_leading_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
                set.connect(
                    R.id.list_item_leading_container, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
            }
            ListItemLeadingContainerAlignment.BOTTOM -> {
                set.connect(
                    R.id.list_item_leading_container, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
            }
        }
        set.applyTo(this)
    }

    /**
     * SMALL reads icon_size_small, MEDIUM reads grid_3x and LARGE reads grid_5x. The same pixel
     * value is written to both width and height, so the icon box is square.
     */
    fun setLeadingIconSize(type: ListItemIconSize) {
        val size = when (type) {
            ListItemIconSize.SMALL -> {
                resources.getDimensionPixelSize(R.dimen.icon_size_small)
            }
            ListItemIconSize.MEDIUM -> {
                resources.getDimensionPixelSize(R.dimen.grid_3x)
            }
            ListItemIconSize.LARGE -> {
                resources.getDimensionPixelSize(R.dimen.grid_5x)
            }
        }
        // Changes the icon's existing layoutParams object in place instead of assigning new
        // params.
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).layoutParams.width =
            size
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).layoutParams.height =
            size
    }

    /**
     * These setters only set accessibility labels; a null value clears one. Each targets a single
     * child view and changes no visibility or layout.
     */
    fun setLeadingIconContentDescription(contentDescription: String?) {
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).contentDescription =
            contentDescription
    }

    fun setLeadingTextContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview).contentDescription =
            contentDescription
    }

    fun setLeadingPrimaryTextContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_primary_text_textview).contentDescription =
            contentDescription
    }

    fun setLeadingSecondaryTextContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_leading_secondary_text_textview).contentDescription =
            contentDescription
    }

    fun setTrailingPrimaryTextContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_trailing_primary_text_textview).contentDescription =
            contentDescription
    }

    fun setTrailingSecondaryTextContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.list_item_trailing_secondary_text_textview).contentDescription =
            contentDescription
    }

    /**
     * Labels the whole row. Explicit labels on the children, set by the methods above, still apply
     * to those children.
     */
    fun setGroupContentDescription(contentDescription: String?) {
        this@OttoListItemComponent.contentDescription = contentDescription
    }

    /**
     * Reflects the last mode passed to setListItemHorizontalMode, or the XML value if that method
     * was never called after construction.
     */
    fun getListItemHorizontalMode() = componentAttributes.listItemHorizontalMode

    /**
     * Overload for a Drawable object; null plays the role that id 0 plays in the resource version.
     * Visibility is decided the same way, from this drawable and the current leading text.
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview).setImageDrawable(
            drawable
        )
        findViewById<AppCompatImageView>(R.id.list_item_leading_icon_imageview)
            .setVisibilityVisibleOrGone(drawable != null)
        findViewById<ConstraintLayout>(R.id.list_item_leading_container)
            .setVisibilityVisibleOrGone(
                drawable != null || !findViewById<AppCompatTextView>(R.id.list_item_leading_text_textview).text.isNullOrEmpty()
            )
    }
}
