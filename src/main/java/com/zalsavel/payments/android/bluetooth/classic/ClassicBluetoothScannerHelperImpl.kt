package com.zalsavel.payments.android.bluetooth.classic

import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.bluetooth.Action
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.ScannerHelperBase

/**
 * Classic discovery through the adapter while the controller is ClassicScanning. Found devices and
 * the end of discovery arrive as broadcasts, through BluetoothImpl's onDeviceFound and onScanFinished.
 */
internal class ClassicBluetoothScannerHelperImpl(
    controller: BluetoothController,
    eventsLoop: EventsLoop
) : ScannerHelperBase(controller, eventsLoop, Action.StartClassicScan, Action.StopClassicScan) {

    override fun isScanning(state: Bluetooth.State) = state is Bluetooth.State.ClassicScanning

    override fun isStopping(state: Bluetooth.State) = state is Bluetooth.State.StoppingClassicScan

    override fun startRadio() = Platform.bluetooth.adapter?.startDiscovery() == true

    override fun stopRadio(): Boolean {
        val adapter = Platform.bluetooth.adapter
        if (adapter == null || !adapter.isDiscovering) return true
        adapter.cancelDiscovery()
        return false
    }
}
