/*
 * Puts each component on one scrolling column in a bare AppCompatActivity, building each from an
 * AttributeSet as inflation would pass it. It then drives the components with taps and setters and
 * prints what they show. The helpers keep Robolectric's paused main looper moving: tap sends a
 * down and an up and then idles, idle advances the clock, and animateOnUiThread lets animated
 * vectors run. The date picker, the select popover, the select dialog and the modal are each
 * reached by searching their own window's views. The run ends by drawing the content view into a
 * bitmap and writing it to a PNG under target.
 */
package com.zalsavel.ui.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.datepicker.MaterialDatePicker
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.StampComponent
import com.zalsavel.ui.components.TextFieldComponent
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
import com.zalsavel.ui.components.selectcontrol.CheckboxComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

/**
 * The UI components example: one screen holding each Otto component, built from its XML attributes,
 * used as a person would. It prints what each component shows and saves a screenshot.
 * Run: mvn -q -B test -Dtest=ComponentsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1180dp")
class ComponentsExample {

    /** A small modal: a bottom sheet asking to confirm a payment. */
    class ConfirmModal : OttoModalComponent() {
        /**
         * Makes the modal a bottom sheet; the loop in run relies on this when it reads the sheet's
         * BottomSheetBehavior.
         */
        override fun getModalType() = ModalTypes.MODAL_BOTTOM_SHEET

        override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            getToolbar().title = "Confirm payment"
            setMergeContentLayout(TextView(requireContext()).apply { text = "Charge 12.50 to the card?" })
            // Pay prints and dismisses the modal, so after Pay the loop in run reads isAdded as
            // false.
            setFooterPrimaryActionBtn("Pay", "Pay 12.50", View.OnClickListener {
                println("modal: Pay tapped")
                dismiss()
            })
            // Without a listener the secondary button keeps its default: slide the sheet away.
            setFooterSecondaryActionBtn("Cancel", "Cancel the payment", null)
        }
    }

    /**
     * Set at the top of run, because the activity exists only once Robolectric builds it.
     */
    private lateinit var activity: AppCompatActivity

    /** The attributes a layout would give (Robolectric's builder warns on each plain value: hushed). */
    private fun attrs(vararg values: Pair<Int, String>): AttributeSet {
        val out = System.out
        // System.out goes to a sink only while the set is built. The finally block restores it, so
        // printing comes back even when an attribute fails.
        System.setOut(PrintStream(OutputStream.nullOutputStream()))
        try {
            // Each pair is an attribute resource id and its value as a layout would write it, for
            // example R.attr.sh_type to "large".
            return Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()
        } finally {
            System.setOut(out)
        }
    }

    /**
     * Advances the paused main looper's clock by millis and runs the tasks that fall due; with 0
     * it runs only the tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A finger down and up at the middle of the view. */
    private fun tap(view: View) {
        // Down and up share one timestamp, so the pair reads as a tap with no hold. The
        // coordinates are the view's centre in its own space, so the view must already be laid
        // out.
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        // Idles 50ms so that handlers the view posts on the up event, such as its click, run
        // before the caller reads the result.
        idle(50)
    }

    /** Robolectric never ends animated vectors on the render thread: run them on the UI thread. */
    private fun animateOnUiThread(component: Any) {
        // The compat drawable wraps a platform AnimatedVectorDrawable in the non-public
        // mDelegateDrawable field, so reflection opens that field to reach it.
        val delegate = Class.forName("androidx.vectordrawable.graphics.drawable.VectorDrawableCommon")
            .getDeclaredField("mDelegateDrawable").apply { isAccessible = true }
        // Walks the component's class and each superclass, so AnimatedVectorDrawableCompat fields
        // declared in a parent are found too; fields that are null are skipped.
        generateSequence<Class<*>>(component.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { it.type == AnimatedVectorDrawableCompat::class.java }
            .mapNotNull { it.isAccessible = true; it.get(component) }
            .forEach { (delegate.get(it) as AnimatedVectorDrawable).forceAnimationOnUI() }
    }

    /**
     * Searches depth first, root before children and children in order. It returns the first view
     * of the type that passes test, or null when none does.
     */
    private fun <T : View> find(root: View, type: Class<T>, test: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && test(type.cast(root))) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, test)?.let { return it }
        return null
    }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set between get and setup, so it is in place before onCreate and before any
        // Material view is built.
        activity = controller.get().apply { setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar) }
        controller.setup()
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        // A ScrollView takes one direct child, so the components go into the column and the column
        // goes into the ScrollView.
        activity.setContentView(ScrollView(activity).apply { addView(column) })

        val header = OttoSectionHeaderComponent(activity, attrs(R.attr.sh_type to "large", android.R.attr.text to "Otto components"))
        val email = TextFieldComponent(activity, attrs(R.attr.tfc_label to "Email", R.attr.tfc_inputType to "33",
            R.attr.tfc_helperText to "We send the receipt here", R.attr.tfc_leftIcon to "@drawable/otto_icon_symbols_show_s"))
        val password = TextFieldComponent(activity, attrs(R.attr.tfc_label to "PIN", R.attr.tfc_inputType to "129"))
        val listItem = OttoListItemComponent(activity, attrs(R.attr.li_type to "interactive",
            R.attr.li_leadingIconSrc to "@drawable/otto_icon_circles_circle_tick_s", R.attr.li_leadingPrimaryText to "Card reader",
            R.attr.li_leadingSecondaryText to "Connected", R.attr.li_trailingPrimaryText to "85%",
            R.attr.li_trailingIconSrc to "@drawable/otto_icon_simpleandarrows_simple_arrow_right_m"))
        val emptyState = OttoEmptyStateComponent(activity, attrs(R.attr.srcCompat to "@drawable/otto_icon_circles_warning_s",
            R.attr.es_imgSize to "size_small", R.attr.es_titleText to "No payments yet",
            R.attr.es_subtitleText to "Payments you take show here", R.attr.es_ctaText to "Take a payment"))
        // An empty attribute set leaves each of the area's attributes at its default.
        val area = OttoPresentationAreaComponent(activity, attrs()).apply {
            addView(TextView(activity).apply { text = "Total 12.50" })
        }
        val datePicker = OttoDatePickerComponent(activity, attrs(R.attr.dp_dueDateHintTextField to "Due date"))
        val country = SelectComponent(activity, attrs(R.attr.sc_label to "Country"))
        // The toppings select shows a dialog, allows several choices and takes its CTA title from
        // the platform's OK string.
        val toppings = SelectComponent(activity, attrs(R.attr.sc_label to "Toppings", R.attr.sc_display to "dialog",
            R.attr.sc_type to "multi", R.attr.sc_multiCtaTitle to "@android:string/ok"))
        val message = OttoMessageComponent(activity, attrs(R.attr.msg_style to "info",
            R.attr.msg_leadingIconSrc to "@drawable/otto_icon_circles_warning_s",
            R.attr.msg_titleText to "Reader update", R.attr.msg_descriptionText to "A new version is ready"))
        val stamp = StampComponent(activity, attrs(R.attr.sc_titleText to "Paid", R.attr.sc_messageText to "Receipt sent"))
        val checkbox = CheckboxComponent(activity, attrs(R.attr.scc_label to "Print receipt"))
        val radios = RadiobuttonGroupComponent(activity, attrs()).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("Card", "Cash", "Invoice").forEach { radios.addView(RadiobuttonComponent(activity, attrs(R.attr.scc_label to it))) }
        val switch = SwitchComponent(activity, attrs(R.attr.scc_label to "Tipping"))
        // Runs after the radios are added, because the radio buttons are read back as the group's
        // children.
        listOf(stamp, checkbox, switch).plus((0 until radios.childCount).map { radios.getChildAt(it) }).forEach { animateOnUiThread(it) }
        listOf(header, email, password, listItem, emptyState, area, datePicker, country, toppings, message, stamp,
            checkbox, radios, switch).forEach { column.addView(it) }
        // Runs the pending looper work so the views are laid out, giving tap real sizes when it
        // aims at their centres.
        idle()

        "ada@example.com".forEach { email.getEditTextView().append(it.toString()) }
        println("text field: typed \"${email.getText()}\"")
        email.setErrorState("This address is taken")
        println("text field: error \"${email.getTextInputLayoutView().error}\"")
        // resetState runs between the error and success states. The print after them reads
        // isErrorEnabled and the border colour in hex.
        email.resetState()
        email.setSuccessState()
        println("text field: success, error shown=${email.getTextInputLayoutView().isErrorEnabled}, " +
            "border=#${Integer.toHexString(email.getTextInputLayoutView().boxStrokeColor)}")
        "1234".forEach { password.getEditTextView().append(it.toString()) }
        password.disabled = true
        // Sets both the disabled flag and the disabled state; the print then reads whether the
        // edit text still accepts input.
        password.setDisabledState()
        println("text field: PIN disabled, editable=${password.getEditTextView().isEnabled}")

        listItem.setOnClickListener { println("list item: tapped \"${listItem.leadingPrimaryTextView.text}\"") }
        tap(listItem)

        emptyState.setEmptyStateComponentCallbacks(object : EmptyStateComponentCallbacks {
            override fun onCTAClicked(v: View) = println("empty state: CTA \"${emptyState.ctaView.text}\" tapped")
        })
        tap(emptyState.ctaView)
        // After the CTA text is emptied, the print reports whether the button is still VISIBLE.
        emptyState.setCTAText("")
        println("empty state: CTA text emptied, button shown=${emptyState.ctaView.visibility == View.VISIBLE}")

        // Formats and parses in UTC, so the min and max bounds and the printed day do not shift
        // with the machine's time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The picker is built only when the field is tapped. Its listener prints the picked day in
        // the same format.
        datePicker.setSingleDateClickerListener { component ->
            val picker = OttoDatePickerBuilder().setDatePickerComponent(component).setDateFormat(dateFormat)
                .setMinMaxDate(dateFormat.parse("2024-05-01")!!.time, dateFormat.parse("2024-05-31")!!.time)
                .setSingleDatePickerListener { _, epoch -> println("date picker: picked ${dateFormat.format(epoch)}") }
                .build(activity)
            picker.show(activity.supportFragmentManager, "date")
        }
        tap(datePicker.dueDateTextField.getEditTextView())
        // The tap's idle let the show transaction commit, so the picker is found under the tag
        // given at show.
        val picker = activity.supportFragmentManager.findFragmentByTag("date") as MaterialDatePicker<*>
        val pickerView = picker.requireDialog().window!!.decorView
        // Finds the month grid by id and the cell whose text is "15" inside it, then clicks that
        // cell by its position in the grid to pick the 15th.
        val grid = find(pickerView, GridView::class.java) { it.id == R.id.month_grid }!!
        val day15 = find(grid, TextView::class.java) { it.text == "15" }!!
        grid.performItemClick(day15, grid.getPositionForView(day15), 0)
        // Confirming writes the picked day into the field, which the print below reads as
        // dueDateText.
        tap(pickerView.findViewById(R.id.confirm_button))
        println("date picker: field shows \"${datePicker.dueDateText}\"")

        // With three options, tapping row 1 of the popover list picks "Norway", the second entry.
        country.setSelectOptionList(SelectOptionList(listOf("Sweden", "Norway", "Finland").map { SelectOption(it, null, null) }))
        tap(country.findViewById(R.id.select_button_textview))
        // The popover's ListView exists only while the popup shows, so the field is tapped first.
        tap(dropDownList(country).getChildAt(1))
        println("select (popover, single): shows \"${country.findViewById<TextView>(R.id.select_button_textview).text}\"")

        toppings.setSelectOptionList(SelectOptionList(listOf("A", "B", "C").map { SelectOption(it, "Topping $it", null) }))
        tap(toppings.findViewById(R.id.select_button_textview))
        // The dialog fragment's window holds the options list. Rows 0 and 1 (A and B) are tapped,
        // then the CTA, and the field's text is printed.
        val dialogView = toppings.selectComponentDialog.requireDialog().window!!.decorView
        val options = dialogView.findViewById<ListView>(R.id.select_list_dialog_listview)
        tap(options.getChildAt(0))
        tap(options.getChildAt(1))
        tap(dialogView.findViewById(R.id.select_list_dialog_cta))
        println("select (dialog, multi): shows \"${toppings.findViewById<TextView>(R.id.select_button_textview).text}\"")

        stamp.componentAnimationListeners = object : ComponentAnimationListeners {
            override fun onAnimationEnd() = println("stamp: animation ended, title \"${stamp.getTitleTextView().text}\"")
        }
        stamp.show()
        // Advances the clock two seconds so the stamp animation, moved to the UI thread above, can
        // run and reach its end listener.
        idle(2000)

        tap(checkbox)
        println("checkbox: checked=${checkbox.isChecked}")
        tap(radios.getChildAt(0))
        // Taps Card and then Cash; the print lists each label with its checked flag, showing which
        // one stayed checked.
        tap(radios.getChildAt(1))
        println("radio group: " + (0 until radios.childCount).map { radios.getChildAt(it) as RadiobuttonComponent }
            .joinToString { "${it.getLabelText()}=${it.isChecked}" })
        // The switch is tapped on its indicator view rather than at the centre of the whole
        // component.
        tap(switch.findViewById(R.id.select_control_indicator))
        println("switch: on=${switch.isChecked}")
        println("message: \"${message.getMessageTitleView().text}\" / \"${message.getMessageDescriptionView().text}\"")

        // Each pass shows a new ConfirmModal under the same tag and closes it with a single footer
        // button.
        for (button in listOf("Pay", "Cancel")) {
            val modal = ConfirmModal()
            modal.show(activity.supportFragmentManager, "modal")
            // Gives the show transaction and the sheet's opening a second of looper time before
            // the state is read.
            idle(1000)
            // The BottomSheetBehavior belongs to the mc_container view, so the sheet state is read
            // from there.
            val sheet = BottomSheetBehavior.from(modal.requireView().findViewById<View>(R.id.mc_container))
            println("modal: open=${modal.dialog?.isShowing}, sheet expanded=${sheet.state == BottomSheetBehavior.STATE_EXPANDED}")
            tap(if (button == "Pay") modal.getFooterPrimaryActionBtn() else modal.getFooterSecondaryActionBtn())
            idle(1000)
            println("modal: after $button, open=${modal.isAdded}")
        }

        // Lets remaining animations settle before the screen is drawn.
        idle(1000)
        val content = activity.findViewById<View>(android.R.id.content)
        // The bitmap matches the content view's laid-out size; the content view draws its whole
        // tree into it.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        // absoluteFile resolves target against the working directory, so the printed path shows
        // where the file landed.
        val png = File("target/components-example.png").absoluteFile
        // use closes the stream even when compress throws. The quality value is ignored for PNG,
        // which is lossless.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /** The list of the open popover; AutoCompleteTextView keeps its popup private. */
    private fun dropDownList(view: SelectComponent): ListView {
        // mPopup is a private field of AutoCompleteTextView, read here by reflection and cast to
        // ListPopupWindow.
        val field = android.widget.AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }
        val popup = field.get(view.findViewById(R.id.select_button_textview)) as android.widget.ListPopupWindow
        return popup.listView!!
    }
}
