package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * A checkable control for selection of options. The super class, [SelectControlComponent] contains the common
 * logic for the checkable states and it handles the content. Each subclass represents a UI for
 * toggling the checked state of [SelectControlComponent], eg [SwitchComponent].
 */
open class SelectControlComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(
    context,
    attrs,
    defStyleAttr
), Checkable {

    /**
     * Interface definition for a callback to be invoked when the checked state of a SelectControl is changed.
     */
    interface OnCheckedChangeListener {

        /**
         * Called when the checked state of a [SelectControlComponent] has changed.
         * @param buttonView The [SelectControlComponent] whose state has changed.
         * @param isChecked The new checked state of [buttonView].
         */
        fun onCheckedChanged(buttonView: View, isChecked: Boolean)
    }

    private var attributes: TypedArray

    private val listeners: MutableList<OnCheckedChangeListener> = ArrayList()

    private var label: String? = null
    private var error: Boolean = false
    private var checked: Boolean = false

    private var selectControlDefaultContentDescription: String? = null
    private var selectControlErrorContentDescription: String? = null

    /**
     * The runtime class's simple name, so a subclass reports its own name. It is also the spoken
     * fallback text when no label is set.
     */
    override fun getAccessibilityClassName(): String? = this::class.simpleName

    init {
        // The styled attributes are read below, after the layout is inflated.
        attributes = context.obtainStyledAttributes(attrs, R.styleable.SelectControlComponent)
        // Must come before the label and indicator setup, because both look up views in this
        // layout.
        inflate(context, R.layout.select_control, this)
        label = attributes.getString(R.styleable.SelectControlComponent_scc_label)
        isEnabled = attributes.getBoolean(R.styleable.SelectControlComponent_android_enabled, isEnabled)
        error = attributes.getBoolean(R.styleable.SelectControlComponent_scc_error, error)
        // Writes the field directly rather than calling setChecked, so no listener fires and
        // nothing redraws. The indicator is synced explicitly below.
        checked = attributes.getBoolean(R.styleable.SelectControlComponent_android_checked, isChecked)
        isClickable = attributes.getBoolean(R.styleable.SelectControlComponent_android_clickable, true)
        selectControlDefaultContentDescription = attributes.getString(R.styleable.SelectControlComponent_scc_contentDescription)
        selectControlErrorContentDescription = attributes.getString(R.styleable.SelectControlComponent_scc_errorContentDescription)
        attributes.recycle()
        isFocusable = true

        // In a subclass this runs the overriding method before the subclass's own fields are
        // initialised.
        toggleIndicatorVisibility()
        initUI()
    }

    private fun initUI() {
        setLabelText(label)
        setAccessibleTouchTarget()
    }

    /**
     * Register a callback to be invoked when the checked state of this button changes.
     * @param onCheckedChangeListener Callback to be invoked when the checked state is changed.
     */
    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.add(onCheckedChangeListener)
    }

    /**
     * Get the  CharSequence label describing the [SelectControlComponent]
     * @return the label of the [SelectControlComponent]
     */
    fun getLabelText(): CharSequence {
        return findViewById<AppCompatTextView>(R.id.select_control_label).text
    }

    /**
     * @return `true` or `false` depending if the [SelectControlComponent] is checked
     *
     */
    override fun isChecked(): Boolean = checked

    /**
     * Reserves two extra slots so both the error and checked states fit. mergeDrawableStates needs
     * that room in the array.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (error) {
            mergeDrawableStates(drawableState, SelectControlComponent.STATE_ERROR)
        }

        if (isChecked) {
            mergeDrawableStates(drawableState, SelectControlComponent.STATE_CHECKED)
        }

        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(event)
        // Lets TalkBack announce the checked state along with the event.
        event?.isChecked = isChecked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info?.isCheckable = true
        info?.isChecked = isChecked
        // TalkBack reads the label, or the runtime class name when there is no label.
        info?.text = label ?: accessibilityClassName
    }

    override fun performClick(): Boolean {
        // We have to do the same as super, toggle and then call our click listeners
        toggle()
        return super.performClick()
    }

    /**
     * Remove all the currently registered OnCheckedChangeListeners
     */
    fun removeAllOnCheckChangeListeners() {
        listeners.clear()
    }

    /**
     * Remove the registered [OnCheckedChangeListener]
     * @param onCheckedChangeListener The registered listener to be removed
     */
    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.remove(onCheckedChangeListener)
    }

    /**
     * Change the checked state of the [SelectControlComponent] to the given value.
     * If this value differs from the current checked state, the callback [OnCheckedChangeListener.onCheckedChanged]
     * will be invoked. Called by {@link #toggle()}.
     * @param checked True or False if the [SelectControlComponent] is checked
     */
    override fun setChecked(checked: Boolean) {
        // Setting the current value again is a no-op: no callbacks, no animation and no redraw.
        if (this.checked != checked) {
            this.checked = checked
            // Listeners run before the indicator and drawable state update, but isChecked already
            // returns the new value.
            listeners.forEach { it.onCheckedChanged(this, this.checked) }
            toggleIndicatorVisibility()
            refreshDrawableState()
        }
    }

    /**
     * Sets the content description of the [SelectControlComponent]. Voiceover/TalkBack will read this string out loud,
     * this is also known as a label.
     * @param contentDescription The content description to be set to the [SelectControlComponent]. To return to the default
     * accessibility behaviour of this control the content description should be left blank.
     */
    fun setDefaultContentDescription(contentDescription: String?) {
        selectControlDefaultContentDescription = contentDescription
        // Both setters store the text and also apply it straight away, whatever the current error
        // state.
        this.contentDescription = contentDescription
    }

    /**
     * Sets the content description of the [SelectControlComponent] when in error state. Voiceover/TalkBack will read this
     * string out loud, this is also known as a label.
     * @param contentDescription The content description to be set to the [SelectControlComponent] when in error state.
     */
    fun setErrorContentDescription(contentDescription: String?) {
        selectControlErrorContentDescription = contentDescription
        this.contentDescription = contentDescription
    }

    /**
     *
     * Set the error state of the [SelectControlComponent]
     * @param isError True or False depending if the [SelectControlComponent] is in an error state
     */
    fun setErrorState(isError: Boolean) {
        error = isError
        // Switches to the stored description for the new state. A null stored value clears the
        // content description.
        if (error) {
            setErrorContentDescription(selectControlErrorContentDescription)
        } else {
            setDefaultContentDescription(selectControlDefaultContentDescription)
        }
        // Re-runs onCreateDrawableState so selectors pick up the scc_error state.
        refreshDrawableState()
    }

    /**
     * Sets the label of the [SelectControlComponent]
     * @param label The [SelectControlComponent] label
     */
    fun setLabelText(label: String?) {
        this.label = label
        findViewById<AppCompatTextView>(R.id.select_control_label).text = label
        // The label is hidden (GONE) for both null and empty text.
        findViewById<AppCompatTextView>(R.id.select_control_label).setVisibilityVisibleOrGone(!(label == null || label.isEmpty()))
    }

    /**
     * Change the checked state of the [SelectControlComponent] to the inverse of its current state.
     */
    override fun toggle() {
        // Goes through setChecked so listeners, the indicator and the drawable state all update.
        isChecked = !checked
    }

    /**
     * This method should change the visibility of the indicator when the checked state has changed.
     * Called by {@link #setChecked(boolean)}.
     */
    open fun toggleIndicatorVisibility() {
        // The indicator is only shown while checked.
        if (!checked) {
            findViewById<CheckableImageView>(R.id.select_control_indicator).visibility = View.GONE
        } else {
            findViewById<CheckableImageView>(R.id.select_control_indicator).visibility = View.VISIBLE
            // The indicator's drawable must be null or an AnimatedVectorDrawableCompat, otherwise
            // this cast throws.
            val drawable = findViewById<CheckableImageView>(R.id.select_control_indicator).drawable as AnimatedVectorDrawableCompat?
            if (drawable != null) {
                drawable.start()
            }
        }
    }

    companion object {
        /**
         * A custom state, so drawable selectors can style the error case like any platform state.
         */
        private val STATE_ERROR = intArrayOf(R.attr.scc_error)
        private val STATE_CHECKED = intArrayOf(android.R.attr.state_checked)
    }
}
