package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * One user of a scan. Its listener is called on Bluetooth.eventsLoop.
 */
interface BluetoothScanner {

    interface Listener {

        fun onDeviceFound(device: BluetoothDevice, rssi: Short)

        /** The scan ended or could not start; the listener gets nothing more. */
        fun onScanStopped()
    }

    fun start(listener: Listener)

    fun stop()
}
