/*
 * Inputs to the controller's reducer. Requests without data are singletons, while requests and
 * system events about one device are data classes that carry its address.
 */
package com.zalsavel.payments.android.bluetooth

/**
 * What BluetoothImpl's reducer turns into a new Bluetooth.State.
 */
sealed class Action {

    object TurnOn : Action()

    object TurnOff : Action()

    object Pause : Action()

    object Resume : Action()

    object StartLowEnergyScan : Action()

    object StartClassicScan : Action()

    object StopLowEnergyScan : Action()

    object StopClassicScan : Action()

    data class Bond(val address: String, val lock: BondLock) : Action()

    data class Connect(val address: String) : Action()

    data class Bonded(val address: String) : Action()

    data class BondState(val address: String, val state: Int) : Action()

    data class Connected(val address: String) : Action()

    /**
     * Logs show only the class name, so addresses and locks stay out of the text.
     */
    override fun toString(): String = javaClass.simpleName
}
