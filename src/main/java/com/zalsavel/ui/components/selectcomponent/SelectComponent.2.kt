package com.zalsavel.ui.components.selectcomponent

/**
 * Sets a callback to be invoked whenever the options are shown
 *
 * @param block Function invoked when the options are shown
 */
public fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?) {
    // A null block still registers a listener; that listener does nothing rather than clearing the
    // previous one.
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
    // A null block still registers a listener that ignores each selection.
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
    // A null block still registers a listener that ignores each click.
    setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
        override fun singleItemClicked(option: SelectOption, position: Int) {
            block?.invoke(option, position)
        }
    })
}
