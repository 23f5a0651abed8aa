/*
 * Runs Bluetooth LE scans for ScannerHelperBase, giving it the LE start and stop actions and
 * telling it which controller states mean scanning and stopping. The adapter's LE scanner runs
 * with the given settings and one callback, whose results come back as found devices and whose
 * failures come back as a stopped scan.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.bluetooth.Action
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.ScannerHelperBase

/**
 * LE scans through the adapter's BluetoothLeScanner, while the controller is LowEnergyScanning.
 */
internal class BleScannerImpl(
    controller: BluetoothController,
    eventsLoop: EventsLoop,
    private val platform: Platform,
    private val scanSettings: ScanSettings
) : ScannerHelperBase(controller, eventsLoop, Action.StartLowEnergyScan, Action.StopLowEnergyScan) {

    /**
     * stopScan finds the scan by this same callback object, so one instance must serve both calls.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // RSSI is in dBm, such as -67, so it fits a Short.
            onDeviceFound(result.device, result.rssi.toShort())
        }

        override fun onScanFailed(errorCode: Int) {
            Log.bluetooth.d("LE scan failed: $errorCode")
            onScanStopped()
        }
    }

    override fun isScanning(state: Bluetooth.State) = state is Bluetooth.State.LowEnergyScanning

    override fun isStopping(state: Bluetooth.State) = state is Bluetooth.State.StoppingLowEnergyScan

    override fun startRadio(): Boolean {
        // Returns false when there is no adapter, or no LE scanner while Bluetooth is off.
        val scanner = platform.bluetooth.adapter?.bluetoothLeScanner ?: return false
        scanner.startScan(null, scanSettings, callback)
        return true
    }

    override fun stopRadio(): Boolean {
        // Stopping always counts as done at once, unlike classic discovery; with the adapter off
        // there is no scan to stop.
        platform.bluetooth.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(callback)
        return true
    }
}
