package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

interface BluetoothScannerHelper {

    fun onDeviceFound(device: BluetoothDevice, rssi: Short)

    fun onScanStopped()

    fun newScanner(settings: ScannerSettings): BluetoothScanner
}

/**
 * What the classic and LE helpers share. Scanners ask the controller for a scan through its
 * actions; the helper switches the radio on when the controller's state becomes the scanning one and
 * off when it leaves it, and completes a stopping state once the radio has stopped.
 */
internal abstract class ScannerHelperBase(
    protected val controller: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val startAction: Action,
    private val stopAction: Action
) : BluetoothScannerHelper, StateObserver<Bluetooth.State> {

    private val listeners = CopyOnWriteArraySet<BluetoothScanner.Listener>()
    private val observing = AtomicBoolean()
    private var radioOn = false

    protected abstract fun isScanning(state: Bluetooth.State): Boolean

    protected abstract fun isStopping(state: Bluetooth.State): Boolean

    /** False when the scan could not start. */
    protected abstract fun startRadio(): Boolean

    /** True once the radio has stopped; false when onScanStopped will tell it later. */
    protected abstract fun stopRadio(): Boolean

    override fun onNext(state: Bluetooth.State) {
        val scanning = isScanning(state)
        val changed = synchronized(this) { (radioOn != scanning).also { radioOn = scanning } }
        if (changed && scanning && !startRadio()) complete()
        if (changed && !scanning && stopRadio() && isStopping(state)) complete()
        if (!state.leadsTo(::isScanning) && !isStopping(state)) notifyStopped()
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        eventsLoop.execute { listeners.forEach { it.onDeviceFound(device, rssi) } }
    }

    override fun onScanStopped() {
        controller.action(stopAction)
    }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        if (observing.compareAndSet(false, true)) controller.state.addObserver(this)

        return object : BluetoothScanner {
            private var listener: BluetoothScanner.Listener? = null

            override fun start(listener: BluetoothScanner.Listener) {
                this.listener = listener
                listeners += listener
                controller.action(startAction)
                // Dropped by the reducer (Bluetooth off, stopped): nothing will come.
                if (!controller.state.value.leadsTo(::isScanning)) notifyStopped()
            }

            override fun stop() {
                listener?.let { listeners -= it }
                listener = null
                val state = controller.state.value
                if (listeners.isEmpty() && !isStopping(state) && state.leadsTo(::isScanning)) controller.action(stopAction)
            }
        }
    }

    private fun complete() = eventsLoop.execute { controller.action(stopAction) }

    private fun notifyStopped() {
        val stopped = listeners.toList()
        listeners.removeAll(stopped)
        if (stopped.isNotEmpty()) eventsLoop.execute { stopped.forEach { it.onScanStopped() } }
    }
}
