package com.zalsavel.payments.android.bluetooth

import com.zalsavel.android.commons.ext.state.stateObserver
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds the controller in Connecting(address) while a connection to one device is made, so no scan
 * or bond runs meanwhile. A connect asked for during a scan waits until the scan has stopped.
 */
class ConnectionLock private constructor(
    private val address: String,
    private val controller: BluetoothController
) {
    /** Runs [block] once the controller is Connecting to this address; blocks, so off the main thread. */
    fun <T> withLock(timeout: Long, timeUnit: TimeUnit, block: () -> T): T {
        val connecting = { state: Bluetooth.State -> state is Bluetooth.State.Connecting && state.address == address }
        val ready = CountDownLatch(1)
        val observer = stateObserver<Bluetooth.State> { if (connecting(it)) ready.countDown() }
        controller.state.addObserver(observer)
        try {
            controller.action(Action.Connect(address))
            val state = controller.state.value
            if (ready.count > 0 && !state.leadsTo(connecting)) throw IOException("Bluetooth cannot connect $address now: $state")
            if (!ready.await(timeout, timeUnit)) throw IOException("Timed out waiting to connect $address")
            return block()
        } finally {
            controller.state.removeObserver(observer)
            controller.action(Action.Connected(address))
        }
    }

    companion object {
        fun create(address: String, controller: BluetoothController) = ConnectionLock(address, controller)
    }
}
