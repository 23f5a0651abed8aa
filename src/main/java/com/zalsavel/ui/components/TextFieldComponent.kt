/*
 * Wraps a Material TextInputLayout and its edit text, inflated from one of two layouts, into a
 * styled field with optional left and right icons, a clear button, a password visibility toggle
 * and four visual states. Construction first reads the styled attributes into private fields,
 * because the layout choice and every initial setting depend on them. It then inflates the layout,
 * looks up the inner layout and edit text, and applies those settings. The state field records
 * which of error, success, default or disabled styling was last applied, and the clear-button and
 * sandbox watchers read it to pick the right icon or decide whether to reset. Icons are rebuilt
 * from resource ids on each state change, and instance state is saved as a bundle of text, error
 * text and state name that is replayed on restore.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.android.sdk.core.R

/**
 * A Text Field Component.
 */
class TextFieldComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.TextFieldComponent_Otto
) : TextInputLayout(context, attrs, defStyleAttr) {

    /**
     * When set from tfc_sandbox, typed text drives the state: text containing success or error
     * switches the styling, as set up in setSandboxTextListener.
     */
    private var sandboxMode: Boolean = false

    /**
     * Picks the compact layout in inflateViews. It is only read before inflation, so changing it
     * later has no effect.
     */
    private var isSmall: Boolean = false

    /**
     * Attaches the clear-text watcher, touch listener and focus listener, and only during
     * construction.
     */
    private var enableClearButton: Boolean = false

    /**
     * Only read by setDisabledState, so setting it to true takes effect once that method is
     * called. Setting it back to false does not re-enable the field.
     */
    var disabled: Boolean = false

    /**
     * Notified after the clear button has emptied the text; null means no callback.
     */
    var textFieldClearClickedListener: TextFieldClearClickedListener? = null

    /**
     * Zero means no left icon. setLeftIconWithTint ignores ids that are not above zero, so state
     * changes then leave the start icon untouched.
     */
    @DrawableRes
    private var leftIconResId: Int = 0

    /**
     * The resting end icon. The clear, tick and password icons replace it, and each reset path
     * restores this id; when it is zero, whatever icon is showing stays.
     */
    @DrawableRes
    private var rightIconResId: Int = 0

    /**
     * Label from tfc_label, shown as the floating hint.
     */
    private var hintText : String? = null

    private var tfcContentDescription: String? = null

    private var leftIcon: Drawable? = null

    private var rightIcon: Drawable? = null

    private var leftIconDescription: String? = null

    private var rightIconDescription: String? = null

    /**
     * From tfc_requestFocus; when true the edit text takes focus at the end of setup.
     */
    private var requestFocus: Boolean = false

    private var helperText: String? = null

    private var textValue: String? = null

    /**
     * Raw InputType flags from tfc_inputType. The password toggle is attached only when the value
     * equals TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD exactly, so any extra flag skips the
     * toggle.
     */
    private var inputType: Int = 0

    /**
     * Starts at DEFAULT, is updated by the four state setters and is saved by name in
     * onSaveInstanceState.
     */
    private var state = State.DEFAULT

    /**
     * Attributes
     */
    private lateinit var attributes: TypedArray

    /**
     * Text Field Component -  Text input layout
     */
    private val textInputLayout: TextInputLayout

    /**
     * Text Field - Edit Text
     */
    private val textInputEditText: TextInputEditText

    /**
     * Order matters. Attributes are read before inflation because isSmall picks the layout, and
     * the child lookups need the inflated views. The TypedArray is recycled last and must not be
     * read afterwards.
     */
    init {
        attributes = context.obtainStyledAttributes(attrs, R.styleable.TextFieldComponent)
        initAttributes()
        inflateViews(context)

        // The component is itself a TextInputLayout, but hint, icons and state styling go to this
        // inner layout from the inflated XML.
        textInputLayout = findViewById(R.id.text_field_layout)
        textInputEditText = findViewById(R.id.text_field_edit_text)
        initChildViews(context)

        attributes.recycle()
    }

    /**
     * Choose which style to inflate.
     * @param context
     */
    private fun inflateViews(context: Context) {
        // Inflates into this view, so the child ids looked up in init come from whichever layout
        // was chosen.
        if (isSmall) {
            inflate(context, R.layout.text_field_small, this)
        } else if (!isSmall) {
            inflate(context, R.layout.text_field, this)
        }
    }

    private fun initAttributes() {
        // When an attribute is absent, each boolean defaults to false, each resource id to 0 and
        // each string to null.
        with(attributes) {
            sandboxMode = getBoolean(R.styleable.TextFieldComponent_tfc_sandbox, false)
            isSmall = getBoolean(R.styleable.TextFieldComponent_tfc_useSmall, false)
            enableClearButton = getBoolean(R.styleable.TextFieldComponent_tfc_enableClearButton, false)
            disabled = getBoolean(R.styleable.TextFieldComponent_tfc_disabled, false)
            requestFocus = getBoolean(R.styleable.TextFieldComponent_tfc_requestFocus, false)
            leftIconResId = getResourceId(R.styleable.TextFieldComponent_tfc_leftIcon, 0)
            rightIconResId = getResourceId(R.styleable.TextFieldComponent_tfc_rightIcon, 0)
            leftIconDescription = getString(R.styleable.TextFieldComponent_tfc_leftIcon_description)
            rightIconDescription = getString(R.styleable.TextFieldComponent_tfc_rightIcon_description)
            tfcContentDescription = getString(R.styleable.TextFieldComponent_tfc_contentDescription)
            helperText = getString(R.styleable.TextFieldComponent_tfc_helperText)
            textValue = getString(R.styleable.TextFieldComponent_tfc_textValue)
            inputType = getInt(R.styleable.TextFieldComponent_tfc_inputType, 0)
            hintText = getString(R.styleable.TextFieldComponent_tfc_label)
        }
    }

    /**
     * Set initial state for text field component
     * E.g. set icons, typeface, listeners.
     */
    private fun initChildViews(context: Context) {

        // Font loading is skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        }

        textInputLayout.hint = hintText
        textInputLayout.setHintTextAppearance(R.style.TextFieldComponent_Hint)

        // The default of 0 is InputType.TYPE_NULL.
        textInputEditText.inputType = inputType

            // Both icons start with the default tint; a zero id leaves that side without an icon.
            setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))

        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))

        if (enableClearButton) setClearTextFieldButton(textInputEditText)
        // The toggle is only attached for plain text passwords. If the clear button is also enabled,
        // this replaces its touch listener, because setOnTouchListener keeps only the last
        // listener. Both text watchers stay attached.
        if (inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) setPasswordVisibilityToggle(textInputEditText)


        if (sandboxMode) {
            setSandboxTextListener(textInputEditText)
        }

        if (requestFocus) textInputEditText.requestFocus()

        // These setters run after the watchers are attached, so their text change fires them. For
        // example, a tfc_textValue in a clear-button field shows the cross icon at once.
        setHelperText(helperText)
        setTextValue(textValue)
        setTextFieldContentDescription(tfcContentDescription)

        // Called last so the disabled tint overrides the icons set above. It does nothing unless
        // tfc_disabled was true.
        setDisabledState()
    }

    /**
     * Display clear text button when text has been entered. Upon pressing
     * the button, remove text from field.
     * @param editText the TextInputEditText
     */
    private fun setClearTextFieldButton(editText: TextInputEditText) {
        // Shows the cross only while there is text and the state is DEFAULT. In any other case the
        // resting right icon is restored with the default tint, including while in SUCCESS or
        // ERROR.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {

                val editTextHasValue = editable?.isNotEmpty()!!

                if (editTextHasValue && state == State.DEFAULT)
                    setRightIconWithTint(R.drawable.otto_icon_circles_circle_cross_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
                else setRightIconWithTint(rightIconResId, ContextCompat.getColor(editText.context, R.color.iconDefault))
            }
        })
        // Returning true on a hit consumes the release so the edit text does not also handle it.
        // Every other event returns false and passes through.
        editText.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // A release at or beyond the start of the right compound padding counts as a
                    // press on the end icon. Both sides are in the edit text's own coordinates.
                    if (event.x >= editText.width - editText.compoundPaddingRight) {

                        editText.requestFocus()
                        // Clearing fires the watcher above, which restores the resting right icon
                        // before the listener is notified.
                        editText.setText("")

                        if (textFieldClearClickedListener != null) {
                            textFieldClearClickedListener!!.onClearTextFieldClicked()
                        }

                        return true
                    }
                }

                return false
            }
        })
        // On gaining focus the cross appears only if there is text; on losing focus the resting
        // icon returns. For example, focusing a field holding abc reaches the final line and shows
        // the cross, and leaving it restores rightIconResId. This listener does not check state.
        editText.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    val editTextHasValue = textInputEditText.text != null && textInputEditText.text!!.isNotEmpty()
                    if (!editTextHasValue) {
                        setRightIconWithTint(rightIconResId, ContextCompat.getColor(editText.context, R.color.iconDefault))
                        return
                    }
                } else {
                    setRightIconWithTint(rightIconResId, ContextCompat.getColor(editText.context, R.color.iconDefault))
                    return
                }
                setRightIconWithTint(R.drawable.otto_icon_circles_circle_cross_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
            }
        }
    }

    /**
     * Display password visibility toggle when password field when text has
     * been entered in the fields.
     * @param editText the TextInputEditText
     */
    private fun setPasswordVisibilityToggle(editText: TextInputEditText) {

        // This is captured by both listeners below and starts hidden, matching the password input type.
        var isPasswordVisible = false

        // Sets the screen font on the edit text itself; skipped in the editor preview.
        if (!editText.isInEditMode) {
            editText.typeface = ResourcesCompat.getFont(editText.context, R.font.zen_screen)
        }


        // Shows the show icon whenever text is present and the password is hidden. It never
        // removes the icon when the text is emptied, and while the password is visible the hide
        // icon set by the toggle stays.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {

                val editTextHasValue = editable != null && editable.isNotEmpty()

                if (editTextHasValue && !isPasswordVisible) {
                    setRightIconWithTint(R.drawable.otto_icon_symbols_show_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
                }
            }
        })

        // On a release over the end icon, flips between the hidden and visible password variations
        // and swaps the icon to match. For example, the first tap sets VISIBLE_PASSWORD, shows the
        // hide icon and marks the password visible; a second tap reverses all three.
        editText.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.x >= editText.width - editText.compoundPaddingRight) {
                    editText.requestFocus()

                    if (isPasswordVisible) {
                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        setRightIconWithTint(R.drawable.otto_icon_symbols_show_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
                        isPasswordVisible = false
                    } else {
                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        setRightIconWithTint(R.drawable.otto_icon_symbols_hide_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
                        isPasswordVisible = true
                    }

                    return@setOnTouchListener true
                }

                return@setOnTouchListener false
            } else return@setOnTouchListener false
        }
    }

    /**
     * Sets state/text on sand box text field component.
     * @param editText the TextInputEditText
     */
    private fun setSandboxTextListener(editText: TextInputEditText) {
        // The checks are ordered, so text containing both words counts as success. Text with
        // neither word resets only from ERROR or SUCCESS, and empty text changes nothing. For
        // example, typing error switches to ERROR at the last letter, and deleting back to erro
        // resets to DEFAULT.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                val editTextHasValue = editable?.isNotEmpty()!!

                if (editTextHasValue) {
                    when {
                        editable?.contains("success") == true -> {
                            setSuccessState()
                        }
                        editable?.contains("error") == true -> {
                            setErrorState(R.string.text_field_error_text)
                        }
                        state == State.ERROR || state == State.SUCCESS -> resetState()
                    }
                }
            }
        })
    }

    /**
     * Maps a saved state back to its setter. errorText is only used for ERROR, and DISABLED
     * applies only if disabled is true.
     */
    private fun setState(state: State, errorText: String? = null) = when (state) {
        State.ERROR -> setErrorState(errorText)
        State.SUCCESS -> setSuccessState()
        State.DEFAULT -> resetState()
        State.DISABLED -> setDisabledState()
    }

    /**
     * Saves only this view's own state, not its children's. Instances that share the inflated
     * child ids therefore do not overwrite one another's child state, and the text travels in the
     * bundle from onSaveInstanceState instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchThawSelfOnly(container)
    }

    /**
     * Get Edit Text View.
     */
    fun getEditTextView(): TextInputEditText {
        return textInputEditText
    }

    /**
     * Reads the current edit text contents as a String.
     */
    fun getText(): String {
        return getEditTextView().text.toString()
    }

    fun getTextInputLayoutView(): TextInputLayout {
        return textInputLayout
    }

    /**
     * Wraps the base state in a bundle with the text, error text and state name. The error text
     * only matters on restore when the saved state is ERROR.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        bundle.putString(PARAM_TEXT_VALUE, getText())
        bundle.putString(PARAM_ERROR_TEXT_VALUE, getTextInputLayoutView().error.toString())
        bundle.putString(PARAM_STATE, state.name)
        return bundle
    }

    /**
     * Inside this method, state means the parameter and not the field. The text is restored first,
     * so the watchers fire before the state setter and the setter's icons are applied last. For
     * example, a saved ERROR with the error text Required reapplies the red styling and message.
     * The base class receives its own nested state.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            setTextValue(state.getString(PARAM_TEXT_VALUE))
            val stateValue = state.getString(PARAM_STATE)
            if (stateValue != null) {
                setState(State.valueOf(stateValue), state.getString(PARAM_ERROR_TEXT_VALUE))
            }
            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Reset Text Field Component to default state.
     */
    fun resetState() {
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.actionPrimaryBorderSelected))
        textInputLayout.setHintTextAppearance(R.style.TextFieldComponent_Hint)
        textInputLayout.setHelperTextTextAppearance(R.style.TextFieldComponent_Helper)
        textInputLayout.isErrorEnabled = false
        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        state = State.DEFAULT
    }

    /**
     * Text Field Component disabled state.
     */
    fun setDisabledState() {
        // Applies only once: when already DISABLED the block is skipped, and nothing here
        // re-enables the field when disabled is false.
        if (disabled) {
            if (state != State.DISABLED) {
                textInputEditText.isFocusableInTouchMode = false
                textInputEditText.isClickable = false
                textInputEditText.isLongClickable = false
                textInputEditText.isEnabled = false
                textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, R.color.actionSecondaryBackgroundDisabled))
                textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.textfield_border_selector))
                val iconDisabledColor = ContextCompat.getColor(context, R.color.iconDisabled)
                setRightIconWithTint(rightIconResId, iconDisabledColor)
                setLeftIconWithTint(leftIconResId, iconDisabledColor)
                state = State.DISABLED
            }
        }
    }

    /**
     * Text Field Component error state.
     *
     * @param errorTextResource to display.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        // Looks up the string and delegates; an empty resource string leaves the state unchanged.
        if (!context.getString(errorTextResource).isNullOrEmpty()) {
            setErrorState(context.getString(errorTextResource))
        }
    }

    /**
     * Text Field Component error state.
     *
     * @param errorTextValue to display.
     */
    fun setErrorState(errorTextValue: String?) {
        // Null or empty text leaves the state unchanged. The activated and non-activated entries
        // use the same colour, so the stroke and error text stay red whatever the activation
        // state.
        if (!errorTextValue.isNullOrEmpty()) {

            val colorStateStates = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )

            val strokeColors = intArrayOf(
                ContextCompat.getColor(context, R.color.borderError),
                ContextCompat.getColor(context, R.color.borderError)
            )

            val textColors = intArrayOf(
                ContextCompat.getColor(context, R.color.textError),
                ContextCompat.getColor(context, R.color.textError)
            )

            textInputLayout.setBoxStrokeErrorColor(ColorStateList(colorStateStates, strokeColors))
            textInputLayout.setErrorTextColor(ColorStateList(colorStateStates, textColors))

            textInputLayout.error = errorTextValue

            // Only the error icon and the left icon tint change here; the right icon is left as it
            // was.
            textInputLayout.errorIconDrawable = VectorDrawableCompat.create(resources, R.drawable.otto_icon_circles_warning_s, context.theme)
            setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))

            // The error label is found by id and given top padding of grid_1x; the nullable lookup
            // skips the padding if the label is not found.
            val textinputError: AppCompatTextView? = findViewById(R.id.textinput_error)
            textinputError?.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
            state = State.ERROR
        }
    }

    /**
     * Set helper text below the text field.
     */
    override fun setHelperText(helperText: CharSequence?) {
        // Null or blank text is ignored, so this cannot clear existing helper text. Helper text is
        // enabled before the non-null lookup of its view below.
        if (helperText != null && !helperText.isBlank()) {
            // Make sure helper text field is valid when calling setter
            textInputLayout.isHelperTextEnabled = true
            textInputLayout.helperText = helperText
            val helperTextView: AppCompatTextView = findViewById(R.id.textinput_helper_text)
            helperTextView.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
    }

    /**
     * Set left icon.
     *
     * @param iconResId Resource id of the icon to set.
     * @param tintColor Colour for icon
     */
    fun setLeftIconWithTint(@DrawableRes iconResId: Int, tintColor: Int) {
        // Ids of zero or below are ignored and leave the current start icon. The drawable is
        // mutated so tinting it does not affect other uses of the same resource. The tint list
        // holds one colour for both activation states, and the direct tint below applies the same
        // colour to the drawable itself.
        if (iconResId > 0) {

            val vectorDrawableCompat =
                VectorDrawableCompat.create(context.resources, iconResId, context.theme)

            // Wrapping it to use DrawableCompat
            val drawable = DrawableCompat.wrap(vectorDrawableCompat!!).mutate()

            val colorStateStates = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )

            val tintColors = intArrayOf(
                tintColor,
                tintColor
            )

            textInputLayout.startIconDrawable = drawable
            textInputLayout.setStartIconTintList(ColorStateList(colorStateStates, tintColors))
            textInputLayout.setStartIconContentDescription(leftIconDescription)
            leftIcon = drawable

            // Below API 21 a colour filter with SRC_IN stands in for the tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(drawable, tintColor);
            } else {
                drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set right icon.
     *
     * @param iconResId id of the icon to set.
     * @param tintColor Colour for icon
     */
    fun setRightIconWithTint(@DrawableRes iconResId: Int, tintColor: Int) {
        // Built the same way as the left icon, but it switches the end icon to custom mode and
        // records the drawable in rightIcon.
        if (iconResId > 0) {

            val vectorDrawableCompat =
                VectorDrawableCompat.create(context.resources, iconResId, context.theme)

            // Wrapping it to use DrawableCompat
            val drawable = DrawableCompat.wrap(vectorDrawableCompat!!).mutate()

            val colorStateStates = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )

            val tintColors = intArrayOf(
                tintColor,
                tintColor
            )

            // The mode is set before the drawable so that the drawable is kept.
            textInputLayout.endIconMode = END_ICON_CUSTOM
            textInputLayout.endIconDrawable = drawable
            textInputLayout.setEndIconTintList(ColorStateList(colorStateStates, tintColors))
            textInputLayout.setEndIconContentDescription(rightIconDescription)
            rightIcon = drawable

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(drawable, tintColor);
            } else {
                drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Text Field Component success state.
     */
    fun setSuccessState() {
        // The tick replaces whatever right icon is showing, and the left icon takes the success
        // tint when one is set.
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderSuccess))
        textInputLayout.setHintTextAppearance(R.style.TextFieldComponent_Hint_Success)
        textInputLayout.setHelperTextTextAppearance(R.style.TextFieldComponent_Helper_Success)
        setRightIconWithTint(R.drawable.otto_icon_circles_circle_tick_s, ContextCompat.getColor(context, R.color.iconSuccessSmall))
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall))
        state = State.SUCCESS
    }

    /**
     * Set TextInputLayout ContentDescription
     */
    fun setTextFieldContentDescription(contentDescription: String?) {
        // Set on the inner layout, not on this component.
        textInputLayout.contentDescription = contentDescription
    }

    /**
     * Passing null empties the field. Each call fires the text watchers attached in
     * initChildViews.
     */
    fun setTextValue(textValue: String?) {
        textInputEditText.setText(textValue)
    }


    /**
     * Called from the clear button's touch listener after the text has been emptied.
     */
    interface TextFieldClearClickedListener {
        fun onClearTextFieldClicked()
    }

    /**
     * Saved by constant name and restored with valueOf, so renaming a constant breaks restoring
     * previously saved state.
     */
    enum class State(val state: String) {
        ERROR("error"),
        SUCCESS("success"),
        DEFAULT("default"),
        DISABLED("disabled")
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
     * the same key.
     */
    companion object {
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_TEXT_VALUE = "textValue"
        private const val PARAM_STATE = "state"
    }
}
