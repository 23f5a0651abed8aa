package com.zalsavel.android.commons.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs events one after another, in the order they come, on the thread of one looper.
 */
class EventsLoop(private val looper: () -> Looper) : Executor {

    override fun execute(command: Runnable) {
        Handler(looper()).post(command)
    }

    companion object {
        /** The main thread's loop, looked up on each event. */
        val main = EventsLoop(Looper::getMainLooper)
    }
}
