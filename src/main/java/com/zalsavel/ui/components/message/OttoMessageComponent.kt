package com.zalsavel.ui.components.message

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat

import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * ## OttoMessageComponent can be used to show default/error/info/warning/success messages
 * depending on its style.
 * The message can be a static message embedded in the screen or an interactive message
 * that is elevated above the rest of the screen.
 */
class OttoMessageComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in initAttributes during init. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var componentAttributes: OttoMessageComponentAttr

    /**
     * Order matters here. Attributes must be read first because the style setters check
     * componentAttributes.messageType. The layout must be inflated before initUI because every
     * setter looks up child views by id.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /**
     * Inflates the component's layout into this view.
     * @param context: context in which the view is inflated
     */
    private fun inflateView(context: Context) {
        // Attaching to this view makes the layout's children descendants of this component, and
        // every findViewById lookup in this class depends on that.
        inflate(context, R.layout.component_message, this)
    }

    /**
     * Extracts the component's attributes from the component tag and sets them
     * to the [componentAttributes] class variable.
     * @param attrs: list of attributes from the component's XML.
     */
    private fun initAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.OttoMessageComponent).apply {
            componentAttributes = OttoMessageComponentAttr(this)
        }
    }

    /**
     * Sets component's attributes in views such as message title, description, etc.
     */
    private fun initUI() {
        // Variables
        setMessageTypeAndStyle(
            messageType = componentAttributes.messageType,
            messageStyle = componentAttributes.messageStyle
        )
        // These run after the style has been applied, so an icon tint from XML replaces the
        // style's tint, but only when it is non-zero.
        setLeadingMessageIconDrawable(componentAttributes.leadingMessageIconDrawableResId)
        setLeadingMessageIconTint(componentAttributes.leadingMessageIconDrawableTintResColor)
        setTrailingMessageIconDrawable(componentAttributes.trailingMessageIconDrawableResId)
        setTrailingMessageIconTint(componentAttributes.trailingMessageIconDrawableTintResColor)
        setMessageTitleText(componentAttributes.messageTitleText)
        setMessageDescriptionText(componentAttributes.messageDescriptionText)

        // Accessibility
        setLeadingMessageIconContentDescription(
            componentAttributes.leadingMessageIconContentDescription
        )
        setTrainlingMessageIconContentDescription(
            componentAttributes.trailingMessageIconContentDescription
        )
        setMessageTitleContentDescription(componentAttributes.messageTitleContentDescription)
        setMessageDescriptionContentDescription(
            componentAttributes.messageDescriptionContentDescription
        )
        setMessageGroupContentDescription(componentAttributes.groupContentDescription)
    }

    private fun setDefaultStyle() {
        // Static messages get a bordered background. Interactive ones get a borderless background
        // and the elevation set in setInteractiveMessageStyle.
        if (componentAttributes.messageType == OttoMessageComponentTypes.STATIC) {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_default_border_small)
        } else {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_default)
        }
        setTintAndTextColor(
            iconTintColor = ResourcesCompat.getColor(resources, R.color.iconDefault, null),
            textColorResId = R.color.textDefault
        )
    }

    private fun setErrorStyle() {
        if (componentAttributes.messageType == OttoMessageComponentTypes.STATIC) {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_error_border_small)
        } else {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_error)
        }
        setTintAndTextColor(
            ResourcesCompat.getColor(resources, R.color.iconErrorSmall, null),
            textColorResId = R.color.textError
        )
    }

    private fun setInfoStyle() {
        if (componentAttributes.messageType == OttoMessageComponentTypes.STATIC) {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_info_border_small)
        } else {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_info)
        }
        setTintAndTextColor(
            ResourcesCompat.getColor(resources, R.color.iconInfo, null),
            textColorResId = R.color.textInfo
        )
    }

    /**
     * backgroundResId is a drawable resource id, and the new background replaces the previous one.
     */
    private fun setMessageStyleDrawable(backgroundResId: Int) {
        background = AppCompatResources.getDrawable(context, backgroundResId)
    }

    private fun setMessageTextColor(textColorResId: Int) {
        // Title and description always share one text color.
        getMessageTitleView().setTextColor(
            AppCompatResources.getColorStateList(context, textColorResId)
        )
        getMessageDescriptionView().setTextColor(
            AppCompatResources.getColorStateList(context, textColorResId)
        )
    }

    private fun setSuccessStyle() {
        if (componentAttributes.messageType == OttoMessageComponentTypes.STATIC) {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_success_border_small)
        } else {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_success)
        }
        setTintAndTextColor(
            iconTintColor = ResourcesCompat.getColor(
                resources, R.color.iconSuccessSmall, null
            ),
            textColorResId = R.color.textSuccess
        )
    }

    /**
     * iconTintColor is an already-resolved color value that goes straight to
     * ColorStateList.valueOf. textColorResId is a color resource id that AppCompatResources resolves
     * later. Passing one kind where the other is expected gives wrong colors with no error.
     */
    private fun setTintAndTextColor(iconTintColor: Int, textColorResId: Int) {
        setLeadingMessageIconTint(iconTintColor)
        setTrailingMessageIconTint(iconTintColor)
        setMessageTextColor(textColorResId)
    }

    private fun setWarningStyle() {
        if (componentAttributes.messageType == OttoMessageComponentTypes.STATIC) {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_warning_border_small)
        } else {
            setMessageStyleDrawable(R.drawable.background_corner_radius_medium_warning)
        }
        setTintAndTextColor(
            iconTintColor = ResourcesCompat.getColor(
                resources, R.color.iconWarningSmall, null
            ),
            textColorResId = R.color.textWarning
        )
    }

    /**
     * Returns the leading message icon view.
     * @return leading message icon view.
     */
    fun getLeadingMessageIconView(): ImageView {
        return findViewById<AppCompatImageView>(R.id.leading_message_icon)
    }

    /**
     * Returns the message description view.
     * @return message description view.
     */
    fun getMessageDescriptionView(): TextView {
        return findViewById<AppCompatTextView>(R.id.message_description)
    }

    /**
     * Returns the message title view.
     * @return message title view.
     */
    fun getMessageTitleView(): TextView {
        return findViewById<AppCompatTextView>(R.id.message_title)
    }

    /**
     * Returns the trailing message icon view.
     * @return [ImageView]
     */
    fun getTrailingMessageIconView(): ImageView {
        return findViewById<AppCompatImageView>(R.id.trailing_message_icon)
    }

    /**
     * Configures this view as an interactive/static message depending on the message
     * <type>, and with the style, icon, title and description given.
     * @property type the message type which can be static or interactive.
     * @property style the style of the message (default, error, info, warning, success) which
     * changes the background and the text colour.
     * @property icon the icon drawable resource id, shown leading for static messages and
     * trailing otherwise.
     * @property title the message view title.
     * @property description the message view description.
     */

    fun newInstance(
        type: OttoMessageComponentTypes,
        style: OttoMessageComponentStyles,
        icon: Int,
        title: String?,
        description: String?,
    ) {
        setMessageTypeAndStyle(type, style)
        // The icon goes in the leading slot for STATIC and the trailing slot otherwise. The other
        // slot keeps whatever icon it already showed.
        if (type == OttoMessageComponentTypes.STATIC) {
            setLeadingMessageIconDrawable(icon)
        } else {
            setTrailingMessageIconDrawable(icon)
        }
        setMessageTitleText(title)
        setMessageDescriptionText(description)
    }

    /**
     * Sets the component's style and UI attributes according to the given message style.
     * This is applied to interactive messages.
     * @property messageStyle the style of the message (default, error, info, warning, success)
     * which changes the background and the text color.
     */
    fun setInteractiveMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle
        // View.elevation exists only from API 21, so older devices show the interactive style
        // without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = resources.getDimension(R.dimen.drop_shadow_elevation_level2)
        }
        when (messageStyle) {
            OttoMessageComponentStyles.INFO -> setInfoStyle()
            OttoMessageComponentStyles.ERROR -> setErrorStyle()
            OttoMessageComponentStyles.SUCCESS -> setSuccessStyle()
            OttoMessageComponentStyles.WARNING -> setWarningStyle()
            OttoMessageComponentStyles.DEFAULT -> setDefaultStyle()
        }
    }

    /**
     * This method sets the leading message icon content description used by talkback.
     * @property contentDescription used by the accessibility system to describe the
     * icon view.
     */
    fun setLeadingMessageIconContentDescription(contentDescription: String?) {
        findViewById<AppCompatImageView>(R.id.leading_message_icon).contentDescription = contentDescription
    }

    /**
     * Sets a drawable icon inside the message replacing the current one.
     * @param drawableResId : drawable resource id
     */
    fun setLeadingMessageIconDrawable(drawableResId: Int) {
        // A resource id of 0 hides the icon through the visibility call below.
        findViewById<AppCompatImageView>(R.id.leading_message_icon)
            .setImageResource(drawableResId)
        findViewById<AppCompatImageView>(R.id.leading_message_icon)
            .setVisibilityVisibleOrGone(drawableResId != 0)
        // Add extra padding to message text when the icon isn't visible
        if (findViewById<AppCompatImageView>(R.id.leading_message_icon).visibility == GONE) {
            // Only the left padding becomes grid_2x while the icon is gone. Top, right and bottom
            // keep their current values.
            findViewById<ConstraintLayout>(R.id.message_text_box).setPadding(
                resources.getDimensionPixelSize(R.dimen.grid_2x),
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingTop,
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingRight,
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingBottom
            )
        }
    }

    /**
     * Sets a tint color to the icon view.
     * @param drawableTintResColor : drawable tint resource color
     */
    fun setLeadingMessageIconTint(drawableTintResColor: Int) {
        // A value of 0 leaves the current tint untouched, so a fully transparent color can't be
        // applied through this method.
        if (drawableTintResColor != 0) {
            ImageViewCompat.setImageTintList(
                findViewById<AppCompatImageView>(R.id.leading_message_icon),
                ColorStateList.valueOf(drawableTintResColor)
            )
        }
    }

    /**
     * This method sets the message description content description used by talkback.
     * @property contentDescription used by the accessibility system to describe the
     * message description view.
     */
    fun setMessageDescriptionContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.message_description).contentDescription = contentDescription
    }

    /**
     * Sets the message description text.
     * @param text description
     */
    fun setMessageDescriptionText(text: String?) {
        // Null and empty text both make the description GONE, so it takes no space in the layout.
        findViewById<AppCompatTextView>(R.id.message_description).text = text
        findViewById<AppCompatTextView>(R.id.message_description)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * This method sets the message group content description used by talkback.
     * @property contentDescription used by the accessibility system to describe
     * the whole component view.
     */
    fun setMessageGroupContentDescription(contentDescription: String?) {
        // Set on this container, so it describes the whole message rather than a single child
        // view.
        this.contentDescription = contentDescription
    }

    /**
     * This method sets the message title content description used by talkback.
     * @property contentDescription used by the accessibility system to describe the
     * message title view.
     */
    fun setMessageTitleContentDescription(contentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.message_title).contentDescription = contentDescription
    }

    /**
     * Sets the message title text.
     * @param text title
     */
    fun setMessageTitleText(text: String?) {
        // Null and empty text both make the title GONE, so it takes no space in the layout.
        findViewById<AppCompatTextView>(R.id.message_title).text = text
        findViewById<AppCompatTextView>(R.id.message_title)
            .setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Sets the message type (static/interactive) and its style.
     * @property messageType sets the component as static or interactive.
     * @property messageStyle sets the component style (default, error, warning, success, info)
     * which changes its background and text color.
     */
    fun setMessageTypeAndStyle(
        messageType: OttoMessageComponentTypes,
        messageStyle: OttoMessageComponentStyles,
    ) {
        // The type is stored before the style is applied because each style method chooses the
        // bordered or borderless background from componentAttributes.messageType.
        componentAttributes.messageType = messageType
        componentAttributes.messageStyle = messageStyle
        when (messageType) {
            OttoMessageComponentTypes.STATIC -> setStaticMessageStyle(messageStyle)
            OttoMessageComponentTypes.INTERACTIVE -> setInteractiveMessageStyle(messageStyle)
        }
    }

    /**
     * Sets the component's style and UI attributes according to the given message style.
     * This is applied to static messages.
     * @property messageStyle the style of the message (default, error, info, warning, success)
     * which changes the background and the text color.
     */
    fun setStaticMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle
        when (messageStyle) {
            OttoMessageComponentStyles.INFO -> setInfoStyle()
            OttoMessageComponentStyles.ERROR -> setErrorStyle()
            OttoMessageComponentStyles.SUCCESS -> setSuccessStyle()
            OttoMessageComponentStyles.WARNING -> setWarningStyle()
            OttoMessageComponentStyles.DEFAULT -> setDefaultStyle()
        }
    }

    /**
     * Sets a drawable icon inside the message replacing the current one.
     * @param drawableResId : drawable resource id
     */
    fun setTrailingMessageIconDrawable(drawableResId: Int) {
        // A resource id of 0 hides the icon through the visibility call below.
        findViewById<AppCompatImageView>(R.id.trailing_message_icon)
            .setImageResource(drawableResId)
        findViewById<AppCompatImageView>(R.id.trailing_message_icon)
            .setVisibilityVisibleOrGone(drawableResId != 0)
        // Add extra padding to message text when the icon isn't visible
        if (findViewById<AppCompatImageView>(R.id.trailing_message_icon).visibility == GONE) {
            // Only the right padding becomes grid_2x while the icon is gone. Left, top and bottom
            // keep their current values.
            findViewById<ConstraintLayout>(R.id.message_text_box).setPadding(
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingLeft,
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingTop,
                resources.getDimensionPixelSize(R.dimen.grid_2x),
                findViewById<ConstraintLayout>(R.id.message_text_box).paddingBottom
            )
        }
    }

    /**
     * Sets a tint color to the icon view.
     * @param tintColor : drawable tint color
     */
    fun setTrailingMessageIconTint(tintColor: Int) {
        if (tintColor != 0) {
            ImageViewCompat.setImageTintList(
                findViewById<AppCompatImageView>(R.id.trailing_message_icon),
                ColorStateList.valueOf(tintColor)
            )
        }
    }

    /**
     * This method sets the trailing message icon content description used by talkback.
     * @property contentDescription used by the accessibility system to describe the
     * message icon view.
     */
    fun setTrainlingMessageIconContentDescription(contentDescription: String?) {
        findViewById<AppCompatImageView>(R.id.trailing_message_icon).contentDescription = contentDescription
    }
}
