/*
 * Builds a Material date picker, in single or range mode, for an OttoDatePickerComponent. The
 * initial selection is parsed from the component's due and delivery texts. Confirmed dates are
 * formatted back into those texts before the matching listener is called. setDatePickerComponent
 * must run before build. Optional bounds come from setCalendarConstraints or setMinMaxDate, and
 * whichever runs last wins. The same dateFormat both parses the existing text and formats new
 * selections, so the text round-trips between pickers.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context

import androidx.core.util.Pair

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.extentions.isScreenReaderOn

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class OttoDatePickerBuilder {

    private var minDate: Long = 0

    private var maxDate: Long = 0

    // Falls back to a new UTC "yyyy-MM-dd" format when none was set
    var dateFormat: DateFormat? = null
        get() = field ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            // Material picker selections are UTC epoch millis, so formatting and parsing in UTC
            // keeps the shown day from shifting. The fallback is created anew on each read while
            // no format is set.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private var calendarConstraints: CalendarConstraints? = null

    /**
     * build and the text lookups throw UninitializedPropertyAccessException if
     * setDatePickerComponent was never called.
     */
    private lateinit var datePickerComponent: OttoDatePickerComponent

    interface RangeDatePickerListener {

        fun onRangeDatePicked(datePickerComponent: OttoDatePickerComponent, startEpochTimeStamp: Long, endEpochTimeStamp: Long)
    }

    interface SingleDatePickerListener {

        fun onSingleDatePicked(datePickerComponent: OttoDatePickerComponent, epochTimeStamp: Long)
    }

    var rangeDatePickerListener: RangeDatePickerListener? = null

    var singleDatePickerListener: SingleDatePickerListener? = null

    /**
     * Returns the parsed epoch millis of dateString. Empty text, text that fails to parse (e.g.
     * "abc") or a null parse result all fall back to the current time, so the picker always opens
     * on some valid selection.
     */
    private fun getEpochMillisFromText(dateString: String): Long {
        val currentDate = Calendar.getInstance().timeInMillis

        return if (dateString.isNotEmpty()) {
            var selected: Long = currentDate
            try {
                val dateFormat: DateFormat? = this.dateFormat

                if (dateFormat != null) {
                    val selectedDate = dateFormat.parse(dateString)
                    selectedDate?.let {
                        selected = it.time
                    }
                }
            } catch (_: ParseException) {
                selected = currentDate
            }
            selected
        } else {
            currentDate
        }
    }

    private fun getDueDateFromText(): Long {
        return getEpochMillisFromText(datePickerComponent.dueDateText)
    }

    private fun getDeliveryDateFromText(): Long {
        return getEpochMillisFromText(datePickerComponent.deliverDateText)
    }

    /**
     * If the due text parses later than the delivery text, for example due 2000 ms and delivery
     * 1000 ms, both are reset to the current time, so the range picker never receives a start
     * after its end.
     */
    private fun getRangeSelectDate(): androidx.core.util.Pair<Long, Long> {
        var dueSelectionDate = getDueDateFromText()
        var deliverSelectionDate = getDeliveryDateFromText()
        val currentDate = Calendar.getInstance().timeInMillis
        if (dueSelectionDate > deliverSelectionDate) {
            dueSelectionDate = currentDate
            deliverSelectionDate = dueSelectionDate
        }
        return androidx.core.util.Pair(dueSelectionDate, deliverSelectionDate)
    }

    private fun getSingleSelectDate(): Long {
        return getDueDateFromText()
    }

    /**
     * Required before build; the builder keeps this reference and later writes picked dates into
     * its texts.
     */
    fun setDatePickerComponent(datePickerComponent: OttoDatePickerComponent): OttoDatePickerBuilder {
        this.datePickerComponent = datePickerComponent
        return this
    }

    fun setCalendarConstraints(calendarConstraints: CalendarConstraints): OttoDatePickerBuilder {
        this.calendarConstraints = calendarConstraints
        return this
    }

    /**
     * Constraints are rebuilt only when both bounds are nonzero and minDate <= maxDate. A call
     * such as (0, 5000) or (9000, 1000) stores the values but leaves any earlier constraints in
     * place.
     */
    fun setMinMaxDate(minDate: Long, maxDate: Long): OttoDatePickerBuilder {
        this.minDate = minDate
        this.maxDate = maxDate
        if (minDate != 0L && maxDate != 0L && minDate <= maxDate) {
            calendarConstraints =
                CalendarConstraints.Builder().setStart(minDate).setEnd(maxDate)
                    .setValidator(RangeValidator(minDate, maxDate)).build()
        }
        return this
    }

    /**
     * Picks the ScreenVoiceOn theme whenever isScreenReaderOn reports true for this context.
     */
    private fun getTheme(context: Context): Int {
        return if (context.isScreenReaderOn()) {
            R.style.DatePickerComponent_Theme_ScreenVoiceOn
        } else {
            R.style.DatePickerComponent_Theme
        }
    }

    /**
     * Sets the date format e.g. SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
     */
    fun setDateFormat(dateFormat: DateFormat): OttoDatePickerBuilder {
        this.dateFormat = dateFormat
        return this
    }

    fun build(context: Context): MaterialDatePicker<*> {
        // The type is read once and captured by the click listener, so the cast of the selection
        // below matches the kind of picker that was built.
        val datePickerType = datePickerComponent.datePickerType
        val builder: MaterialDatePicker.Builder<*> =
            when (datePickerType) {
                OttoDatePickerType.SINGLE -> {
                    MaterialDatePicker.Builder.datePicker().setTheme(getTheme(context))
                        .setSelection(getSingleSelectDate())
                }

                OttoDatePickerType.RANGE -> {
                    MaterialDatePicker.Builder.dateRangePicker().setTheme(getTheme(context))
                        .setSelection(getRangeSelectDate())
                }
            }
        // Without constraints, the picker uses Material's default calendar range.
        calendarConstraints?.let {
            builder.setCalendarConstraints(it)
        }
        val picker = builder.build()
        // A datePicker selection arrives as a Long and a dateRangePicker selection as a Pair of
        // Longs, which is why these casts depend on the captured type.
        picker.addOnPositiveButtonClickListener(object : MaterialPickerOnPositiveButtonClickListener<Any?> {
            override fun onPositiveButtonClick(selection: Any?) {
                when (datePickerType) {
                    OttoDatePickerType.SINGLE -> {
                        onSinglePositiveButtonClicked(
                            datePickerComponent,
                            selection as Long, singleDatePickerListener
                        )
                    }
                    OttoDatePickerType.RANGE -> {
                        // Pair here is androidx.core.util.Pair, the type the range picker emits.
                        val values = selection as Pair<*, *>
                        val startEpochTimeStamp = values.first as Long
                        val endEpochTimeStamp = values.second as Long
                        onRangePositiveButtonClicked(
                            datePickerComponent,
                            startEpochTimeStamp,
                            endEpochTimeStamp, rangeDatePickerListener
                        )
                    }
                }
            }

        })
        return picker
    }

    /**
     * Writes the formatted start and end into the due and delivery texts, so the next build
     * reopens on this range. A null format result becomes an empty string.
     */
    private fun onRangePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        startEpochTimeStamp: Long,
        endEpochTimeStamp: Long,
        rangeDatePickerListener: RangeDatePickerListener?
    ) {
        val startDate = dateFormat?.format(Date(startEpochTimeStamp))
        val endDate = dateFormat?.format(Date(endEpochTimeStamp))
        datePickerComponent.dueDateText = startDate.orEmpty()
        datePickerComponent.deliverDateText = endDate.orEmpty()
        rangeDatePickerListener?.onRangeDatePicked(datePickerComponent, startEpochTimeStamp, endEpochTimeStamp)
    }

    /**
     * Single mode updates only the due text, which is also the only text getSingleSelectDate
     * reads.
     */
    private fun onSinglePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        epochTimeStamp: Long,
        singleDatePickerListener: SingleDatePickerListener?
    ) {
        val startDate = dateFormat?.format(Date(epochTimeStamp))
        datePickerComponent.dueDateText = startDate.orEmpty()
        singleDatePickerListener?.onSingleDatePicked(datePickerComponent, epochTimeStamp)
    }

    fun setRangeDatePickerListener(rangeDatePickerListener: RangeDatePickerListener): OttoDatePickerBuilder {
        this.rangeDatePickerListener = rangeDatePickerListener
        return this
    }

    /**
     * Wraps the lambda in a listener. A null block still replaces any earlier listener, with one
     * that does nothing.
     */
    fun setRangeDatePickerListener(block: ((OttoDatePickerComponent, Long, Long) -> Unit)?) : OttoDatePickerBuilder{
        setRangeDatePickerListener(object : RangeDatePickerListener {
            override fun onRangeDatePicked(
                datePickerComponent: OttoDatePickerComponent,
                startEpochTimeStamp: Long,
                endEpochTimeStamp: Long
            ) {
                block?.invoke(datePickerComponent, startEpochTimeStamp, endEpochTimeStamp)
            }

        })
        return this
    }

    fun setSingleDatePickerListener(singleDatePickerListener: SingleDatePickerListener): OttoDatePickerBuilder {
        this.singleDatePickerListener = singleDatePickerListener
        return  this
    }

    /**
     * As with the range variant, passing null installs a no-op listener instead of clearing the
     * field.
     */
    fun setSingleDatePickerListener(block: ((OttoDatePickerComponent, Long) -> Unit)?) : OttoDatePickerBuilder{
        setSingleDatePickerListener(object : SingleDatePickerListener {
            override fun onSingleDatePicked(datePickerComponent: OttoDatePickerComponent, epochTimeStamp: Long) {
                block?.invoke(datePickerComponent, epochTimeStamp)
            }

        })
        return this
    }
}
