package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One bonding in progress: it takes the bond-state changes of its device while the controller is
 * Bonding, and lets the bonding thread wait for the outcome.
 */
class BondLock {

    private val done = CountDownLatch(1)

    @Volatile
    private var result = BondResult.Failed

    fun onBondStateChanged(state: Int) {
        when (state) {
            BluetoothDevice.BOND_BONDED -> {
                result = BondResult.Bonded
                done.countDown()
            }
            BluetoothDevice.BOND_NONE -> done.countDown()
        }
    }

    fun await(timeout: Long, timeUnit: TimeUnit): BondResult =
        if (done.await(timeout, timeUnit)) result else BondResult.Failed
}
