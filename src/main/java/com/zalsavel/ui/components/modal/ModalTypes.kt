/*
 * Lists the two ways a modal component can be shown: bottom sheet or dialog.
 */
package com.zalsavel.ui.components.modal

enum class ModalTypes {
    MODAL_BOTTOM_SHEET,
    MODAL_DIALOG
}
