// Stand-in for the phone's Bluetooth radio, over Robolectric's adapter shadow (see the class comment).
package com.zalsavel.payments.android.readers.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the phone's Bluetooth radio, in place of Robolectric's ShadowBluetoothAdapter (set
 * in robolectric.properties). Robolectric's adapter only keeps flags; this one also sends the
 * broadcasts Android sends: the adapter turning on and off, and while discovery runs, ACTION_FOUND
 * for each stand-in reader in range, then ACTION_DISCOVERY_FINISHED when discovery is cancelled or
 * after [DISCOVERY_MILLIS].
 */
@Implements(BluetoothAdapter::class)
class StandInRadio : ShadowBluetoothAdapter() {

    @Implementation
    override fun startDiscovery(): Boolean {
        if (!isEnabled()) return false
        if (isDiscovering()) return true
        super.startDiscovery()
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        val app = RuntimeEnvironment.getApplication()
        inRange.filter { it.app === app }.forEach {
            broadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, it.device)
                .putExtra(BluetoothDevice.EXTRA_NAME, it.name)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-50).toShort()))
        }
        Handler(Looper.getMainLooper()).postDelayed({ cancelDiscovery() }, DISCOVERY_MILLIS)
        return true
    }

    @Implementation
    override fun cancelDiscovery(): Boolean {
        if (isDiscovering()) {
            super.cancelDiscovery()
            broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }
        return true
    }

    @Implementation
    override fun enable(): Boolean = turn(BluetoothAdapter.STATE_ON) { super.enable() }

    @Implementation
    override fun disable(): Boolean = turn(BluetoothAdapter.STATE_OFF) { super.disable() }

    private fun turn(to: Int, change: () -> Boolean): Boolean {
        val from = getState()
        return change().also {
            if (from != to) broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
                .putExtra(BluetoothAdapter.EXTRA_STATE, to))
        }
    }

    private fun broadcast(intent: Intent) = RuntimeEnvironment.getApplication().sendBroadcast(intent)

    companion object {
        const val DISCOVERY_MILLIS = 12_000L

        /** Readers a discovery finds, each only in the application it was made in. */
        internal val inRange = CopyOnWriteArrayList<StandInReader>()
    }
}
