package com.zalsavel.android.commons.state

import java.util.concurrent.CopyOnWriteArrayList

interface MutableState<T> : State<T> {

    /**
     * Replaces the value with what [block] makes of it. A new value that differs from the old one
     * reaches onChange, still under the state's lock, then the observers.
     */
    fun update(block: (T) -> T)

    companion object {
        fun <T> create(value: T, onChange: (old: T, new: T) -> Unit = { _, _ -> }): MutableState<T> =
            MutableStateImpl(value, onChange)
    }
}

private class MutableStateImpl<T>(
    @Volatile override var value: T,
    private val onChange: (old: T, new: T) -> Unit
) : MutableState<T> {

    private val observers = CopyOnWriteArrayList<StateObserver<T>>()

    override fun update(block: (T) -> T) {
        val new = synchronized(this) {
            val old = value
            val new = block(old)
            if (new == old) return
            value = new
            onChange(old, new)
            new
        }
        observers.forEach { it.onNext(new) }
    }

    override fun addObserver(observer: StateObserver<T>) {
        observers.add(observer)
        observer.onNext(value)
    }

    override fun removeObserver(observer: StateObserver<T>) {
        observers.remove(observer)
    }
}
