package com.zalsavel.android.commons.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build

/**
 * What the SDK reads from the device it runs on: the Android version and the Bluetooth adapter.
 */
class Platform(
    val info: PlatformInfo = PlatformInfo(),
    val bluetooth: PlatformBluetooth = Platform.bluetooth
) {
    companion object {
        /** The default Bluetooth adapter, looked up on each use. */
        val bluetooth: PlatformBluetooth
            @Suppress("DEPRECATION")
            get() = PlatformBluetooth(BluetoothAdapter.getDefaultAdapter())
    }
}

class PlatformInfo(private val sdkInt: Int = Build.VERSION.SDK_INT) {

    fun isVersionAtLeast(version: AndroidVersion) = sdkInt >= version.apiLevel
}

/**
 * The Bluetooth adapter, null on a device without Bluetooth.
 */
class PlatformBluetooth(val adapter: BluetoothAdapter?) {

    val isEnabled: Boolean
        get() = adapter?.isEnabled == true

    /** The device with this address, or null while Bluetooth is off. */
    fun device(address: String): BluetoothDevice? =
        adapter?.takeIf { it.isEnabled }?.getRemoteDevice(address)
}
