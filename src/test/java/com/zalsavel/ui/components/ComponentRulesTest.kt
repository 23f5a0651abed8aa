/*
 * Four checks on components built through OttoTestScreen, which gives the activity, attribute sets
 * from attr and value pairs, and add and tap. RangeValidator and one date picker's SavedState are
 * written to a Parcel and read back, so the checks cover what survives marshalling. The date
 * pickers' states go through saveHierarchyState and restoreHierarchyState keyed by view id. The
 * checkbox tests follow listener calls, drawable states and the content description.
 */
package com.zalsavel.ui.components

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.datepicker.OttoDatePickerComponent
import com.zalsavel.ui.components.datepicker.RangeValidator
import com.zalsavel.ui.components.selectcontrol.CheckboxComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Range validation, the date picker's saved state and the select controls' listeners and states. */
@RunWith(RobolectricTestRunner::class)
class ComponentRulesTest {
    private val screen = OttoTestScreen()

    @Test
    fun rangeValidatorTakesBothBoundsAndKeepsThemThroughAParcel() {
        val parcel = Parcel.obtain()
        RangeValidator(100, 200).writeToParcel(parcel, 0)
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0)
        val validator = RangeValidator.createFromParcel(parcel)
        // Both bounds are inclusive: 100 and 200 pass, 99 and 201 fail.
        assertEquals(listOf(false, true, true, false), listOf(99L, 100L, 200L, 201L).map { validator.isValid(it) })
        // Bounds given in reverse are not swapped, so 150 fails.
        assertFalse(RangeValidator(200, 100).isValid(150))
        parcel.recycle()
    }

    @Test
    fun datePickersOnOneScreenGetTheirOwnTextsBack() {
        val parent = screen.add(FrameLayout(screen.activity))
        // Ids 11 and 12 key each picker's entry in the SparseArray; a view with no id saves no
        // state there.
        val pickers = listOf(11, 12).map { id ->
            OttoDatePickerComponent(screen.activity, screen.attrs(R.attr.dp_type to "range")).also { it.id = id; parent.addView(it) }
        }
        pickers[0].dueDateText = "2024-05-01"
        pickers[0].deliverDateText = "2024-05-09"
        pickers[1].dueDateText = "2024-06-01"
        val states = SparseArray<Parcelable>()
        parent.saveHierarchyState(states)
        val parcel = Parcel.obtain()
        (states.get(11) as Parcelable).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        states.put(11, OttoDatePickerComponent.SavedState.CREATOR.createFromParcel(parcel))
        // Cleared so the texts checked next can only come from the saved states.
        pickers.forEach { it.dueDateText = ""; it.deliverDateText = "" }
        parent.restoreHierarchyState(states)
        assertEquals(listOf("2024-05-01", "2024-06-01"), pickers.map { it.dueDateText })
        assertEquals("2024-05-09", pickers[0].deliverDateText)
        parcel.recycle()
    }

    @Test
    fun checkedListenersHearOnlyChangesUntilRemoved() {
        val box = screen.add(CheckboxComponent(screen.activity, screen.attrs(R.attr.scc_label to "Receipt")))
        val heard = mutableListOf<Boolean>()
        val listener = object : SelectControlComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: View, isChecked: Boolean) { heard += isChecked }
        }
        box.addOnCheckChangeListener(listener)
        // The tap turns the box on (heard true). Setting true again changes nothing, and toggle
        // turns it off (heard false). After removal, toggle turns it on unheard, so the box ends
        // checked.
        screen.tap(box)
        box.isChecked = true
        box.toggle()
        box.removeOnCheckChangeListener(listener)
        box.toggle()
        assertEquals(listOf(true, false), heard)
        assertTrue(box.isChecked)
    }

    @Test
    fun errorAndCheckedReachTheDrawableStatesAndTheDescription() {
        val box = screen.add(CheckboxComponent(screen.activity, screen.attrs(R.attr.scc_contentDescription to "Receipt",
            R.attr.scc_errorContentDescription to "Receipt is required")))
        val background = box.findViewById<View>(R.id.select_control_background)
        fun has(view: View, state: Int) = view.drawableState.contains(state)
        // The error state reaches both the box and its background view and switches the
        // description to the error text.
        box.setErrorState(true)
        assertTrue(has(box, R.attr.scc_error) && has(background, R.attr.scc_error))
        assertFalse(has(box, android.R.attr.state_checked))
        assertEquals("Receipt is required", box.contentDescription)
        box.isChecked = true
        // With error cleared and the box checked, state_checked reaches both views and the
        // description returns to the plain one.
        box.setErrorState(false)
        assertTrue(has(box, android.R.attr.state_checked) && has(background, android.R.attr.state_checked))
        assertFalse(has(background, R.attr.scc_error))
        assertEquals("Receipt", box.contentDescription)
        assertEquals(View.VISIBLE, box.findViewById<View>(R.id.select_control_indicator).visibility)
    }
}
