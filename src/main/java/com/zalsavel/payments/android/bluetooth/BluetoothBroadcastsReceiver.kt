/*
 * Registers this receiver for seven Bluetooth broadcast actions and keeps the callbacks it was
 * given. onReceive maps each broadcast to one callback. unregister clears the callbacks, so
 * broadcasts that arrive late are dropped. unregister needs an earlier register, since Android
 * throws when the receiver is not registered.
 */
package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Turns the system's Bluetooth broadcasts (adapter state, discovery, bond, link and service
 * discovery) into BluetoothBroadcastsCallbacks calls.
 */
class BluetoothBroadcastsReceiver : BroadcastReceiver() {

    /**
     * Set by register and unregister on the caller's thread and read in onReceive, which runs on
     * the main thread.
     */
    @Volatile
    private var callbacks: BluetoothBroadcastsCallbacks? = null

    fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks) {
        this.callbacks = callbacks
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_UUID)
        }
        // From Android 13, a receiver registered at runtime must say whether it is exported. Not
        // exported keeps out other apps' broadcasts, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(this)
        callbacks = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Null after unregister: the broadcast is ignored.
        val callbacks = callbacks ?: return
        @Suppress("DEPRECATION")
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                // Both states report turning off, so one switch-off can call back twice.
                // TURNING_ON and a missing extra (-1) match nothing and are ignored.
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> callbacks.onBluetoothTurningOff()
                BluetoothAdapter.STATE_ON -> callbacks.onBluetoothTurningOn()
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> callbacks.onScanFinished()
            BluetoothDevice.ACTION_FOUND -> device?.let {
                // Short.MIN_VALUE marks a missing RSSI and becomes null, so -60 passes through
                // while a real MIN_VALUE reading would be dropped.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                callbacks.onDeviceFound(it, intent.getStringExtra(BluetoothDevice.EXTRA_NAME), rssi.takeIf { r -> r != Short.MIN_VALUE })
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> device?.let {
                // A missing bond state counts as BOND_NONE, which BondLock treats as a failed
                // bond.
                callbacks.onBondStateChanged(it.address, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> device?.let { callbacks.onLinkStateChanged(it.address, BluetoothProfile.STATE_CONNECTED) }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> device?.let { callbacks.onLinkStateChanged(it.address, BluetoothProfile.STATE_DISCONNECTED) }
            // Service discovery finished; the found UUIDs are not passed on.
            BluetoothDevice.ACTION_UUID -> device?.let { callbacks.onServicesDiscovered(it.address) }
        }
    }
}
