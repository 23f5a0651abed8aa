package com.zalsavel.payments.android.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.zalsavel.payments.android.bluetooth.ConnectionLock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Opens the RFCOMM channels of one device (the classic counterpart of GATT characteristics), each
 * connected while the connection lock holds the controller.
 */
class CharacteristicsFactoryImpl(
    private val device: BluetoothDevice,
    private val lock: ConnectionLock
) {
    fun socket(uuid: UUID, timeout: Long, timeUnit: TimeUnit): BluetoothSocket = lock.withLock(timeout, timeUnit) {
        device.createRfcommSocketToServiceRecord(uuid).apply {
            try {
                connect()
            } catch (e: IOException) {
                close()
                throw e
            }
        }
    }
}
