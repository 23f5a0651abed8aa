package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.state.State
import java.util.concurrent.TimeUnit

interface BluetoothController {

    val state: State<Bluetooth.State>

    fun action(action: Action)

    /** Blocks until the bond ends or the timeout passes: call it off the main thread. */
    fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult

    fun peripheral(device: BluetoothDevice): Peripheral

    fun peripheral(address: String, type: Int): Peripheral

    fun scan(settings: ScannerSettings): BluetoothScanner

    fun start()

    fun stop()
}
