/*
 * Checks SelectComponentAdapter through the rows it builds: a test clicks a row made by getView,
 * then reads each item's state. Two listeners record every single-select and multi-select callback
 * in singles and multis. The tests cover toggling in SINGLE mode, adding and removing in MULTI
 * mode, and which control each row type shows. A last test makes a round trip of SelectOption and
 * SelectOptionList through one Parcel.
 */
package com.zalsavel.ui.components

import android.os.Parcel
import android.view.View
import android.widget.LinearLayout
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.selectcomponent.SelectComponent.Type
import com.zalsavel.ui.components.selectcomponent.SelectComponentAdapter
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import com.zalsavel.ui.components.selectcomponent.SelectOptionState.DEFAULT
import com.zalsavel.ui.components.selectcomponent.SelectOptionState.SELECTED
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The select adapter's toggling and row kinds, and the options' parcels. */
@RunWith(RobolectricTestRunner::class)
class SelectRulesTest {
    /**
     * Rows are inflated from this application context, so it carries the Material Components
     * theme.
     */
    private val context = RuntimeEnvironment.getApplication().apply { setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar) }
    /**
     * Each entry is the option's name and position from one single-select callback; multis holds
     * the names passed by each multi-select callback.
     */
    private val singles = mutableListOf<Pair<String?, Int>>()
    private val multis = mutableListOf<List<String?>>()

    /**
     * Every option has a null second field and the same drawable, so only the names tell options
     * apart.
     */
    private fun adapter(type: Type, vararg names: String) = SelectComponentAdapter(context,
        names.map { SelectOption(it, null, R.drawable.otto_icon_circles_circle_tick_s) },
        object : SelectComponentAdapter.OnSingleItemClicked {
            override fun onSingleItemClicked(option: SelectOption, position: Int) { singles += option.name to position }
        }, type,
        object : SelectComponentAdapter.OnMultipleItemsSelected {
            override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) { multis += selectedOptions.map { it.name } }
        })

    /**
     * Each tap builds a fresh row for the position with no view to reuse, then clicks it.
     */
    private fun SelectComponentAdapter.tap(position: Int) = row(position).performClick()
    private fun SelectComponentAdapter.row(position: Int) = getView(position, null, LinearLayout(context))
    private fun SelectComponentAdapter.states() = (0 until count).map { getItem(it).state }

    @Test
    fun singleSelectionKeepsOneSelectedAndATapOnItClearsIt() {
        val adapter = adapter(Type.SINGLE, "A", "B", "C")
        adapter.tap(0)
        // Tapping C after A moves the selection, so A goes back to DEFAULT.
        adapter.tap(2)
        assertEquals(listOf(DEFAULT, DEFAULT, SELECTED), adapter.states())
        adapter.tap(2)
        assertEquals(listOf(DEFAULT, DEFAULT, DEFAULT), adapter.states())
        // Each tap reports once, even the one that clears C, so C appears twice.
        assertEquals(listOf("A" to 0, "C" to 2, "C" to 2), singles)
        assertTrue(multis.isEmpty())
    }

    @Test
    fun multiSelectionAddsAndRemovesEachTappedOption() {
        val adapter = adapter(Type.MULTI, "A", "B", "C")
        adapter.tap(0)
        adapter.tap(1)
        adapter.tap(0)
        // Each callback gets the whole current selection: [A], then [A, B], then [B] once A is
        // tapped again.
        assertEquals(listOf(listOf("A"), listOf("A", "B"), listOf("B")), multis)
        assertEquals(listOf("B"), adapter.getSelectedItems().map { it.name })
        assertEquals("A", adapter.filter.convertResultToString(adapter.getItem(0)))
    }

    @Test
    fun rowsShowTheControlOfTheirType() {
        fun visible(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE
        // The tap comes before row(0), so the row is built from the already selected state.
        val multi = adapter(Type.MULTI, "A").apply { tap(0) }.row(0)
        assertTrue(multi.findViewById<SelectControlComponent>(R.id.select_item_checkbox).isChecked)
        val radio = adapter(Type.SINGLE_RADIOBUTTON, "A").row(0)
        // The order is checkbox, radio button, icon; a radio-button row shows only the radio
        // button.
        assertEquals(listOf(false, true, false), listOf(R.id.select_item_checkbox, R.id.select_item_radiobutton, R.id.select_item_icon).map { visible(radio, it) })
        val icon = adapter(Type.SINGLE, "A").row(0)
        assertEquals(listOf(false, false, true), listOf(R.id.select_item_checkbox, R.id.select_item_radiobutton, R.id.select_item_icon).map { visible(icon, it) })
    }

    @Test
    fun optionsComeBackWholeFromAParcel() {
        // bare has no description, icon or state but is given a UUID; full leaves the rest to the
        // defaults.
        val bare = SelectOption("A", null, null, null, UUID.randomUUID())
        val full = SelectOption("B", "second", R.drawable.otto_icon_circles_circle_tick_s, SELECTED)
        val list = SelectOptionList(listOf(bare, full))
        val parcel = Parcel.obtain()
        list.writeToParcel(parcel, 0)
        SelectOptionList(emptyList()).writeToParcel(parcel, 0)
        // A null list is written like an empty one and comes back as an empty list.
        SelectOptionList(null).writeToParcel(parcel, 0)
        full.writeToParcel(parcel, 0)
        // The reads rewind to the start and follow the write order. A writer and reader that
        // disagree on length would misalign every read after it.
        parcel.setDataPosition(0)
        assertEquals(list, SelectOptionList.createFromParcel(parcel))
        assertEquals(emptyList<SelectOption>(), SelectOptionList.createFromParcel(parcel).selectOptions)
        assertEquals(emptyList<SelectOption>(), SelectOptionList.createFromParcel(parcel).selectOptions)
        assertEquals(full, SelectOption.createFromParcel(parcel))
        parcel.recycle()
    }
}
