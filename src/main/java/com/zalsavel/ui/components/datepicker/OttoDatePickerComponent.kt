/*
 * A ConstraintLayout view holding a due-date text field and a delivery-date text field, where the
 * delivery field is shown only when datePickerType is RANGE. Taps on either field, and the
 * accessibility long-click on the whole view, go to a single-date or a range-date listener chosen
 * by datePickerType. Construction reads the styled attributes into an OttoDatePickerAttributes,
 * inflates the layout, then applies the type, state, hints and content descriptions from those
 * attributes. Each visual state (default, success, error, disabled) is sent to both fields
 * together, and the fields' own saved state travels inside SavedState.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.TextFieldComponent
import com.zalsavel.ui.extentions.restoreChildViewStates
import com.zalsavel.ui.extentions.saveChildViewStates

class OttoDatePickerComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Filled by initAttributes before anything reads it. The private setters below also write back
     * into it, so it keeps the current hints, state and error text.
     */
    private lateinit var componentAttributes: OttoDatePickerAttributes
    /**
     * The initializer writes the backing field without running the setter, so the delivery field's
     * visibility is first set when initUI assigns the attribute value. The setter needs the
     * inflated layout because it looks up deliveryDateTextField.
     */
    var datePickerType = OttoDatePickerType.SINGLE
        set(value) {
            field = value
            when (value) {
                OttoDatePickerType.SINGLE -> deliveryDateTextField.visibility = View.GONE
                OttoDatePickerType.RANGE -> deliveryDateTextField.visibility = View.VISIBLE
            }
        }
    var singleDatePickerListener: SingleDateClickListener? = null
    var rangeDatePickerListener: RangeDateClickListener? = null

    /**
     * Order matters: attributes must be read before initUI uses them, and the layout must be
     * inflated before any step that looks up the text fields.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()

        initDatePickerTextField()
        initAccessibilityActions()
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_date_picker, this)
    }

    private fun initAccessibilityActions() {
        // Replaces the long-click accessibility action on the whole component, so a screen-reader
        // long press opens the picker the same way a tap on a field does.
        ViewCompat.replaceAccessibilityAction(
            this,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            null,
            object : AccessibilityViewCommand {
                override fun perform(
                    view: View,
                    arguments: AccessibilityViewCommand.CommandArguments?
                ): Boolean {
                    return onDatePickerClicked()
                }
            }
        )
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // The TypedArray is passed as a whole to OttoDatePickerAttributes to be parsed.
        context.obtainStyledAttributes(attrs, R.styleable.OttoDatePickerComponent)
            .also { attributes ->
                componentAttributes = OttoDatePickerAttributes(attributes)
            }
    }

    private fun initDatePickerTextField() {
        // Both fields get the same toggle, so tapping either one fires the listener for the
        // current type.
        setDatePickerToggle(findViewById<TextFieldComponent>(R.id.date_picker_due_date_textfield).getEditTextView())
        setDatePickerToggle(findViewById<TextFieldComponent>(R.id.date_picker_delivery_date_textfield).getEditTextView())
    }

    private fun initUI() {
        // Assigning through the property runs its setter, and that setter shows or hides the
        // delivery field.
        datePickerType = componentAttributes.datePickerType
        // Runs before setDatePickerErrorText. This works because the error resource is already
        // parsed into componentAttributes, and setDatePickerErrorText only stores the same value
        // again.
        setDatePickerState(componentAttributes.datePickerState)

        setDueDateHintText(componentAttributes.dueDateHintText)
        setDeliveryDateHintText(componentAttributes.deliveryDateHintText)
        setDatePickerErrorText(componentAttributes.datePickerErrorText)

        setDueDateHintTextFieldContentDescription(componentAttributes.dueDateHintTextFieldContentDescription)
        setDeliveryDateHintTextFieldContentDescription(componentAttributes.deliveryDateHintTextFieldContentDescription)
        setRightIconContentDescription(componentAttributes.rightIconContentDescription)

        setGroupContentDescription(componentAttributes.groupContentDescription)
    }

    /**
     * Takes focus, then always reports the event as handled, even when no listener is set for the
     * current type. A tap or accessibility action with a null listener is therefore consumed with
     * no effect.
     */
    private fun onDatePickerClicked(): Boolean {
        this.requestFocus()
        when (datePickerType) {
            OttoDatePickerType.SINGLE -> singleDatePickerListener?.onSingleDateClicked(this)
            OttoDatePickerType.RANGE -> rangeDatePickerListener?.onRangeDateClicked(this)
        }
        return true
    }

    private fun setDatePickerErrorText(errorTextResource: Int) {
        componentAttributes.datePickerErrorText = errorTextResource
    }

    private fun setDatePickerState(datePickerState: OttoDatePickerState) {
        componentAttributes.datePickerState = datePickerState
        when (datePickerState) {
            OttoDatePickerState.DEFAULT -> setDefaultState()
            OttoDatePickerState.SUCCESS -> setSuccessState()
            // With an error resource of 0 the ERROR state is stored, but neither field changes its
            // appearance.
            OttoDatePickerState.ERROR -> {
                if (componentAttributes.datePickerErrorText != 0)
                    setErrorState(componentAttributes.datePickerErrorText)
            }
            OttoDatePickerState.DISABLED -> setDisabledState()
        }
    }

    // A touch-up on the text field opens the picker instead of starting text input
    private fun setDatePickerToggle(textInput: TextInputEditText) = textInput.setOnTouchListener(object :
        View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Only ACTION_UP is consumed. Down and move events return false, so the field's
            // default handling still sees them, and performClick keeps the field's own click
            // handling running.
            if (event.action == MotionEvent.ACTION_UP) {
                textInput.performClick()
                onDatePickerClicked()
            }
            return event.action == MotionEvent.ACTION_UP
        }
    })

    /**
     * The hint is stored in componentAttributes and also set on the field's TextInputLayout.
     */
    private fun setDeliveryDateHintText(hintDeliveryDateText: String?) {
        componentAttributes.deliveryDateHintText = hintDeliveryDateText
        deliveryDateTextField.getTextInputLayoutView().hint = hintDeliveryDateText
    }

    private fun setDeliveryDateHintTextFieldContentDescription(deliveryDateHintTextFieldContentDescription: String?) {
        deliveryDateTextField.setTextFieldContentDescription(deliveryDateHintTextFieldContentDescription)
    }

    private fun setDueDateHintText(hintDueDateText: String?) {
        componentAttributes.dueDateHintText = hintDueDateText
        dueDateTextField.getTextInputLayoutView().hint = hintDueDateText
    }

    private fun setDueDateHintTextFieldContentDescription(dueDateHintTextFieldContentDescription: String?) {
        dueDateTextField.setTextFieldContentDescription(dueDateHintTextFieldContentDescription)
    }

    private fun setGroupContentDescription(groupContentDescription: String?) {
        this.contentDescription = groupContentDescription
    }

    /**
     * The end icons of both fields share one description.
     */
    private fun setRightIconContentDescription(rightIconContentDescription: String?) {
        dueDateTextField.getTextInputLayoutView().endIconContentDescription =
            rightIconContentDescription
        deliveryDateTextField.getTextInputLayoutView().endIconContentDescription =
            rightIconContentDescription
    }

    // Child states are kept in SavedState, so children are not saved or restored by id
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) =
        dispatchThawSelfOnly(container)

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) =
        dispatchFreezeSelfOnly(container)

    /**
     * Looked up on every access, so it is only valid after inflation.
     */
    val deliveryDateTextField: TextFieldComponent
        get() = findViewById(R.id.date_picker_delivery_date_textfield)

    /**
     * Reads and writes the delivery field's text. Setting it replaces whatever the user or an
     * earlier call entered.
     */
    var deliverDateText: String
        get() = deliveryDateTextField.getEditTextView().text.toString()
        set(date) {
            deliveryDateTextField.getEditTextView().setText(date)
        }

    val dueDateTextField: TextFieldComponent
        get() = findViewById(R.id.date_picker_due_date_textfield)

    var dueDateText: String
        get() = dueDateTextField.getEditTextView().text.toString()
        set(date) {
            dueDateTextField.getEditTextView().setText(date)
        }

    /**
     * Accepts either this component's SavedState or a plain parent state. For a SavedState, the
     * parent part is unwrapped first and then the children are restored.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            state.childrenStates?.let {
                restoreChildViewStates(it)
            }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Wraps the parent state and attaches the children's states, which dispatchSaveInstanceState
     * keeps out of the normal container.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val ss = SavedState(super.onSaveInstanceState())
        ss.childrenStates = this@OttoDatePickerComponent.saveChildViewStates()
        return ss
    }

    fun setDefaultState() {
        dueDateTextField.resetState()
        deliveryDateTextField.resetState()
    }

    /**
     * Sets the disabled flag on each field before applying its disabled styling.
     */
    fun setDisabledState() {
        dueDateTextField.disabled = true
        deliveryDateTextField.disabled = true
        dueDateTextField.setDisabledState()
        deliveryDateTextField.setDisabledState()
    }

    /**
     * Public entry point that skips the zero-resource check done by setDatePickerState.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        dueDateTextField.setErrorState(errorTextResource)
        deliveryDateTextField.setErrorState(errorTextResource)
    }

    fun setRangeDateClickerListener(clickListener: RangeDateClickListener? = null) {
        this.rangeDatePickerListener = clickListener
    }

    /**
     * Wraps the lambda in a RangeDateClickListener. It only fires while datePickerType is RANGE.
     */
    fun setRangeDateClickerListener(block: (OttoDatePickerComponent) -> Unit) {
        setRangeDateClickerListener(object : RangeDateClickListener {
            override fun onRangeDateClicked(datePickerComponent: OttoDatePickerComponent) {
                block(datePickerComponent)
            }
        })
    }


    fun setSingleDateClickerListener(clickListener: SingleDateClickListener? = null) {
        this.singleDatePickerListener = clickListener
    }

    /**
     * Wraps the lambda in a SingleDateClickListener. It only fires while datePickerType is SINGLE.
     */
    fun setSingleDateClickerListener(block: (OttoDatePickerComponent) -> Unit) {
        setSingleDateClickerListener(object : SingleDateClickListener {
            override fun onSingleDateClicked(datePickerComponent: OttoDatePickerComponent) {
                block(datePickerComponent)
            }
        })
    }

    fun setSuccessState() {
        dueDateTextField.setSuccessState()
        deliveryDateTextField.setSuccessState()
    }

    /**
     * The parcel holds the base state followed by the children SparseArray, and the Parcel
     * constructor reads them back in the same order.
     */
    class SavedState : BaseSavedState {
        var childrenStates: SparseArray<Parcelable?>? = null

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            childrenStates = source.readSparseArray(javaClass.classLoader)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            @Suppress("UNCHECKED_CAST")
            out.writeSparseArray(childrenStates as SparseArray<Any>)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    interface RangeDateClickListener {
        fun onRangeDateClicked(datePickerComponent: OttoDatePickerComponent)
    }

    interface SingleDateClickListener {
        fun onSingleDateClicked(datePickerComponent: OttoDatePickerComponent)
    }

}
