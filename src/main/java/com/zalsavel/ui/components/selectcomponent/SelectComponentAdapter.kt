/*
 * Feeds SelectOption rows to a ListView and keeps each option's selection state on the option
 * objects themselves. A row click runs optionClicked, which toggles the clicked option and reports
 * through one of the two listener interfaces, chosen by type. For any type but MULTI it also
 * clears the other selections. getView reuses rows through a ViewHolder kept in the view tag and
 * leaves drawing to populateRowView, which sets the bold text, the description and a checkbox,
 * radio button or icon from the option's state and the adapter's type.
 */
package com.zalsavel.ui.components.selectcomponent

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.selectcomponent.SelectComponent.Type
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent

@SuppressLint("ViewHolder")
internal class SelectComponentAdapter(context: Context, private var options: List<SelectOption>, private val singleItemListener: OnSingleItemClicked, private val type: Type, private val multiItemListener: OnMultipleItemsSelected) : ArrayAdapter<SelectOption>(context, R.layout.select_list_item) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Filter that never narrows the options: performFiltering returns empty results and
     * publishResults only invalidates, so getCount keeps reporting the full list; a picked result
     * becomes its name, or an empty string when the name is null.
     */
    private val noFilter: Filter = object : Filter() {
        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            return FilterResults()
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
            notifyDataSetInvalidated()
        }

        override fun convertResultToString(resultValue: Any): String {
            return (resultValue as SelectOption).name.orEmpty()
        }
    }

    /**
     * True only when no option is DISABLED; an empty list gives true.
     */
    override fun areAllItemsEnabled(): Boolean {
        return options.firstOrNull { it.state == SelectOptionState.DISABLED } == null
    }

    /**
     * Counts the constructor's options list, not ArrayAdapter's own storage, which the superclass
     * constructor call leaves empty.
     */
    override fun getCount(): Int {
        return options.size
    }

    /**
     * Inflates a new row on every call and ignores convertView, setting only the name and the
     * enabled flag.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
        val viewHolder = ViewHolder(rowView)
        val option = options[position]
        viewHolder.textView.text = option.name
        rowView.isEnabled = option.state != SelectOptionState.DISABLED
        return rowView
    }

    override fun getFilter(): Filter {
        return noFilter
    }

    /**
     * Options in SELECTED state, in list order; empty when none are.
     */
    fun getSelectedItems(): List<SelectOption> {
        return options.filter { it.state == SelectOptionState.SELECTED }
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val option = options[position]
        val holder: ViewHolder
        val convertView: View
        // A fresh row gets its ViewHolder stored in the tag once; a recycled row reads that tag
        // back, so every reused view must have come from this branch.
        if (view == null) {
            convertView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
            holder = ViewHolder(convertView)
            convertView.tag = holder
        } else {
            convertView = view
            holder = convertView.tag as ViewHolder
        }

        convertView.isSelected = option.state == SelectOptionState.SELECTED
        convertView.isEnabled = option.state != SelectOptionState.DISABLED

        // The click listener is set again on each bind because a recycled row may have shown
        // another option.
        convertView.setOnClickListener { optionClicked(option) }
        populateRowView(option, holder)
        return convertView
    }

    override fun isEnabled(position: Int): Boolean {
        return options[position].state != SelectOptionState.DISABLED
    }

    override fun getItem(position: Int): SelectOption = options[position]

    /**
     * Example: a DEFAULT option becomes SELECTED, and a second click returns it to DEFAULT; any
     * state other than SELECTED becomes SELECTED.
     */
    private fun optionClicked(option: SelectOption) {
        if (option.state == SelectOptionState.SELECTED) {
            option.state = SelectOptionState.DEFAULT
        } else {
            option.state = SelectOptionState.SELECTED
        }
        // MULTI reports the whole selected list and then redraws; other types report the clicked
        // option and its index first, and only afterwards clear other selections by uuid.
        if (type == Type.MULTI) {
            multiItemListener.onMultipleItemsSelected(getSelectedItems())
            notifyDataSetChanged()
        } else {
            singleItemListener.onSingleItemClicked(option, options.indexOf(option))
            val optionsExceptSelected = options.filterNot { it.uuid == option.uuid }
            optionsExceptSelected.forEach { if (it.state == SelectOptionState.SELECTED) it.state = SelectOptionState.DEFAULT }
        }
    }

    /**
     * Bold, description and icon are set on both branches because a recycled row may still show
     * the previous option's values.
     */
    private fun populateRowView(option: SelectOption, viewHolder: ViewHolder) {
        viewHolder.textView.text = option.name
        // Typeface.create from the current typeface changes only the style and keeps the family.
        when (option.state) {
            SelectOptionState.SELECTED -> viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.BOLD)
            else -> viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.NORMAL)
        }
        if (option.description != null) {
            viewHolder.descriptionView.text = option.description
            viewHolder.descriptionView.visibility = View.VISIBLE
        } else {
            viewHolder.descriptionView.visibility = View.GONE
        }
        when (type) {
            Type.MULTI -> {
                viewHolder.checkBox.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.checkBox.visibility = View.VISIBLE
            }
            Type.SINGLE_RADIOBUTTON -> {
                viewHolder.radioButton.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.radioButton.visibility = View.VISIBLE
            }
            Type.SINGLE -> {
                option.iconResId?.let {
                    viewHolder.imageView.setImageResource(it)
                    viewHolder.imageView.contentDescription = option.name
                    viewHolder.imageView.visibility = View.VISIBLE
                } ?: let {
                    viewHolder.imageView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Looks up the row's child views once, so recycled rows skip findViewById.
     */
    inner class ViewHolder(view: View) {
        val textView: TextView = view.findViewById(R.id.select_item_text)
        val descriptionView: TextView = view.findViewById(R.id.select_item_description)
        val imageView: ImageView = view.findViewById(R.id.select_item_icon)
        val checkBox: SelectControlComponent = view.findViewById(R.id.select_item_checkbox)
        val radioButton: SelectControlComponent = view.findViewById(R.id.select_item_radiobutton)
    }

    interface OnSingleItemClicked {
        fun onSingleItemClicked(option: SelectOption, position: Int)
    }

    interface OnMultipleItemsSelected {
        fun onMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }
}
