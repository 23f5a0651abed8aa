package com.zalsavel.payments.android.bluetooth.classic

import android.bluetooth.BluetoothSocket
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

class ServiceFactoryImpl(private val characteristics: CharacteristicsFactoryImpl) {

    fun open(uuid: UUID, timeout: Long, timeUnit: TimeUnit) =
        ClassicService(uuid, characteristics.socket(uuid, timeout, timeUnit))
}

/**
 * An open RFCOMM service of a classic peripheral: a byte stream each way.
 */
class ClassicService internal constructor(val uuid: UUID, private val socket: BluetoothSocket) : Closeable {

    val input: InputStream
        get() = socket.inputStream

    val output: OutputStream
        get() = socket.outputStream

    val isConnected: Boolean
        get() = socket.isConnected

    /** Ends the outgoing stream first, so the other side sees the end even where closing the socket does not tell it. */
    override fun close() {
        try {
            output.close()
        } finally {
            socket.close()
        }
    }
}
