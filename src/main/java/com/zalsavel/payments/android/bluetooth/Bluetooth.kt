package com.zalsavel.payments.android.bluetooth

import android.content.Context
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Platform

object Bluetooth {

    /** Where scanners deliver what they find: the main thread. */
    val eventsLoop: EventsLoop = EventsLoop.main

    private var shared: BluetoothController? = null
    private var sharedContext: Context? = null

    /**
     * The application's controller, made on the first call with a real broadcast receiver and the
     * device's Platform; later calls for the same application return it. The SDK starts and stops
     * it with its lifecycle.
     */
    @Synchronized
    fun create(context: Context): BluetoothController {
        val app = context.applicationContext
        shared?.takeIf { sharedContext === app }?.let { return it }
        return BluetoothImpl(app, Platform(), BluetoothBroadcastsReceiver()).also {
            shared = it
            sharedContext = app
        }
    }

    sealed class State {

        object Stopped : State()

        object Working : State()

        object Disabled : State()

        object LowEnergyScanning : State()

        object ClassicScanning : State()

        data class Bonding(val address: String, val lock: BondLock, val nextState: State) : State()

        data class StoppingLowEnergyScan(val nextState: State) : State()

        data class StoppingClassicScan(val nextState: State) : State()

        data class Connecting(val address: String, val nextState: State) : State()

        override fun toString(): String = javaClass.simpleName

        /** Whether this state is [wanted] or will move on to it. */
        internal fun leadsTo(wanted: (State) -> Boolean): Boolean = wanted(this) || when (this) {
            is Bonding -> nextState.leadsTo(wanted)
            is StoppingLowEnergyScan -> nextState.leadsTo(wanted)
            is StoppingClassicScan -> nextState.leadsTo(wanted)
            is Connecting -> nextState.leadsTo(wanted)
            else -> false
        }
    }
}
