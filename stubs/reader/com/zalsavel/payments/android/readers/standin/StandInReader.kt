// Stand-in for a classic Bluetooth card reader, at Robolectric's Bluetooth shadows (see the class comment).
package com.zalsavel.payments.android.readers.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.readers.core.ReaderModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Stand-in for a card reader (a Datecs-like classic Bluetooth reader with a serial-port service).
 * Made in a Robolectric test or start program, it is a device at Robolectric's Bluetooth shadows:
 * a classic discovery finds it (through StandInRadio), and it serves the CardReader line protocol
 * on the RFCOMM socket Robolectric hands out (one for all devices: one stand-in reader at a time).
 * On PAY it plays the card holder: CARD, PIN, then the card data to authorise, or DECLINED while
 * [declines] is set; after the app's AUTH it ends with DONE. CANCEL before AUTH gives CANCELLED.
 */
class StandInReader(
    val address: String = "00:11:22:AA:BB:CC",
    val name: String = "Datecs Touch 0001",
    val model: ReaderModel = ReaderModel.DatecsTouchV1
) : Closeable {

    /** The setting the program sets: the card is declined instead of giving its data. */
    @Volatile
    var declines = false

    /** How long the card holder takes for each step of a payment. */
    @Volatile
    var stepMillis = 0L

    /** Every line the reader received, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()

    internal val app = RuntimeEnvironment.getApplication()
    @Suppress("DEPRECATION")
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val steps = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInReader steps").apply { isDaemon = true } }
    private val toApp: OutputStream
    private var pending: List<Future<*>> = emptyList()
    private var paying = false
    private var authorising = false
    private var transactions = 0

    init {
        shadowOf(device).apply {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            setUuids(arrayOf(ParcelUuid(CardReaders.SERIAL_PORT)))
        }
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(CardReaders.SERIAL_PORT))
        toApp = socket.inputStreamFeeder
        val fromApp = socket.outputStreamSink
        StandInRadio.inRange += this
        thread(isDaemon = true, name = "StandInReader $address") {
            try {
                fromApp.bufferedReader(Charsets.US_ASCII).forEachLine(::answer)
            } catch (e: IOException) {
                // The app's side is gone.
            }
            close()
        }
    }

    override fun close() {
        StandInRadio.inRange -= this
        steps.shutdownNow()
        runCatching { toApp.close() }
    }

    @Synchronized
    private fun answer(line: String) {
        received += line
        val arg = line.substringAfter(' ', "")
        when (line.substringBefore(' ')) {
            "INFO" -> say("INFO ${model.name}")
            "PAY" -> pay(arg.toLongOrNull())
            "CANCEL" -> if (paying || authorising) {
                pending.forEach { it.cancel(false) }
                paying = false
                authorising = false
                say("CANCELLED")
            }
            "AUTH" -> if (authorising && (arg == "APPROVED" || arg == "DECLINED")) {
                authorising = false
                say("DONE $arg")
            } else say("ERROR unexpected $line")
            else -> say("ERROR unknown $line")
        }
    }

    private fun pay(amount: Long?) {
        if (amount == null || amount <= 0) return say("ERROR bad amount")
        if (paying || authorising) return say("ERROR busy")
        paying = true
        val atc = ++transactions
        val last = if (declines) "DECLINED" else "DATA pan=476173******0010;amount=$amount;atc=$atc"
        pending = listOf("CARD", "PIN", last).mapIndexed { i, message ->
            steps.schedule({ step(message, message == last) }, stepMillis * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    private fun step(message: String, last: Boolean) {
        if (!paying) return
        say(message)
        if (last) {
            paying = false
            authorising = message.startsWith("DATA")
        }
    }

    private fun say(line: String) {
        try {
            toApp.write("$line\n".toByteArray(Charsets.US_ASCII))
            toApp.flush()
        } catch (e: IOException) {
            // The app's side is gone; the serving thread ends too.
        }
    }
}
