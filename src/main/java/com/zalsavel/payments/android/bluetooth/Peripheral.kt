package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * A remote Bluetooth device, classic or low energy.
 */
interface Peripheral {

    val device: BluetoothDevice

    val address: String
        get() = device.address
}
