package com.zalsavel.android.commons.state

/**
 * A value that changes over time. An observer gets the current value when it is added, then each
 * change.
 */
interface State<T> {

    val value: T

    fun addObserver(observer: StateObserver<T>)

    fun removeObserver(observer: StateObserver<T>)
}
