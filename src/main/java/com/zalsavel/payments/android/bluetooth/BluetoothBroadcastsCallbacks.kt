/*
 * What the broadcast receiver calls, one method per kind of Bluetooth broadcast, with devices
 * mostly reduced to their address.
 */
package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice

interface BluetoothBroadcastsCallbacks {

    fun onBluetoothTurningOff()

    fun onBluetoothTurningOn()

    /**
     * state is a BluetoothDevice BOND_* value.
     */
    fun onBondStateChanged(address: String, state: Int)

    fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?)

    /** [state] is BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED. */
    fun onLinkStateChanged(address: String, state: Int)

    fun onScanFinished()

    fun onServicesDiscovered(address: String)
}
