package com.zalsavel.payments.android.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.zalsavel.android.commons.ext.state.stateObserver
import com.zalsavel.android.commons.util.PlatformBluetooth
import com.zalsavel.payments.android.bluetooth.Action
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BondLock
import com.zalsavel.payments.android.bluetooth.BondResult
import com.zalsavel.payments.android.bluetooth.Peripheral
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A classic Bluetooth device: bonding through the controller's Bonding state, and RFCOMM services,
 * closed when the link to the device goes down. Its blocking calls belong off the main thread,
 * where the broadcasts they wait for are delivered.
 */
class ClassicPeripheral private constructor(
    private val controller: BluetoothController,
    private val bluetooth: PlatformBluetooth,
    override val device: BluetoothDevice,
    private val services: ServiceFactoryImpl
) : Peripheral {

    private val open = CopyOnWriteArrayList<ClassicService>()

    @Volatile
    private var discovery: CountDownLatch? = null

    fun bond(timeout: Long, timeUnit: TimeUnit): BondResult {
        if (device.bondState == BluetoothDevice.BOND_BONDED) return BondResult.Bonded
        if (!bluetooth.isEnabled) return BondResult.Failed

        val lock = BondLock()
        val bonding = { state: Bluetooth.State -> state is Bluetooth.State.Bonding && state.lock === lock }
        val started = CountDownLatch(1)
        val observer = stateObserver<Bluetooth.State> { if (bonding(it)) started.countDown() }
        controller.state.addObserver(observer)
        try {
            controller.action(Action.Bond(address, lock))
            // The bond starts once the controller is Bonding with this lock, maybe after a scan stops.
            if (!controller.state.value.leadsTo(bonding) && started.count > 0) return BondResult.Failed
            if (!started.await(timeout, timeUnit) || !device.createBond()) return BondResult.Failed
            return lock.await(timeout, timeUnit)
        } finally {
            controller.state.removeObserver(observer)
            controller.action(Action.Bonded(address))
        }
    }

    /**
     * Connects the RFCOMM service [uuid]. A service the device has not listed is looked up with SDP
     * first; one it still does not offer is an IOException.
     */
    fun open(uuid: UUID, timeout: Long, timeUnit: TimeUnit): ClassicService {
        if (!bluetooth.isEnabled) throw IOException("Bluetooth is off")
        if (!offers(uuid)) {
            val found = CountDownLatch(1).also { discovery = it }
            if (device.fetchUuidsWithSdp()) found.await(timeout, timeUnit)
            if (!offers(uuid)) throw IOException("$address offers no service $uuid")
        }
        open.removeAll { !it.isConnected }
        return services.open(uuid, timeout, timeUnit).also { open += it }
    }

    fun onLinkStateChanged(state: Int) {
        if (state != BluetoothProfile.STATE_DISCONNECTED) return
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    fun onServicesDiscovered() {
        discovery?.countDown()
    }

    private fun offers(uuid: UUID) = device.uuids?.any { it.uuid == uuid } == true

    companion object {
        fun create(
            controller: BluetoothController,
            bluetooth: PlatformBluetooth,
            device: BluetoothDevice,
            serviceFactory: ServiceFactoryImpl
        ) = ClassicPeripheral(controller, bluetooth, device, serviceFactory)
    }
}
