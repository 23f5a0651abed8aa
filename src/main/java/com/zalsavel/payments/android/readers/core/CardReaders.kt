package com.zalsavel.payments.android.readers.core

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.classic.ClassicPeripheral
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The card readers of the application, over its Bluetooth controller: connects one and holds it
 * as the connected reader that payments use.
 */
class CardReaders private constructor(private val bluetooth: BluetoothController) {

    private val reader = MutableState.create<CardReader?>(null)

    /** The connected reader, null while there is none (it goes back to null when its link closes). */
    val connected: State<CardReader?>
        get() = reader

    /**
     * Connects the reader [device] over its serial-port service and makes it the connected one,
     * closing the one before. Blocks until the reader has answered: call it off the main thread.
     */
    fun connect(device: BluetoothDevice, timeout: Long = 10, timeUnit: TimeUnit = TimeUnit.SECONDS): CardReader {
        reader.value?.takeIf { it.address == device.address }?.let { return it }
        val peripheral = bluetooth.peripheral(device) as? ClassicPeripheral
            ?: throw IOException("${device.address} is not a classic Bluetooth reader")
        val service = peripheral.open(SERIAL_PORT, timeout, timeUnit)
        val name = device.name ?: device.address
        val link = CardReader.open(name, device.address, service, timeout, timeUnit) { closed ->
            reader.update { if (it === closed) null else it }
        }
        val old = reader.value
        reader.update { link }
        old?.close()
        return link
    }

    companion object {
        /** The serial port profile's service, which card readers offer. */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private var shared: CardReaders? = null

        /** The application's readers, over Bluetooth.create(context). */
        @Synchronized
        fun get(context: Context): CardReaders {
            val bluetooth = Bluetooth.create(context)
            return shared?.takeIf { it.bluetooth === bluetooth } ?: CardReaders(bluetooth).also { shared = it }
        }
    }
}
