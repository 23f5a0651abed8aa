/*
 * Lists the three states a select option can take: default, selected or disabled.
 */
package com.zalsavel.ui.components.selectcomponent

enum class SelectOptionState {
    DEFAULT,
    SELECTED,
    DISABLED
}
