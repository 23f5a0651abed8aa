/*
 * Keeps a Bluetooth state machine and a per-address cache of peripherals for both Bluetooth
 * classic and Low Energy devices. Public calls (start, stop) and system broadcast callbacks become
 * Action values; each one is passed through the reduce overloads inside state.update. mutate runs
 * on each change and attaches or detaches the broadcast receiver around the Stopped state.
 * Peripherals are created on first request under a lock, kept by MAC address, and looked up again
 * when link or service broadcasts arrive. Scans go to a BLE or classic scanner helper after a
 * location permission check.
 */
package com.zalsavel.payments.android.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.bluetooth.ble.BlePeripheral
import com.zalsavel.payments.android.bluetooth.ble.BleScannerImpl
import com.zalsavel.payments.android.bluetooth.ble.createScanSettings
import com.zalsavel.payments.android.bluetooth.classic.CharacteristicsFactoryImpl
import com.zalsavel.payments.android.bluetooth.classic.ClassicBluetoothScannerHelperImpl
import com.zalsavel.payments.android.bluetooth.classic.ClassicPeripheral
import com.zalsavel.payments.android.bluetooth.classic.ServiceFactoryImpl
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Acts both as the controller and as the callback target for broadcasts. It passes itself to both
 * scanner helpers and to every peripheral it creates.
 */
internal class BluetoothImpl(
    private val context: Context,
    private val platform: Platform,
    private val receiver: BluetoothBroadcastsReceiver,
    eventsLoop: EventsLoop = Bluetooth.eventsLoop,
    private val scanSettings: ScanSettings = createScanSettings(platform.info)
) : BluetoothController, BluetoothBroadcastsCallbacks {
    /**
     * Starts in Stopped, so no receiver is registered until the first Resume. The callback hands
     * each old/new pair to mutate, which does the side effects that reduce leaves out.
     */
    override val state: MutableState<Bluetooth.State> = MutableState.create(Bluetooth.State.Stopped) { old, new -> mutate(old, new) }
    /**
     * Guards only the peripherals map. State transitions are serialized by state.update, not by
     * this lock.
     */
    private val lock = ReentrantLock()
    /**
     * Keyed by MAC address string. Nothing in this class removes an entry, so one address keeps
     * the same peripheral object and the same kind (BLE or classic) once created.
     */
    private val peripherals = mutableMapOf<String, Peripheral>()
    private val bleScanner: BluetoothScannerHelper = BleScannerImpl(this, eventsLoop, platform = platform, scanSettings = scanSettings)
    private val classicScanner: BluetoothScannerHelper = ClassicBluetoothScannerHelperImpl(this, eventsLoop)

    /**
     * Every transition is computed here. reduce must return a state for any action, and an action
     * that does not apply returns the current state unchanged. The log line records both the old
     * and the new state.
     */
    override fun action(action: Action) {
        state.update {
            val newState = this@BluetoothImpl.reduce(it, action)

            Log.bluetooth.d("State: $it -> $newState. Action: $action")

            newState
        }
    }

    /**
     * Only classic peripherals can bond here. A BLE peripheral gets Failed at once, without any
     * bonding attempt or wait on the timeout.
     */
    override fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult {
        if (peripheral !is ClassicPeripheral)
            return BondResult.Failed

        return peripheral.bond(timeout, timeUnit)
    }

    // The broadcast receiver is registered only while the controller is not stopped
    internal fun mutate(oldState: Bluetooth.State, newState: Bluetooth.State) {
        // Also covers Stopped to Disabled on Resume with the adapter off. The receiver is then
        // registered, so a later TurnOn broadcast can move Disabled to Working.
        if (oldState is Bluetooth.State.Stopped && newState !is Bluetooth.State.Stopped)
            receiver.register(context, this)

        // A pending stop such as StoppingLowEnergyScan(Stopped) is not Stopped, so the receiver
        // stays registered until the scan-stop action lands on Stopped.
        if (oldState !is Bluetooth.State.Stopped && newState is Bluetooth.State.Stopped)
            receiver.unregister(context)
    }

    override fun onBluetoothTurningOff() {
        action(Action.TurnOff)
    }

    override fun onBluetoothTurningOn() {
        action(Action.TurnOn)
    }

    /**
     * Takes effect only while in Bonding for the same address, where the raw bond state reaches
     * that bond's lock.
     */
    override fun onBondStateChanged(address: String, state: Int) {
        action(Action.BondState(address, state))
    }

    override fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?) {
        // The name is not used. A missing RSSI is passed on as 0.
        classicScanner.onDeviceFound(device, rssi ?: 0)
    }

    override fun onLinkStateChanged(address: String, state: Int) {
        // The lookup runs under the lock, but the peripheral is notified after the lock is
        // released. An unknown address, or one cached as BLE, is ignored.
        val peripheral = lock.withLock {
            peripherals[address] as? ClassicPeripheral
        }

        peripheral?.onLinkStateChanged(state)
    }

    override fun onScanFinished() {
        classicScanner.onScanStopped()
    }

    override fun onServicesDiscovered(address: String) {
        val peripheral = lock.withLock {
            peripherals[address] as? ClassicPeripheral
        }

        peripheral?.onServicesDiscovered()
    }

    /**
     * Dispatches on the device's own type. DEVICE_TYPE_DUAL and DEVICE_TYPE_UNKNOWN throw rather
     * than picking a side.
     */
    override fun peripheral(
        device: BluetoothDevice
    ) = when (device.type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(device)
        BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(device)
        else -> throw RuntimeException("Unsupported device type: ${device.type}")
    }

    /**
     * Same as above, but the caller supplies the type. A mismatched cached entry still fails in
     * the private helpers.
     */
    override fun peripheral(
        address: String,
        type: Int
    ) = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(address)
        BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(address)
        else -> throw RuntimeException("Unsupported device type: $type")
    }

    /**
     * On Android 10 and later only fine location is accepted. On Marshmallow through Android 9
     * either coarse or fine is enough. Older versions skip the check.
     */
    override fun scan(settings: ScannerSettings): BluetoothScanner {
        if (platform.info.isVersionAtLeast(AndroidVersion.Android10)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw SecurityException("Need android.permission.ACCESS_FINE_LOCATION permission for this action")
        } else if (platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)
            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Need android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION permission for this action")
        }

        // Each call asks the chosen helper for a new scanner with these settings.
        return when (settings.type) {
            ScannerSettings.Type.Classic -> classicScanner.newScanner(settings)
            ScannerSettings.Type.LowEnergy -> bleScanner.newScanner(settings)
        }
    }

    /**
     * Resume from Stopped picks Working or Disabled from the adapter's current enabled flag.
     */
    override fun start() {
        action(Action.Resume)
    }

    /**
     * From a scanning state, Pause does not stop at once. It goes through a Stopping state that
     * waits for the scan-stop action.
     */
    override fun stop() {
        action(Action.Pause)
    }

    /**
     * Get-or-create under the lock. A null device from the platform throws an AssertionError. The
     * kind check runs after the lock is released. For example, a LE request for an address first
     * created as classic finds the cached ClassicPeripheral and throws IllegalStateException, and
     * the cached entry stays.
     */
    private fun peripheralBle(
        address: String
    ) = lock.withLock {
        peripherals[address]
            ?: let {
                val device = platform.bluetooth.device(address)
                    ?: throw AssertionError("Device is null. Is bluetooth disabled?")

                // Each new BLE peripheral gets its own ConnectionLock for its address. It is
                // stored before the lock is released, so concurrent callers share one instance.
                BlePeripheral.create(context, this, bleScanner, ConnectionLock.create(device.address, this), device).also { peripherals[address] = it }
            }
    }.also {
        if (it is ClassicPeripheral) error("Classic peripheral with the same MAC address was already created")
    }

    private fun peripheralClassic(
        address: String
    ) = lock.withLock {
        peripherals[address]
            ?: let {
                val device = platform.bluetooth.device(address)
                    ?: throw AssertionError("Device is null. Is bluetooth disabled?")

                // For classic devices the ConnectionLock goes into the characteristics factory
                // instead of into the peripheral.
                val characteristicsFactory = CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))

                ClassicPeripheral.create(this, Platform.bluetooth, device, ServiceFactoryImpl(characteristicsFactory)).also { peripherals[address] = it }
            }
    }.also {
        if (it is BlePeripheral) error("BLE with the same MAC address was already created")
    }

    /**
     * Needs no platform lookup, so it cannot hit the null-device case. The key is device.address.
     */
    private fun peripheralBle(
        device: BluetoothDevice
    ) = lock.withLock {
        peripherals[device.address]
            ?: BlePeripheral.create(context, this, bleScanner, ConnectionLock.create(device.address, this), device).also { peripherals[device.address] = it }
    }.also {
        if (it is ClassicPeripheral) error("Classic peripheral with the same MAC address was already created")
    }

    /**
     * Mirror of the BLE overload: it reuses the cached entry, or creates and stores a classic one,
     * then rejects a cached BlePeripheral.
     */
    private fun peripheralClassic(
        device: BluetoothDevice
    ) = lock.withLock {
        peripherals[device.address]
            ?: let {
                val characteristicsFactory = CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))

                ClassicPeripheral.create(this, Platform.bluetooth, device, ServiceFactoryImpl(characteristicsFactory)).also { peripherals[device.address] = it }
            }
    }.also {
        if (it is BlePeripheral) error("BLE peripheral with the same MAC address was already created")
    }

    /**
     * The when must cover every state subtype, so adding a state requires adding its own reduce
     * overload.
     */
    internal fun reduce(state: Bluetooth.State, action: Action): Bluetooth.State = when (state) {
        is Bluetooth.State.Stopped -> reduce(state, action)
        is Bluetooth.State.Working -> reduce(state, action)
        is Bluetooth.State.Disabled -> reduce(state, action)
        is Bluetooth.State.Bonding -> reduce(state, action)
        is Bluetooth.State.LowEnergyScanning -> reduce(state, action)
        is Bluetooth.State.ClassicScanning -> reduce(state, action)
        is Bluetooth.State.StoppingLowEnergyScan -> reduce(state, action)
        is Bluetooth.State.StoppingClassicScan -> reduce(state, action)
        is Bluetooth.State.Connecting -> reduce(state, action)
    }

    /**
     * Bond and Connect store Working as nextState, which is where the machine returns when the
     * bond or connection completes.
     */
    private fun reduce(state: Bluetooth.State.Working, action: Action): Bluetooth.State {
        return when (action) {
            is Action.TurnOff -> Bluetooth.State.Disabled
            is Action.TurnOn -> state
            is Action.Pause -> Bluetooth.State.Stopped
            is Action.Resume -> state
            is Action.Bond -> Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working)
            is Action.StartLowEnergyScan -> Bluetooth.State.LowEnergyScanning
            is Action.StartClassicScan -> Bluetooth.State.ClassicScanning
            is Action.Connect -> Bluetooth.State.Connecting(action.address, Bluetooth.State.Working)
            is Action.StopLowEnergyScan -> state
            is Action.StopClassicScan -> state
            is Action.Bonded -> state
            is Action.BondState -> state
            is Action.Connected -> state
        }
    }

    /**
     * nextState holds the state to enter once Bonded arrives for the same address. A Bonded for
     * another address is ignored. Scan requests made during bonding are deferred by swapping
     * nextState. For example, Bonding(A, l, Working) with StartLowEnergyScan becomes Bonding(A, l,
     * LowEnergyScanning), and Bonded(A) then yields LowEnergyScanning. TurnOff and Pause drop the
     * bond and whatever was pending.
     */
    private fun reduce(state: Bluetooth.State.Bonding, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> Bluetooth.State.Stopped
        is Action.Resume -> state
        is Action.Bond -> state
        is Action.Bonded -> if (action.address == state.address) state.nextState else state
        is Action.BondState -> {
            // The lock is told only about bond changes for the address being bonded. The state
            // itself does not change until Bonded.
            if (action.address == state.address) state.lock.onBondStateChanged(action.state)

            state
        }
        is Action.StartLowEnergyScan -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.LowEnergyScanning)
        is Action.StartClassicScan -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.ClassicScanning)
        is Action.StopLowEnergyScan -> if (state.nextState is Bluetooth.State.LowEnergyScanning) Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.Working) else state
        is Action.StopClassicScan -> if (state.nextState is Bluetooth.State.ClassicScanning) Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.Working) else state
        is Action.Connect -> state
        is Action.Connected -> state
    }

    /**
     * Only TurnOn or Pause leave Disabled. Scan, bond and connect requests are dropped, not
     * queued.
     */
    private fun reduce(state: Bluetooth.State.Disabled, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOn -> Bluetooth.State.Working
        is Action.Pause -> Bluetooth.State.Stopped
        else -> state
    }

    /**
     * Only Resume leaves Stopped, and it reads whether the adapter is enabled at that moment.
     */
    private fun reduce(state: Bluetooth.State.Stopped, action: Action): Bluetooth.State = when (action) {
        is Action.Resume -> if (platform.bluetooth.isEnabled) Bluetooth.State.Working else Bluetooth.State.Disabled
        else -> state
    }

    /**
     * Leaving a scan goes through StoppingLowEnergyScan, which carries the target state. Connect
     * is ignored while scanning, unlike Bond.
     */
    private fun reduce(state: Bluetooth.State.LowEnergyScanning, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped)
        is Action.Resume -> state
        is Action.Bond -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
        is Action.StartClassicScan -> state
        is Action.StartLowEnergyScan -> state
        is Action.Connect -> state
        is Action.StopLowEnergyScan -> Bluetooth.State.Working
        is Action.StopClassicScan -> state
        is Action.Bonded -> state
        is Action.BondState -> state
        is Action.Connected -> state
    }

    /**
     * Same shape as LowEnergyScanning, with StoppingClassicScan as the intermediate state.
     */
    private fun reduce(state: Bluetooth.State.ClassicScanning, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped)
        is Action.Resume -> state
        is Action.Bond -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
        is Action.StartClassicScan -> state
        is Action.StartLowEnergyScan -> state
        is Action.Connect -> state
        is Action.Bonded -> state
        is Action.BondState -> state
        is Action.StopLowEnergyScan -> state
        is Action.StopClassicScan -> Bluetooth.State.Working
        is Action.Connected -> state
    }

    /**
     * nextState is the state entered when StopLowEnergyScan arrives. Pause always targets Stopped.
     * Resume revives only a Stopped target. Bond overrides any target except Stopped or Bonding.
     * StartLowEnergyScan, StartClassicScan and Connect replace the target only when it is none of
     * Stopped, Bonding, Connecting or a scanning state, such as Working. Trace:
     * StoppingLowEnergyScan(Stopped) with Resume gives target Working, then StartClassicScan gives
     * target ClassicScanning, then StopLowEnergyScan enters ClassicScanning.
     */
    private fun reduce(state: Bluetooth.State.StoppingLowEnergyScan, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> if (state.nextState is Bluetooth.State.Stopped) state else Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped)
        is Action.Resume -> if (state.nextState is Bluetooth.State.Stopped) Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working) else state
        is Action.Bond -> if (state.nextState is Bluetooth.State.Stopped || state.nextState is Bluetooth.State.Bonding) state else Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
        is Action.StartLowEnergyScan -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
        ) state else Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.LowEnergyScanning)
        is Action.StartClassicScan -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
        ) state else Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.ClassicScanning)
        is Action.Connect -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
        ) state else Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working))
        is Action.StopLowEnergyScan -> state.nextState
        is Action.StopClassicScan -> if (state.nextState is Bluetooth.State.ClassicScanning) Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working) else state
        is Action.Bonded -> state
        is Action.BondState -> state
        is Action.Connected -> state
    }

    /**
     * Mirror of the StoppingLowEnergyScan rules. Here StopClassicScan completes the transition and
     * StopLowEnergyScan cancels a pending LE scan target.
     */
    private fun reduce(state: Bluetooth.State.StoppingClassicScan, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> if (state.nextState is Bluetooth.State.Stopped) state else Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped)
        is Action.Resume -> if (state.nextState is Bluetooth.State.Stopped) Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working) else state
        is Action.Bond -> if (state.nextState is Bluetooth.State.Stopped || state.nextState is Bluetooth.State.Bonding) state else Bluetooth.State.StoppingClassicScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
        is Action.StartLowEnergyScan -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
        ) state else Bluetooth.State.StoppingClassicScan(Bluetooth.State.LowEnergyScanning)
        is Action.StartClassicScan -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
        ) state else Bluetooth.State.StoppingClassicScan(Bluetooth.State.ClassicScanning)
        is Action.Connect -> if (state.nextState is Bluetooth.State.Stopped
            || state.nextState is Bluetooth.State.LowEnergyScanning
            || state.nextState is Bluetooth.State.ClassicScanning
            || state.nextState is Bluetooth.State.Bonding
            || state.nextState is Bluetooth.State.Connecting
        ) state else Bluetooth.State.StoppingClassicScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working))
        is Action.StopLowEnergyScan -> if (state.nextState is Bluetooth.State.LowEnergyScanning) Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working) else state
        is Action.StopClassicScan -> state.nextState
        is Action.Bonded -> state
        is Action.BondState -> state
        is Action.Connected -> state
    }

    /**
     * Connected for the same address moves to nextState, and other addresses are ignored. Bond and
     * scan requests overwrite nextState rather than stacking. For example, Connecting(A, Working)
     * with StartClassicScan becomes Connecting(A, ClassicScanning), and Connected(A) then enters
     * ClassicScanning. Pause goes straight to Stopped without waiting for the connection.
     */
    private fun reduce(state: Bluetooth.State.Connecting, action: Action): Bluetooth.State = when (action) {
        is Action.TurnOff -> Bluetooth.State.Disabled
        is Action.TurnOn -> state
        is Action.Pause -> Bluetooth.State.Stopped
        is Action.Resume -> state
        is Action.Bond -> Bluetooth.State.Connecting(state.address, Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
        is Action.StartClassicScan -> Bluetooth.State.Connecting(state.address, Bluetooth.State.ClassicScanning)
        is Action.StartLowEnergyScan -> Bluetooth.State.Connecting(state.address, Bluetooth.State.LowEnergyScanning)
        is Action.Connect -> state
        is Action.Bonded -> state
        is Action.BondState -> state
        is Action.StopLowEnergyScan -> state
        is Action.StopClassicScan -> state
        is Action.Connected -> if (action.address == state.address) state.nextState else state
    }
}
