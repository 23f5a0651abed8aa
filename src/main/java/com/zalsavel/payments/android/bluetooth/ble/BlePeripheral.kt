package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BluetoothScannerHelper
import com.zalsavel.payments.android.bluetooth.ConnectionLock
import com.zalsavel.payments.android.bluetooth.Peripheral

/**
 * A Bluetooth LE device. The card readers talk over classic RFCOMM (ClassicPeripheral), so an LE
 * peripheral only stands for its device, one per address in BluetoothImpl.
 */
class BlePeripheral private constructor(override val device: BluetoothDevice) : Peripheral {

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(
            context: Context,
            controller: BluetoothController,
            scanner: BluetoothScannerHelper,
            lock: ConnectionLock,
            device: BluetoothDevice
        ) = BlePeripheral(device)
    }
}
