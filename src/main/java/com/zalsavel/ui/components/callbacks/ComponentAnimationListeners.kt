/*
 * A callback a component calls when its animation has ended.
 */
package com.zalsavel.ui.components.callbacks

interface ComponentAnimationListeners {
    fun onAnimationEnd()
}
