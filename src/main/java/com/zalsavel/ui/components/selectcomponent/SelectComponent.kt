/*
 * Turns a Material TextInputLayout into a non-editable select field that opens a list of options
 * when tapped. During construction it reads the styled attributes, inflates one of two layouts and
 * sets up the inner AutoCompleteTextView as a tap target. A tap opens either the
 * AutoCompleteTextView dropdown (popover display with a single-select type) or a dialog fragment
 * (dialog display or multi-select type). Picks from the adapter or the dialog come back through
 * the callback interfaces this class implements; each one updates the shown text and icon, moves
 * the field to the populated state and then notifies the caller's listener. setSelectOptionList
 * must run before any tap or any read of selectedOptions, because it creates the lateinit adapter
 * and dialog.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AutoCompleteTextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.android.sdk.core.R

/**
 * Kotlin runs property initializers and init blocks in the order they are declared, so every field
 * default above (for example state = DEFAULT) is set before the init block at the bottom reads the
 * attributes.
 */
class SelectComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextInputLayout(context, attrs, defStyleAttr), SelectComponentAdapter.OnSingleItemClicked,
    SelectComponentDialogFragment.OnDialogSingleItemClicked,
    SelectComponentDialogFragment.OnDialogMultipleItemsSelected {

    // Private Fields
    private var titleResId: Int? = null
    /**
     * Resource id from sc_multiCtaTitle, or 0 when the attribute is absent; it is passed unchanged
     * to the dialog fragment.
     */
    private var multiCtaTitleResId: Int? = null
    /**
     * End icon shown in the default, populated and disabled states, chosen in initAttributes from
     * the display mode; 0 until then, and setIconWithTint ignores 0.
     */
    private var iconResId = 0
    private var scContentDescription: String? = null
    private var scNavigationIconContentDescription: String? = null
    private var scCTAContentDescription: String? = null
    /**
     * True only for Type.MULTI; it makes every tap open the dialog and sends preselected options
     * down the multi-select path.
     */
    private var isMultiSelect: Boolean = false
    /**
     * Set only from sc_disabled; setDisabledState does nothing unless this is true.
     */
    private var disabled = false
    private var helperText: String? = null
    private var hintText: String? = null
    /**
     * When true, initChildViews gives the text view focus during construction.
     */
    private var requestFocus = false
    private var isSmall = false
    /**
     * Decides what a popover tap does: only ACTIVE makes the next tap close the list instead of
     * opening it.
     */
    private var state: State = State.DEFAULT
    private var display = Display.POPOVER
    private var type = Type.SINGLE

    /**
     * Valid only inside the init block, which recycles it at the end; reading it later fails.
     */
    private var attributes: TypedArray

    private val selectButtonTextView: AutoCompleteTextView
    private val selectButtonLayout: TextInputLayout

    /**
     * Unset until setSelectOptionList runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectOptionList: SelectOptionList
    /**
     * Replaced with a new instance each time a list is set; onSelectFieldClicked reuses that
     * instance for every later tap.
     */
    internal lateinit var selectComponentDialog: SelectComponentDialogFragment
        private set
    internal lateinit var selectAdapter: SelectComponentAdapter
        private set

    /**
     * Throws when called before setSelectOptionList because the field is lateinit.
     */
    fun getSelectOptionList(): SelectOptionList = selectOptionList

    // OnSingleItemClicked Interface
    private var onSingleItemClickedListener: OnSingleItemClicked? = null

    // Input: Set the SingleItem listener
    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        this.onSingleItemClickedListener = listener
    }

    // Pass through: returning single item clicked
    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        // setText runs setPopulatedState first, which closes the dropdown and clears any error
        // before the chosen name is shown.
        setText(option.name)
        setItemIcon(option.iconResId)
        // With no listener registered, only the field's look changes.
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    // Pass through: returning single item clicked from the dialog
    override fun dialogSingleItemClicked(option: SelectOption, position: Int) {
        // Takes the same steps as onSingleItemClicked, so a pick from the dialog and a pick from
        // the dropdown look the same to the caller.
        setText(option.name)
        setItemIcon(option.iconResId)
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    // Output: on action show single item method
    interface OnSingleItemClicked {
        fun singleItemClicked(option: SelectOption, position: Int)
    }

    // OnMultipleItemsSelected Interface
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null

    // Input: Set the MultipleItem listener
    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        this.onMultipleItemsSelectedListener = listener
    }

    /**
     * Reads the adapter's current selection, so it throws until setSelectOptionList has created
     * the adapter.
     */
    val selectedOptions: List<SelectOption>
        get() = selectAdapter.getSelectedItems()

    // Pass through: Returning multiple items selected (user done selecting)
    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        // The default separator is ", " and null names become empty, so names A, null, C show as
        // "A, , C"; an empty list shows empty text but still sets the populated state.
        setText(selectedOptions.joinToString { it.name.orEmpty() })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    // Pass through: returning multiple items selected (user done selecting) from the dialog
    override fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        setText(selectedOptions.joinToString { it.name.orEmpty() })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    //Output: on action show multiple items
    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    // OnOptionsShownListener Interface
    private var onOptionsShownListener: OnOptionsShownListener? = null

    // Input: Set the OnOptionsShown listener
    fun setOnOptionsShownListener(listener: OnOptionsShownListener) {
        this.onOptionsShownListener = listener
    }

    // Output: on action returning that options are shown
    interface OnOptionsShownListener {
        fun onOptionsShown()
    }

    //Input: toggling button state to indicate active status
    fun setActiveState() {
        // Shows the up arrow and opens the dropdown; onSelectFieldClicked uses the resulting
        // ACTIVE state to close the list on the next tap.
        selectButtonTextView.requestFocus()
        setIconWithTint(
            R.drawable.otto_icon_simpleandarrows_simple_arrow_up_m,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        selectButtonTextView.showDropDown()
        state = State.ACTIVE
    }

    /**
     * Called only from setText: it removes any error and puts back the closed-state arrow, so any
     * selection also clears an earlier error.
     */
    private fun setPopulatedState() {
        selectButtonTextView.requestFocus()
        selectButtonLayout.error = null
        setIconWithTint(
            iconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        selectButtonTextView.dismissDropDown()
        state = State.POPULATED
    }

    /**
     * Takes a string resource id. The error stays until setText or resetState sets error back to
     * null.
     */
    fun setErrorState(errorTextResource: Int) {
        selectButtonTextView.requestFocus()
        selectButtonLayout.error = context.getString(errorTextResource)
        selectButtonLayout.errorIconDrawable =
            VectorDrawableCompat.create(
                resources,
                R.drawable.otto_icon_circles_warning_s,
                context.theme
            )
        // Looks up the Material error text view by its id and adds top padding of grid_1x to space
        // it from the box.
        val errorTextView = findViewById<AppCompatTextView>(R.id.textinput_error)
        val errorTextPadding = resources.getDimension(R.dimen.grid_1x).toInt()
        errorTextView.setPadding(0, errorTextPadding, 0, 0)
        state = State.ERROR
    }

    //Input: Reset button state
    fun resetState() {
        // Clears focus, error and dropdown and returns to DEFAULT; it runs on focus loss and when
        // a tap hits an already open popover, and it leaves the displayed text as it is.
        selectButtonLayout.clearFocus()
        selectButtonLayout.error = null
        setIconWithTint(
            iconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        selectButtonTextView.dismissDropDown()
        state = State.DEFAULT
    }

    fun setDisabledState() {
        // The early return makes repeated calls do nothing once the field is disabled; with
        // disabled false the method never changes anything.
        if (disabled) {
            if (state == State.DISABLED) {
                return
            }
            selectButtonLayout.isHintEnabled = false
            selectButtonTextView.isFocusableInTouchMode = false
            selectButtonTextView.isClickable = false
            selectButtonTextView.isLongClickable = false
            selectButtonTextView.isEnabled = false
            selectButtonLayout.boxBackgroundColor =
                ContextCompat.getColor(context, R.color.backgroundGroupedPrimary)

            selectButtonLayout.setBoxStrokeColor(
                ContextCompat.getColor(
                    context,
                    R.color.textfield_border_selector
                )
            )

            // The arrow keeps its resource but is tinted with the disabled colour.
            setIconWithTint(
                iconResId,
                ContextCompat.getColor(context, R.color.iconDisabled)
            )

            state = State.DISABLED
        }
    }

    /**
     * Only Type.SINGLE shows an option's icon at the start; a null icon, SINGLE_RADIOBUTTON or
     * MULTI clears the start icon. The !! throws if the resource cannot be loaded as a vector
     * drawable.
     */
    private fun setItemIcon(iconResId: Int?) {
        if (iconResId != null && type == Type.SINGLE) {
            val wrappedDrawable =
                DrawableCompat.wrap(
                    VectorDrawableCompat.create(resources, iconResId, context.theme)!!
                ).mutate()
            selectButtonLayout.startIconDrawable = wrappedDrawable
        } else
            selectButtonLayout.startIconDrawable = null
    }

    /**
     * Ids of 0 or below are ignored, so the current end icon stays. The same colour is used for
     * the activated and non-activated states, so the tint never changes with activation.
     */
    fun setIconWithTint(drawableResId: Int, tintColor: Int) {
        if (drawableResId > 0) {
            val wrappedDrawable =
                DrawableCompat.wrap(
                    VectorDrawableCompat.create(resources, drawableResId, context.theme)!!
                ).mutate()
            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colors = intArrayOf(tintColor, tintColor)
            val colorStateList = ColorStateList(states, colors)
            // The mode is set before the drawable because changing the end icon mode swaps in that
            // mode's own icon, which would replace a drawable set earlier.
            selectButtonLayout.endIconMode = END_ICON_CUSTOM
            selectButtonLayout.endIconDrawable = wrappedDrawable
            selectButtonLayout.setEndIconTintList(colorStateList)
            // From Lollipop on, DrawableCompat tints the wrapped drawable; older versions get an
            // SRC_IN colour filter on the mutated copy, which gives the same solid colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(wrappedDrawable, tintColor)
            } else {
                wrappedDrawable.mutate()
                    .setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    //Initiation: inflate component view
    private fun inflateViews(context: Context) {
        // Both layouts must contain the ids select_button_textview and select_button, because the
        // init block looks them up right after inflating.
        if (isSmall) {
            inflate(context, R.layout.select_button_small, this)
        } else if (!isSmall) {
            inflate(context, R.layout.select_button, this)
        }
    }

    /**
     * Replaces the click and long-click accessibility actions with ones labelled
     * scContentDescription, so activating the field with a screen reader runs onSelectFieldClicked
     * just as a touch does.
     */
    private fun initAccessibility() {
        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            scContentDescription, { _, _ ->
                onSelectFieldClicked()
                true
            })
        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            scContentDescription, { _, _ ->
                onSelectFieldClicked()
                true
            })
    }

    private fun initAttributes() {
        // The attribute's integer is used as an enum ordinal, so the default 0 means POPOVER and a
        // value past the last constant throws ArrayIndexOutOfBoundsException.
        display = Display.values()[attributes.getInt(
            R.styleable.SelectComponent_sc_display, 0
        )]
        // Same ordinal mapping: 0 gives SINGLE and 2 gives MULTI.
        type = Type.values()[attributes.getInt(R.styleable.SelectComponent_sc_type, 0)]
        isMultiSelect = type == Type.MULTI
        isSmall = attributes.getBoolean(R.styleable.SelectComponent_sc_useSmall, false)
        disabled = attributes.getBoolean(R.styleable.SelectComponent_sc_disabled, false)
        requestFocus = attributes.getBoolean(
            R.styleable.SelectComponent_sc_requestFocus, false
        )
        helperText = attributes.getString(R.styleable.SelectComponent_sc_helperText)
        // sc_label is read twice: as text for the floating hint and as a resource id for the
        // dialog title; getResourceId gives 0 when the label is a literal string rather than a
        // reference.
        hintText = attributes.getString(R.styleable.SelectComponent_sc_label)
        titleResId = attributes.getResourceId(R.styleable.SelectComponent_sc_label, 0)
        multiCtaTitleResId =
            attributes.getResourceId(R.styleable.SelectComponent_sc_multiCtaTitle, 0)
        // A right arrow hints that a dialog will open; a down arrow hints at the dropdown.
        iconResId = if (display == Display.DIALOG) R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m else R.drawable.otto_icon_simpleandarrows_simple_arrow_down_m
        scContentDescription =
            attributes.getString(R.styleable.SelectComponent_sc_contentDescription)
        scNavigationIconContentDescription =
            attributes.getString(R.styleable.SelectComponent_sc_navigationIconContentDescription)
        scCTAContentDescription =
            attributes.getString(R.styleable.SelectComponent_sc_ctaContentDescription)
    }

    private fun initChildViews(context: Context) {
        selectButtonLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonTextView.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonLayout.hint = hintText
        selectButtonLayout.setLabelFor(selectButtonTextView.id)
        selectButtonLayout.setHintTextAppearance(R.style.TextFieldComponent_Hint)
        setIconWithTint(
            iconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        // No cursor and TYPE_NULL input, so the field accepts no typing and works only as a button
        // that opens the options.
        selectButtonTextView.setCursorVisible(false)
        selectButtonTextView.setInputType(InputType.TYPE_NULL)
        setOnFocusChangeListener(selectButtonTextView)
        // The touch listener opens the options; setSelectButtonOnTouchListener can replace it
        // later.
        setOnTouchOpenSelectListener(selectButtonTextView)
        if (requestFocus) {
            selectButtonTextView.requestFocus()
        }
        setSelectComponentContentDescription(contentDescription = scContentDescription)
        setHelperText()
        // Runs after the default icon is set so that, when disabled, the disabled tint and box
        // colours override it.
        setDisabledState()
        initAccessibility()
    }

    /**
     * Depends on setSelectOptionList having created selectComponentDialog; otherwise the lateinit
     * access throws.
     */
    private fun initSelectListDialogFragment() {
        // Assumes the view was inflated in an AppCompatActivity whose context is wrapped in an
        // appcompat ContextThemeWrapper; any other context throws ClassCastException here.
        val activity = (context as ContextThemeWrapper).baseContext as AppCompatActivity

        val fm = activity.supportFragmentManager

        // Skipping when already added keeps repeated taps from showing the same fragment twice.
        // Flushing pending transactions first lets an earlier show() register before the check.
        fm.executePendingTransactions()
        if (!selectComponentDialog.isAdded) {
            selectComponentDialog.show(fm, DIALOG)
        }
    }

    /**
     * Applies options that arrive already marked SELECTED, so the field and the listeners reflect
     * them without any user input.
     */
    private fun initDefaultOptions(selectOptionList: SelectOptionList) {
        if (isMultiSelect) {
            // All selected items
            val selectedItems =
                selectOptionList.selectOptions.orEmpty().filter { option -> option.state == SelectOptionState.SELECTED }

            // Callback notifying user of all selected items
            onMultipleItemsSelected(selectedItems)
        } else {
            // All selected items just meant for single select items
            val singleSelectedItems =
                selectOptionList.selectOptions.orEmpty().filter { option -> option.state == SelectOptionState.SELECTED }
            // Convenient helper that will throw an exception if this list contains multiple selected items
            require(singleSelectedItems.count() <= 1) {
                "Single select can not have multiple selected options"
            }
            // first() would throw NoSuchElementException if nothing were selected;
            // setSelectAdapter calls this method only after finding a selected option. Example: [A
            // unselected, B selected] gives B at index 1, so the field shows "B" and the listener
            // gets (B, 1).
            val firstSelectedItem =
                selectOptionList.selectOptions.orEmpty().first { option -> option.state == SelectOptionState.SELECTED }
            // indexOf returns the position of the first element equal to the selected item.
            val onlyOneSelectedPosition = selectOptionList.selectOptions.orEmpty().indexOf(firstSelectedItem)

            onSingleItemClicked(firstSelectedItem, onlyOneSelectedPosition)
        }
    }

    //Action: when user taps the select button
    private fun onSelectFieldClicked() {
        // Dialog display and multi-select always open the dialog; only single-select popover
        // fields toggle the dropdown.
        if (display == Display.DIALOG || isMultiSelect) {
            initSelectListDialogFragment()
            onOptionsShownListener?.onOptionsShown()
        } else {
            // A tap on an open popover closes it without calling onOptionsShown.
            if (state == State.ACTIVE)
                resetState()
            else {
                setActiveState()
                onOptionsShownListener?.onOptionsShown()
            }
        }
    }

    //Action: when user changes focus of the select button
    private fun setOnFocusChangeListener(textView: AutoCompleteTextView) {
        // Losing focus always returns to DEFAULT, removing any error and closing the dropdown.
        textView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                resetState()
            }
        }
    }

    /**
     * Replaces the touch listener that opens the options: ACTION_DOWN performs a click and runs
     * block but opens nothing; enableSelectButtonOnTouchOpenSelect puts the opening behaviour
     * back.
     */
    fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
        selectButtonTextView.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    selectButtonTextView.performClick()
                    block.invoke()
                    true
                }
                else -> false
            }
        }
    }

    fun enableSelectButtonOnTouchOpenSelect() {
        setOnTouchOpenSelectListener(selectButtonTextView)
    }

    //Action: when user taps the select button
    private fun setOnTouchOpenSelectListener(textView: AutoCompleteTextView) {
        // Only ACTION_DOWN is consumed, so each touch opens the options once; performClick runs
        // any click listeners on the view before the options open.
        textView.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.performClick()
                    onSelectFieldClicked()
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * Each call builds a new adapter and a new dialog, passing this component as both callbacks.
     * When an option is preselected, the listeners fire during this call, so listeners registered
     * afterwards miss that first notification.
     */
    private fun setSelectAdapter() {
        val selectableItems: List<SelectOption> = selectOptionList.selectOptions.orEmpty()
        selectAdapter = SelectComponentAdapter(
            context,
            selectableItems,
            this,
            type,
            this
        )
        selectComponentDialog =
            SelectComponentDialogFragment.newInstance(
                selectOptionList,
                titleResId,
                multiCtaTitleResId,
                type,
                scNavigationIconContentDescription,
                scCTAContentDescription,
                this,
                this
            )
            selectButtonTextView.setAdapter(selectAdapter)
        // This check guards initDefaultOptions, whose single-select branch would throw on a list
        // with no selected option.
        if (selectableItems.any { selectOption -> selectOption.state == SelectOptionState.SELECTED }) {
            initDefaultOptions(selectOptionList)
        }
    }

    /**
     * Call before the first tap; the dropdown, the dialog and selectedOptions all depend on the
     * objects it creates.
     */
    fun setSelectOptionList(options: SelectOptionList) {
        this.selectOptionList = options
        setSelectAdapter()
    }

    fun setSelectComponentContentDescription(contentDescription: String?) {
        selectButtonLayout.contentDescription = contentDescription
    }

    fun setHelperText() {
        // Null or blank helper text leaves helper text disabled; otherwise the Material helper
        // view gets the same grid_1x top padding as the error view.
        if (helperText != null && !helperText!!.isBlank()) {
            selectButtonLayout.isHelperTextEnabled = true
            selectButtonLayout.helperText = helperText
            val helperTextView = findViewById<AppCompatTextView>(R.id.textinput_helper_text)
            val helperTextPadding = resources.getDimension(R.dimen.grid_1x).toInt()
            helperTextView.setPadding(0, helperTextPadding, 0, 0)
        }
    }

    /**
     * Any call, even with null text, marks the field POPULATED, requests focus and removes an
     * error.
     */
    fun setText(text: String?) {
        setPopulatedState()
        selectButtonTextView.setText(text)
    }

    // State enumeration
    enum class State(val state: String) {
        DEFAULT("default"),
        POPULATED("populated"),
        ACTIVE("active"),
        ERROR("error"),
        DISABLED("disabled")
    }

    // Display type enumeration
    enum class Display {
        POPOVER,
        DIALOG
    }

    /**
     * Only SINGLE shows an option's icon at the start and only MULTI counts as multi-select; the
     * adapter and the dialog receive the type as it is.
     */
    enum class Type {
        SINGLE,
        SINGLE_RADIOBUTTON,
        MULTI
    }

    /**
     * Attributes must be read before inflating because isSmall picks the layout, and the child
     * views can be looked up only after inflation.
     */
    init {
        // Get custom attributes
        attributes = context.obtainStyledAttributes(attrs, R.styleable.SelectComponent)
        initAttributes()
        // Inflate the subviews according to the custom attributes
        inflateViews(context)
        selectButtonTextView = findViewById(R.id.select_button_textview)
        selectButtonLayout = findViewById(R.id.select_button)
        initChildViews(context)
        attributes.recycle()
    }

    companion object {
        /**
         * Fragment tag used when the dialog is shown through the fragment manager.
         */
        private const val DIALOG = "dialog"
    }
}

/**
 * Sets a callback to be invoked whenever the options are shown
 *
 * @param block Function invoked when the options are shown
 */
public fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?) {
    // Wraps the lambda in the interface; passing null still replaces any earlier listener, with
    // one that does nothing.
    setOnOptionsShownListener(object : SelectComponent.OnOptionsShownListener {
        override fun onOptionsShown() {
            block?.invoke()
        }
    })
}

/**
 * Sets a callback to be invoked whenever the user selects multiple items in a list
 *
 * @param block Function invoked when the user selects multiple options in a list
 */
public fun SelectComponent.setOnMultipleItemsSelectedListener(block: ((selectedOptions: List<SelectOption>) -> Unit)?) {
    // Same wrapping as the options-shown helper; a null block installs a listener that ignores the
    // selections.
    setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
        override fun multipleItemsSelected(selectedOptions: List<SelectOption>) {
            block?.invoke(selectedOptions)
        }
    })
}

/**
 * Sets a callback to be invoked whenever the user selects a single item in a list
 *
 * @param block Function invoked when the user selects a single item in a list
 */
public fun SelectComponent.setOnSingleItemClickedListener(block: ((option: SelectOption, position: Int) -> Unit)?) {
    // Same wrapping for single picks; the lambda receives the option and its position in the list.
    setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
        override fun singleItemClicked(option: SelectOption, position: Int) {
            block?.invoke(option, position)
        }
    })
}
