/*
 * Receives the values a State delivers, starting with its current one.
 */
package com.zalsavel.android.commons.state

interface StateObserver<T> {

    fun onNext(state: T)
}
