/*
 * Checks BluetoothImpl, first as a pure state machine through reduce and then running against
 * Robolectric's shadow adapter. Each rules test passes one state and one Action to reduce and
 * compares the state it returns, written with the small on, goes and stays notation. Waiting
 * states (Bonding, Connecting and the two Stopping states) carry the state to move to when the
 * wait ends, and most rules show which requests may replace that target. The later tests call
 * start, stop, action, scan, peripheral and bondWith, and read state together with the registered
 * broadcast receivers.
 */
package com.zalsavel.payments.android.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.payments.android.bluetooth.Bluetooth.State.ClassicScanning
import com.zalsavel.payments.android.bluetooth.Bluetooth.State.Disabled
import com.zalsavel.payments.android.bluetooth.Bluetooth.State.LowEnergyScanning
import com.zalsavel.payments.android.bluetooth.Bluetooth.State.Stopped
import com.zalsavel.payments.android.bluetooth.Bluetooth.State.Working
import com.zalsavel.payments.android.bluetooth.ble.BlePeripheral
import com.zalsavel.payments.android.bluetooth.classic.ClassicPeripheral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothImplTest {

    private val app = RuntimeEnvironment.getApplication()
    @Suppress("DEPRECATION")
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * All Bonding states built here share this one lock, so the bonding test can read the result
     * that reduce reports into it.
     */
    private val lock = BondLock()
    /**
     * Built for SDK 35. Tests that need another level build their own through bluetooth(sdk).
     */
    private val bluetooth = bluetooth()

    /**
     * The level passed through PlatformInfo decides which location permission a scan demands, as
     * the permission test shows.
     */
    private fun bluetooth(sdk: Int = 35) = BluetoothImpl(app, Platform(PlatformInfo(sdk)), BluetoothBroadcastsReceiver())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the shadow device for an address and sets its type, from which peripheral chooses the
     * peripheral class.
     */
    private fun device(address: String, type: Int) = adapter.getRemoteDevice(address).also { shadowOf(it).setType(type) }

    /**
     * Each helper builds a waiting state around the state to reach once the wait ends. Bonding and
     * Connecting default to address A.
     */
    private fun bonding(next: Bluetooth.State, address: String = A) = Bluetooth.State.Bonding(address, lock, next)
    private fun connecting(next: Bluetooth.State, address: String = A) = Bluetooth.State.Connecting(address, next)
    private fun stoppingLe(next: Bluetooth.State) = Bluetooth.State.StoppingLowEnergyScan(next)
    private fun stoppingClassic(next: Bluetooth.State) = Bluetooth.State.StoppingClassicScan(next)

    /** Each rule: from a state, an action leads to a state. */
    private fun rules(vararg rules: Triple<Bluetooth.State, Action, Bluetooth.State>) = rules.forEach { (from, action, to) ->
        assertEquals("$from + $action", to, bluetooth.reduce(from, action))
    }

    /**
     * With these, a rule reads as Working on Action.Pause goes Stopped. stays builds a rule whose
     * expected state is the starting one.
     */
    private infix fun Bluetooth.State.on(action: Action) = this to action
    private infix fun Pair<Bluetooth.State, Action>.goes(to: Bluetooth.State) = Triple(first, second, to)
    private val Pair<Bluetooth.State, Action>.stays get() = Triple(first, second, first)

    @Test
    fun `stopped leaves only on resume, for the adapter's state`() {
        shadowOf(adapter).setEnabled(true)
        // From Stopped only Resume moves, and its target depends on the adapter: Working when
        // enabled, Disabled after setEnabled(false). TurnOn, scans and connects leave Stopped as
        // it is.
        rules(Stopped on Action.Resume goes Working, Stopped on Action.TurnOn goes Stopped, (Stopped on Action.StartClassicScan).stays, (Stopped on Action.Connect(A)).stays)
        shadowOf(adapter).setEnabled(false)
        rules(Stopped on Action.Resume goes Disabled)
    }

    /**
     * A bond or a connect from Working goes to a waiting state that returns to Working. Stops and
     * results for addresses no one waits on are ignored.
     */
    @Test
    fun `working starts scans, bonds and connects`() = rules(
        Working on Action.TurnOff goes Disabled, Working on Action.Pause goes Stopped, (Working on Action.Resume).stays,
        Working on Action.Bond(A, lock) goes bonding(Working), Working on Action.StartLowEnergyScan goes LowEnergyScanning,
        Working on Action.StartClassicScan goes ClassicScanning, Working on Action.Connect(A) goes connecting(Working),
        (Working on Action.StopClassicScan).stays, (Working on Action.Connected(A)).stays, (Working on Action.Bonded(A)).stays
    )

    /**
     * Disabled ignores every request until TurnOn. Pause still moves it to Stopped.
     */
    @Test
    fun `disabled honours only turn on and pause`() = rules(
        Disabled on Action.TurnOn goes Working, Disabled on Action.Pause goes Stopped, (Disabled on Action.Resume).stays,
        (Disabled on Action.StartClassicScan).stays, (Disabled on Action.Bond(A, lock)).stays, (Disabled on Action.Connect(A)).stays
    )

    /**
     * A running scan has to stop first. Pause and Bond go to a Stopping state that holds the
     * target; for example, LowEnergyScanning on Bond(A) gives stoppingLe(bonding(Working)).
     * Connects and the other kind of scan are ignored, and TurnOff goes straight to Disabled
     * without stopping.
     */
    @Test
    fun `scanning stops before pausing or bonding and ignores connects`() = rules(
        LowEnergyScanning on Action.Pause goes stoppingLe(Stopped), LowEnergyScanning on Action.Bond(A, lock) goes stoppingLe(bonding(Working)),
        LowEnergyScanning on Action.StopLowEnergyScan goes Working, LowEnergyScanning on Action.TurnOff goes Disabled,
        (LowEnergyScanning on Action.Connect(A)).stays, (LowEnergyScanning on Action.StartClassicScan).stays, (LowEnergyScanning on Action.StopClassicScan).stays,
        ClassicScanning on Action.Pause goes stoppingClassic(Stopped), ClassicScanning on Action.Bond(A, lock) goes stoppingClassic(bonding(Working)),
        ClassicScanning on Action.StopClassicScan goes Working, ClassicScanning on Action.TurnOff goes Disabled,
        (ClassicScanning on Action.Connect(A)).stays, (ClassicScanning on Action.StopLowEnergyScan).stays
    )

    /**
     * While a scan stops, its own stop signal moves to the held target. Requests replace a Working
     * target, and Resume turns a Stopped target into Working. A busy target (a bond, a connect or
     * a queued scan) ignores new requests; only the queued scan's own stop brings it back to
     * Working. TurnOff ends any of these in Disabled.
     */
    @Test
    fun `stopping a scan moves on to its target, which only a free target lets requests replace`() = rules(
        stoppingLe(Working) on Action.StopLowEnergyScan goes Working, stoppingLe(bonding(Working)) on Action.StopLowEnergyScan goes bonding(Working),
        stoppingLe(Working) on Action.StartClassicScan goes stoppingLe(ClassicScanning), stoppingLe(Working) on Action.Connect(A) goes stoppingLe(connecting(Working)),
        stoppingLe(Working) on Action.Bond(A, lock) goes stoppingLe(bonding(Working)), stoppingLe(Working) on Action.Pause goes stoppingLe(Stopped),
        stoppingLe(Stopped) on Action.Resume goes stoppingLe(Working), (stoppingLe(Stopped) on Action.StartLowEnergyScan).stays,
        (stoppingLe(Stopped) on Action.Bond(A, lock)).stays, (stoppingLe(bonding(Working)) on Action.StartClassicScan).stays,
        (stoppingLe(ClassicScanning) on Action.Connect(A)).stays, stoppingLe(ClassicScanning) on Action.StopClassicScan goes stoppingLe(Working),
        stoppingLe(connecting(Working)) on Action.TurnOff goes Disabled,
        stoppingClassic(Working) on Action.StopClassicScan goes Working, stoppingClassic(Working) on Action.StartLowEnergyScan goes stoppingClassic(LowEnergyScanning),
        stoppingClassic(Working) on Action.Connect(A) goes stoppingClassic(connecting(Working)), stoppingClassic(LowEnergyScanning) on Action.StopLowEnergyScan goes stoppingClassic(Working),
        stoppingClassic(Stopped) on Action.Resume goes stoppingClassic(Working), (stoppingClassic(Stopped) on Action.Bond(A, lock)).stays,
        (stoppingClassic(connecting(Working)) on Action.StartClassicScan).stays, stoppingClassic(Stopped) on Action.StopClassicScan goes Stopped
    )

    @Test
    fun `bonding ends on its own address and keeps scan requests for after`() {
        // Bonding ends only on Bonded for its own address and then returns to its target. Scan
        // starts replace the target and the matching stop undoes them, while connects and a second
        // bond are ignored. Pause and TurnOff end the bond at once.
        rules(
            bonding(Working) on Action.Bonded(A) goes Working, (bonding(Working) on Action.Bonded(B)).stays,
            bonding(Working) on Action.StartClassicScan goes bonding(ClassicScanning), bonding(ClassicScanning) on Action.StopClassicScan goes bonding(Working),
            bonding(Working) on Action.StartLowEnergyScan goes bonding(LowEnergyScanning), (bonding(ClassicScanning) on Action.StopLowEnergyScan).stays,
            (bonding(Working) on Action.Connect(A)).stays, (bonding(Working) on Action.Bond(B, BondLock())).stays,
            bonding(Working) on Action.Pause goes Stopped, bonding(Working) on Action.TurnOff goes Disabled,
            (bonding(Working) on Action.BondState(B, BluetoothDevice.BOND_BONDED)).stays
        )
        // No BOND_BONDED has been reported for A yet, and the lock answers Failed at once. The
        // BondState for A that follows leaves the state unchanged, yet after it the lock answers
        // Bonded.
        assertEquals(BondResult.Failed, lock.await(0, TimeUnit.SECONDS))
        rules((bonding(Working) on Action.BondState(A, BluetoothDevice.BOND_BONDED)).stays)
        assertEquals(BondResult.Bonded, lock.await(0, TimeUnit.SECONDS))
    }

    /**
     * Connecting ends only on Connected for its own address, then moves to its target, even a bond
     * for another address. Any request replaces the target, even a busy one; only a second connect
     * is ignored.
     */
    @Test
    fun `connecting ends on its own address and replaces what comes after`() = rules(
        connecting(Working) on Action.Connected(A) goes Working, (connecting(Working) on Action.Connected(B)).stays,
        connecting(bonding(Working, B)) on Action.Connected(A) goes bonding(Working, B),
        connecting(Working) on Action.Bond(B, lock) goes connecting(bonding(Working, B)),
        connecting(Working) on Action.StartLowEnergyScan goes connecting(LowEnergyScanning),
        connecting(bonding(Working, B)) on Action.StartClassicScan goes connecting(ClassicScanning),
        (connecting(Working) on Action.Connect(B)).stays, connecting(Working) on Action.Pause goes Stopped,
        connecting(Working) on Action.TurnOff goes Disabled
    )

    @Test
    fun `the receiver is registered only while not stopped`() {
        shadowOf(adapter).setEnabled(true)
        // Counts only receivers of this class registered on the application.
        val registered = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is BluetoothBroadcastsReceiver } }
        assertEquals(0, registered())
        bluetooth.start()
        bluetooth.action(Action.StartClassicScan)
        assertEquals(ClassicScanning to 1, bluetooth.state.value to registered())
        bluetooth.stop()
        // stop during a classic scan waits in stoppingClassic(Stopped) and keeps the receiver
        // until StopClassicScan arrives; only then is the receiver unregistered.
        assertEquals(stoppingClassic(Stopped) to 1, bluetooth.state.value to registered())
        bluetooth.action(Action.StopClassicScan)
        assertEquals(Stopped to 0, bluetooth.state.value to registered())
        bluetooth.start()
        // Starting again registers the receiver once more and, with the adapter enabled, goes to
        // Working.
        assertEquals(Working to 1, bluetooth.state.value to registered())
    }

    @Test
    fun `bluetooth off starts disabled and turning it on gives working`() {
        shadowOf(adapter).setEnabled(false)
        bluetooth.start()
        assertEquals(Disabled, bluetooth.state.value)
        shadowOf(adapter).setEnabled(true)
        // Idling the main looper delivers the adapter's state change, and the state follows it
        // each way.
        idle()
        assertEquals(Working, bluetooth.state.value)
        shadowOf(adapter).setEnabled(false)
        idle()
        assertEquals(Disabled, bluetooth.state.value)
    }

    @Test
    fun `a scan needs the location permission its Android version asks for`() {
        val classic = ScannerSettings(ScannerSettings.Type.Classic)
        val fine = "Need android.permission.ACCESS_FINE_LOCATION permission for this action"
        val either = "Need android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION permission for this action"
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // SDK 35 demands fine location and SDK 28 accepts either coarse or fine. SDK 22 asks for
        // neither, so with both denied only bluetooth(22) can scan. Granting coarse lets SDK 28
        // scan, while SDK 35 still throws.
        assertEquals(fine, assertThrows(SecurityException::class.java) { bluetooth.scan(classic) }.message)
        assertEquals(either, assertThrows(SecurityException::class.java) { bluetooth(28).scan(classic) }.message)
        bluetooth(22).scan(classic)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(fine, assertThrows(SecurityException::class.java) { bluetooth.scan(classic) }.message)
        bluetooth(28).scan(classic)
    }

    @Test
    fun `an address keeps the peripheral type it was first made with`() {
        shadowOf(adapter).setEnabled(true)
        // peripheral keeps one object for each address. Asking for A again with the same type
        // returns that same object, and asking with another type throws IllegalStateException.
        val classic = bluetooth.peripheral(device(A, BluetoothDevice.DEVICE_TYPE_CLASSIC))
        assertTrue(classic is ClassicPeripheral)
        assertSame(classic, bluetooth.peripheral(A, BluetoothDevice.DEVICE_TYPE_CLASSIC))
        assertThrows(IllegalStateException::class.java) { bluetooth.peripheral(A, BluetoothDevice.DEVICE_TYPE_LE) }
        assertTrue(bluetooth.peripheral(device(B, BluetoothDevice.DEVICE_TYPE_LE)) is BlePeripheral)
        assertThrows(IllegalStateException::class.java) { bluetooth.peripheral(device(B, BluetoothDevice.DEVICE_TYPE_CLASSIC)) }
        // A dual-mode device type is refused with a RuntimeException.
        assertThrows(RuntimeException::class.java) { bluetooth.peripheral(device(C, BluetoothDevice.DEVICE_TYPE_DUAL)) }
        shadowOf(adapter).setEnabled(false)
        // With the adapter disabled, asking for a new address fails with an AssertionError.
        assertThrows(AssertionError::class.java) { bluetooth.peripheral(C, BluetoothDevice.DEVICE_TYPE_CLASSIC) }
    }

    @Test
    fun `an LE scan reports advertisements until a pause stops it`() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device(B, BluetoothDevice.DEVICE_TYPE_LE), null, -60, 0))
        val heard = mutableListOf<String>()
        bluetooth.start()
        bluetooth.scan(ScannerSettings(ScannerSettings.Type.LowEnergy)).start(object : BluetoothScanner.Listener {
            override fun onDeviceFound(device: BluetoothDevice, rssi: Short) { heard += "${device.address} $rssi" }
            override fun onScanStopped() { heard += "stopped" }
        })
        assertEquals(LowEnergyScanning, bluetooth.state.value)
        // stop while scanning waits in stoppingLe(Stopped). Idling lets the scan's stop arrive,
        // which ends in Stopped and calls onScanStopped after the one device found.
        bluetooth.stop()
        assertEquals(stoppingLe(Stopped), bluetooth.state.value)
        idle()
        assertEquals(Stopped, bluetooth.state.value)
        assertEquals(listOf("$B -60", "stopped"), heard)
    }

    @Test
    fun `a classic peripheral bonds through the controller's bonding state`() {
        shadowOf(adapter).setEnabled(true)
        bluetooth.start()
        val device = device(A, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setCreatedBond(true)
        // For an LE peripheral, bondWith answers Failed within its one-second limit.
        assertEquals(BondResult.Failed, bluetooth.bondWith(bluetooth.peripheral(device(B, BluetoothDevice.DEVICE_TYPE_LE)), 1, TimeUnit.SECONDS))
        // bondWith blocks until a result arrives or five seconds pass, so it runs on another
        // thread while this one waits for Bonding and then sends the broadcast.
        val bond = Executors.newSingleThreadExecutor().submit<BondResult> { bluetooth.bondWith(bluetooth.peripheral(device), 5, TimeUnit.SECONDS) }
        // A broadcast sent before Bonding is reached would land on Working, which ignores bond
        // results.
        while (bluetooth.state.value !is Bluetooth.State.Bonding) Thread.sleep(5)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // Idling delivers the bond broadcast. bondWith then gets Bonded and the state returns to
        // Working.
        idle()
        assertEquals(BondResult.Bonded, bond.get(5, TimeUnit.SECONDS))
        assertEquals(Working, bluetooth.state.value)
    }

    private companion object {
        /**
         * Three device addresses; the tests need only that they differ.
         */
        const val A = "00:00:00:00:00:0A"
        const val B = "00:00:00:00:00:0B"
        const val C = "00:00:00:00:00:0C"
    }
}
