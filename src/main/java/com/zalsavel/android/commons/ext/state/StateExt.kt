/*
 * Adapters that wrap a lambda as a StateObserver and expose a State as LiveData.
 */
package com.zalsavel.android.commons.ext.state

import android.os.Looper
import androidx.lifecycle.LiveData
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver

fun <T> stateObserver(block: (T) -> Unit): StateObserver<T> = object : StateObserver<T> {
    override fun onNext(state: T) = block(state)
}

/**
 * A LiveData that follows this state while it has active observers.
 */
fun <T> State<T>.toLiveData(): LiveData<T> = object : LiveData<T>() {
    private val observer = stateObserver<T> {
        // setValue only works on the main thread; other threads post, and rapid posts may merge
        // into the latest value.
        if (Looper.myLooper() == Looper.getMainLooper()) value = it else postValue(it)
    }

    // Adding the observer delivers the current value right away.
    override fun onActive() = addObserver(observer)

    override fun onInactive() = removeObserver(observer)
}
