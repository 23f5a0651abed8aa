/*
 * Builds each Otto component on OttoTestScreen's activity from attribute pairs, drives it with
 * taps and main-looper idling, and checks the views, colours, dimensions and callbacks that
 * result. The date picker and select tests open their dialogs through the activity's support
 * fragment manager and find views inside them. Modal and EmptyModal subclass OttoModalComponent to
 * set footer buttons or hide content before the sheet shows. The helpers at the end are shared:
 * sheetCallback forwards bottom-sheet states to a lambda, options marks its first names SELECTED,
 * and find searches a view tree.
 */
package com.zalsavel.ui.components

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.datepicker.MaterialDatePicker
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.components.datepicker.OttoDatePickerBuilder
import com.zalsavel.ui.components.datepicker.OttoDatePickerComponent
import com.zalsavel.ui.components.emptystate.EmptyStateComponentCallbacks
import com.zalsavel.ui.components.emptystate.OttoEmptyStateComponent
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.zalsavel.ui.components.modal.ModalTypes
import com.zalsavel.ui.components.modal.OttoModalComponent
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import com.zalsavel.ui.components.sectionheader.OttoSectionHeaderComponent
import com.zalsavel.ui.components.selectcomponent.SelectComponent
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import com.zalsavel.ui.components.selectcomponent.SelectOptionState
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Each Otto component through its own class, layout and attributes, on one activity screen. */
@RunWith(RobolectricTestRunner::class)
class OttoComponentsTest {
    private val screen = OttoTestScreen()
    private val activity = screen.activity
    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    @Test
    fun textFieldTakesTypingAndShowsErrorSuccessAndDisabled() {
        // With tfc_sandbox on, the typed text picks the state in this test: "an error" shows the
        // error text, "a success" the success border, and other text the selected border.
        val field = screen.add(TextFieldComponent(activity, screen.attrs(R.attr.tfc_label to "Email", R.attr.tfc_sandbox to "true")))
        val layout = field.getTextInputLayoutView()
        assertEquals("Email", layout.hint)
        field.getEditTextView().append("an error")
        assertEquals(activity.getString(R.string.text_field_error_text), layout.error)
        field.getEditTextView().setText("a success")
        assertEquals(color(R.color.borderSuccess), layout.boxStrokeColor)
        field.getEditTextView().setText("plain")
        assertEquals(color(R.color.actionPrimaryBorderSelected), layout.boxStrokeColor)
        // The disabled flag is set, then setDisabledState applies it, which disables the EditText.
        field.disabled = true
        field.setDisabledState()
        assertFalse(field.getEditTextView().isEnabled)
    }

    @Test
    fun textFieldAwayFromTheLeftEdgeActsOnlyOnTapsOnItsEndIcon() {
        // The 160 px left padding puts each field's x within the window apart from its x within
        // the row.
        val row = screen.add(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(160, 0, 0, 0) })
        val clear = TextFieldComponent(activity, screen.attrs(R.attr.tfc_enableClearButton to "true")).also { row.addView(it) }.getEditTextView()
        // The second field starts with inputType 129, which the test uses to see whether its end
        // icon acted.
        val pin = TextFieldComponent(activity, screen.attrs(R.attr.tfc_inputType to "129")).also { row.addView(it) }.getEditTextView()
        clear.setText("ada")
        pin.setText("1234")
        screen.idle()
        // Taps in the middle of each field must not act: the clear field keeps its text and the
        // second keeps its inputType.
        listOf(clear, pin).forEach { screen.tapInWindow(it, it.width / 2f) }
        assertEquals("ada", clear.text.toString())
        assertEquals(129, pin.inputType)
        // A tap in the middle of the right compound padding, where the end icon sits, changes the
        // input type.
        screen.tapInWindow(pin, pin.width - pin.compoundPaddingRight / 2f)
        assertNotEquals(129, pin.inputType)
    }

    @Test
    fun listItemShowsItsTextsAndATrailingIconOnlyWhenInteractive() {
        fun item(type: String) = screen.add(OttoListItemComponent(activity, screen.attrs(R.attr.li_type to type,
            R.attr.li_leadingPrimaryText to "Reader", R.attr.li_trailingSecondaryText to "85%",
            R.attr.li_trailingIconSrc to "@drawable/otto_icon_simpleandarrows_simple_arrow_right_m")))
        val interactive = item("interactive")
        assertEquals("Reader", interactive.leadingPrimaryTextView.text)
        assertTrue(interactive.trailingSecondaryTextView.isShown)
        // No leading secondary text was given, so that view is GONE.
        assertEquals(View.GONE, interactive.leadingSecondaryTextView.visibility)
        assertTrue(interactive.trailingIconView.isShown)
        // The same trailing icon source stays hidden on a non_interactive item.
        assertFalse(item("non_interactive").trailingIconView.isShown)
    }

    @Test
    fun emptyStateCallsBackOnItsButtonAndHidesItWithoutText() {
        val empty = screen.add(OttoEmptyStateComponent(activity, screen.attrs(R.attr.srcCompat to "@drawable/otto_icon_circles_warning_s",
            R.attr.es_imgSize to "size_small", R.attr.es_titleText to "Nothing here", R.attr.es_ctaText to "Retry")))
        var clicks = 0
        empty.setEmptyStateComponentCallbacks(object : EmptyStateComponentCallbacks {
            override fun onCTAClicked(v: View) { clicks++ }
        })
        assertTrue(empty.imageView.isShown)
        // size_small sets the image width to the empty_state_image_size_small dimension.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.empty_state_image_size_small), empty.imageView.width)
        // No subtitle attribute was given, so the subtitle is not shown.
        assertFalse(empty.subTitleView.isShown)
        screen.tap(empty.ctaView)
        assertEquals(1, clicks)
        // Empty CTA text hides the button altogether.
        empty.setCTAText("")
        assertEquals(View.GONE, empty.ctaView.visibility)
    }

    @Test
    fun presentationAreaPadsItsContentInsideTheOuterMargin() {
        val area = screen.add(OttoPresentationAreaComponent(activity, screen.attrs(R.attr.pa_inner_padding_start to "4dp")))
        val grid2x = activity.resources.getDimensionPixelSize(R.dimen.grid_2x)
        // Left padding is the 4dp inner start, taken as 4 px at the test's screen density, plus
        // the grid_2x outer margin. Top is two grid_2x steps.
        assertEquals(4 + grid2x, area.paddingLeft)
        assertEquals(grid2x + grid2x, area.paddingTop)
        area.setOuterPadding(0, 0, 0, 0)
        // With the outer margin zeroed, only the inner 4 remains.
        assertEquals(4, area.paddingLeft)
    }

    @Test
    fun datePickerOpensOnATapAndItsFieldShowsThePickedDate() {
        val picker = screen.add(OttoDatePickerComponent(activity, screen.attrs(R.attr.dp_dueDateHintTextField to "Due")))
        // Without dp_type the picker shows only the due-date field.
        assertEquals(View.GONE, picker.deliveryDateTextField.visibility)
        // One UTC formatter parses the bounds and formats the field, so the picked epoch and the
        // text agree whatever the default zone.
        val utc = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        var picked = 0L
        // On a tap the listener builds a picker limited to one month and shows it under the tag
        // "date", which the test then looks up.
        picker.setSingleDateClickerListener { component ->
            OttoDatePickerBuilder().setDatePickerComponent(component).setDateFormat(utc)
                .setMinMaxDate(utc.parse("2024-05-01")!!.time, utc.parse("2024-05-31")!!.time)
                .setSingleDatePickerListener { _, epoch -> picked = epoch }
                .build(activity).show(activity.supportFragmentManager, "date")
        }
        screen.tap(picker.dueDateTextField.getEditTextView())
        val dialog = (activity.supportFragmentManager.findFragmentByTag("date") as MaterialDatePicker<*>).requireDialog()
        // Finds the month grid in the dialog, then the cell reading "15" within it.
        val grid = find(dialog.window!!.decorView) { it is GridView && it.id == R.id.month_grid } as GridView
        val day = find(grid) { it is TextView && it.text == "15" }!!
        // Selects the day through the grid; the confirm tap then writes the date back.
        grid.performItemClick(day, grid.getPositionForView(day), 0)
        screen.tap(dialog.findViewById(R.id.confirm_button))
        assertEquals("2024-05-15", picker.dueDateText)
        // The listener gets the epoch millis of that day's UTC midnight.
        assertEquals(utc.parse("2024-05-15")!!.time, picked)
    }

    @Test
    fun selectShowsThePickedNamesInPopoverAndDialog() {
        val single = screen.add(SelectComponent(activity, screen.attrs(R.attr.sc_label to "Country")))
        single.setSelectOptionList(options("Sweden", "Norway"))
        screen.tap(single.findViewById(R.id.select_button_textview))
        // Clicks the adapter's view for the second option, which must set the button text to
        // "Norway".
        single.selectAdapter.getView(1, null, LinearLayout(activity)).performClick()
        assertEquals("Norway", single.findViewById<TextView>(R.id.select_button_textview).text.toString())

        val multi = screen.add(SelectComponent(activity, screen.attrs(R.attr.sc_type to "multi", R.attr.sc_multiCtaTitle to "@android:string/ok")))
        multi.setSelectOptionList(options("A", "B", "C"))
        screen.tap(multi.findViewById(R.id.select_button_textview))
        val list = multi.selectComponentDialog.requireDialog().findViewById<ListView>(R.id.select_list_dialog_listview)
        // Tapping the first two rows selects A and B; the button joins their names with ", ".
        screen.tap(list.getChildAt(0))
        screen.tap(list.getChildAt(1))
        assertEquals("A, B", multi.findViewById<TextView>(R.id.select_button_textview).text.toString())
        assertEquals(listOf("A", "B"), multi.selectedOptions.map { it.name })
    }

    @Test
    fun selectAppliesPreselectedOptionsByItsType() {
        val multi = screen.add(SelectComponent(activity, screen.attrs(R.attr.sc_type to "multi")))
        // options with selected = 2 marks A and B, and a multi select shows both at once.
        multi.setSelectOptionList(options("A", "B", selected = 2))
        assertEquals("A, B", multi.findViewById<TextView>(R.id.select_button_textview).text.toString())
        val single = screen.add(SelectComponent(activity, screen.attrs()))
        // A single select rejects two preselected options with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { single.setSelectOptionList(options("A", "B", selected = 2)) }
    }

    @Test
    fun selectDialogStillReportsThePickAfterTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Built the same way, with id 21, on the activity before and after recreation.
        fun select() = SelectComponent(controller.get(), screen.attrs(R.attr.sc_display to "dialog")).apply {
            id = 21
            controller.get().setContentView(this)
            setSelectOptionList(options("Sweden", "Norway"))
        }
        screen.tap(select().findViewById(R.id.select_button_textview))
        // Recreation replaces the activity, and the dialog fragment tagged "dialog" is looked up
        // again afterwards; a pick in it must reach the new component.
        controller.recreate()
        val select = select()
        screen.idle()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        screen.tap(dialog.requireDialog().findViewById<ListView>(R.id.select_list_dialog_listview).getChildAt(1))
        assertEquals("Norway", select.findViewById<TextView>(R.id.select_button_textview).text.toString())
    }

    @Test
    fun messageTakesTheColoursOfItsStyle() {
        val message = screen.add(OttoMessageComponent(activity, screen.attrs(R.attr.msg_style to "error",
            R.attr.msg_titleText to "Declined", R.attr.msg_leadingIconSrc to "@drawable/otto_icon_circles_warning_s")))
        // The error style gives the title the textError colour.
        assertEquals(color(R.color.textError), message.getMessageTitleView().currentTextColor)
        assertTrue(message.getLeadingMessageIconView().isShown)
        // No trailing icon or description was set, so both stay hidden.
        assertFalse(message.getTrailingMessageIconView().isShown)
        assertFalse(message.getMessageDescriptionView().isShown)
    }

    class Modal : OttoModalComponent() {
        /**
         * Set only by the primary footer button's listener.
         */
        var paid = false
        override fun getModalType() = ModalTypes.MODAL_BOTTOM_SHEET
        override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            setFooterPrimaryActionBtn("Pay", "Pay", View.OnClickListener { paid = true })
            setFooterSecondaryActionBtn("Cancel", "Cancel", null)
        }
    }

    @Test
    fun modalOpensAsASheetAndItsFooterButtonsAct() {
        val modal = Modal()
        modal.show(activity.supportFragmentManager, "modal")
        // Idles so the sheet finishes showing before it is checked.
        screen.idle(500)
        assertTrue(modal.requireDialog().isShowing)
        screen.tap(modal.getFooterPrimaryActionBtn())
        assertTrue(modal.paid)
        val heard = mutableListOf<String>()
        val kept = sheetCallback { heard += "kept:$it" }
        val removed = sheetCallback { heard += "removed:$it" }
        modal.addBottomSheetBehaviorCallback(kept)
        modal.addBottomSheetBehaviorCallback(removed)
        // Removing a callback after adding it must keep it from hearing any later state change.
        modal.removeBottomSheetBehaviorCallback(removed)
        // The Cancel button has no listener of its own, yet the tap dismisses the modal.
        screen.tap(modal.getFooterSecondaryActionBtn())
        screen.idle(1000)
        assertFalse(modal.isAdded)
        // The kept callback's last state is STATE_HIDDEN.
        assertEquals("kept:${BottomSheetBehavior.STATE_HIDDEN}", heard.last())
        assertTrue(heard.none { it.startsWith("removed") })
    }

    /** A sheet whose toolbar and content take no height, sized by adjustModalHeight. */
    class EmptyModal : OttoModalComponent() {
        override fun getModalType() = ModalTypes.MODAL_BOTTOM_SHEET
        override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Toolbar and content are hidden, so adjustModalHeight has nothing to measure.
            getToolbarLayout().visibility = View.GONE
            adjustModalHeight(view, getContentContainerLayout().apply { visibility = View.GONE })
        }
    }

    @Test
    fun modalWithNothingToMeasureOpensExpanded() {
        val modal = EmptyModal()
        modal.show(activity.supportFragmentManager, "empty")
        screen.idle(500)
        assertTrue(modal.requireDialog().isShowing)
        // With nothing measured, the sheet's behaviour on mc_container must be STATE_EXPANDED.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(modal.requireView().findViewById<View>(R.id.mc_container)).state)
    }

    @Test
    fun stampReportsTheEndOfItsAnimationOnceTheTitleIsUp() {
        val stamp = screen.add(StampComponent(activity, screen.attrs(R.attr.sc_titleText to "Paid", R.attr.sc_messageText to "Sent")))
        // Robolectric does not run animated vectors on the render thread: run the stamp's on the UI thread.
        val drawable = stamp.findViewById<android.widget.ImageView>(R.id.stamp_imageView).drawable as AnimatedVectorDrawableCompat
        // Reads the private mDelegateDrawable of the compat drawable's base class to reach the
        // platform drawable.
        val delegate = Class.forName("androidx.vectordrawable.graphics.drawable.VectorDrawableCommon").getDeclaredField("mDelegateDrawable")
        (delegate.apply { isAccessible = true }.get(drawable) as AnimatedVectorDrawable).forceAnimationOnUI()
        var ends = 0
        stamp.componentAnimationListeners = object : ComponentAnimationListeners {
            override fun onAnimationEnd() { ends++ }
        }
        stamp.show()
        // Idles long enough for the animation to run through; the listener must have heard its end
        // exactly once, and both texts must be shown.
        screen.idle(3000)
        assertEquals(1, ends)
        assertTrue(stamp.getTitleTextView().isShown)
        assertTrue(stamp.getMessageTextView().isShown)
    }

    @Test
    fun sectionHeaderTypeSetsItsHeight() {
        val header = screen.add(OttoSectionHeaderComponent(activity, screen.attrs(R.attr.sh_type to "large")))
        // The large type sets the minimum height to grid_6x, and switching to DEFAULT sets
        // grid_7x.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.grid_6x), header.minimumHeight)
        header.sectionHeaderType = com.zalsavel.ui.components.sectionheader.SectionHeaderTypes.DEFAULT
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.grid_7x), header.minimumHeight)
    }

    @Test
    fun radioGroupKeepsOneCheckedAndSwitchToggles() {
        val group = screen.add(RadiobuttonGroupComponent(activity))
        val radios = listOf("Card", "Cash").map { RadiobuttonComponent(activity, screen.attrs(R.attr.scc_label to it)) }
        radios.forEach { group.addView(it) }
        var lastChecked = 0
        group.onCheckedChangeListener = object : RadiobuttonGroupComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadiobuttonGroupComponent, checkedId: Int) { lastChecked = checkedId }
        }
        screen.idle()
        screen.tap(radios[0])
        screen.tap(radios[1])
        // Tapping the second radio unchecks the first, and the listener gets the checked radio's
        // id.
        assertEquals(listOf(false, true), radios.map { it.isChecked })
        assertEquals(radios[1].id, lastChecked)

        val switch = screen.add(SwitchComponent(activity, screen.attrs(R.attr.scc_label to "Tips")))
        // A tap on the indicator turns the switch on and leaves it not pressed; a tap on the
        // switch itself turns it off.
        screen.tap(switch.findViewById(R.id.select_control_indicator))
        assertTrue(switch.isChecked)
        assertFalse(switch.isPressed)
        screen.tap(switch)
        assertFalse(switch.isChecked)
    }

    /**
     * Forwards state changes only; slide offsets are ignored.
     */
    private fun sheetCallback(onState: (Int) -> Unit) = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) = onState(newState)
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Marks the first `selected` names SELECTED and the rest DEFAULT: options("A", "B", selected =
     * 2) selects both, and the default 0 selects none.
     */
    private fun options(vararg names: String, selected: Int = 0) = SelectOptionList(names.mapIndexed { i, name ->
        SelectOption(name, null, null, if (i < selected) SelectOptionState.SELECTED else SelectOptionState.DEFAULT)
    })

    /**
     * Depth-first and pre-order: the root is tested before its children, and the first match wins,
     * or null if none.
     */
    private fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }
}
