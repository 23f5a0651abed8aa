/*
 * Drives CardReaders and the readers it connects, over Robolectric's Bluetooth adapter, with each
 * payment's events collected in a blocking queue. A reader is either a StandInReader or a
 * scriptedReader, whose RFCOMM socket a background thread answers line by line. connect first
 * sends INFO, and an unknown model in the answer refuses the reader. tearDown closes whatever
 * reader is still connected.
 */
package com.zalsavel.payments.android.readers.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.readers.core.CardReader.Event
import com.zalsavel.payments.android.readers.standin.StandInReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CardReaderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests and tearDown read connected on this instance to see which reader, if any, is
     * linked.
     */
    private val readers = CardReaders.get(app)
    private val events = LinkedBlockingQueue<Event>()
    /**
     * Every event goes into the queue, and next takes from it in order.
     */
    private val listener = CardReader.Listener { events += it }

    /**
     * The adapter is enabled and Bluetooth started before any test connects.
     */
    init {
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Bluetooth.create(app).start()
    }

    @After
    fun tearDown() {
        readers.connected.value?.close()
    }

    /**
     * Waits up to five seconds for each event, and a missing event fails the test with this
     * message instead of hanging.
     */
    private fun next(): Event = events.poll(5, TimeUnit.SECONDS) ?: error("No event from the reader")

    /**
     * Every connect in these tests has a two-second limit.
     */
    private fun connect(device: BluetoothDevice) = readers.connect(device, 2, TimeUnit.SECONDS)

    /** A reader played by the test: each line the link sends gets the lines [answer] gives; null hangs up. */
    private fun scriptedReader(answer: (String) -> List<String>?): BluetoothDevice {
        @Suppress("DEPRECATION")
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The device is made classic and given the SERIAL_PORT UUID. Its RFCOMM socket for that
        // UUID is shadowed, so the thread reads what the link writes and feeds back the answers.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setUuids(arrayOf(ParcelUuid(CardReaders.SERIAL_PORT)))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(CardReaders.SERIAL_PORT))
        thread(isDaemon = true) {
            val lines = socket.outputStreamSink.bufferedReader()
            while (true) {
                // A null from answer, or the link closing its output, ends the loop. Closing the
                // feed then gives the link end of stream.
                val answers = lines.readLine()?.let(answer) ?: break
                answers.forEach { socket.inputStreamFeeder.write("$it\n".toByteArray()) }
            }
            socket.inputStreamFeeder.close()
        }
        return device
    }

    @Test
    fun `a declined card or a cancel ends the payment and the reader takes the next`() {
        StandInReader().use { standIn ->
            val reader = connect(standIn.device)
            // With declines set, a payment ends in Declined after card and PIN, and the next
            // payment on the same reader must still start.
            standIn.declines = true
            reader.startPayment(500, listener)
            assertEquals(listOf(Event.CardPresented, Event.PinEntered, Event.Declined), listOf(next(), next(), next()))
            standIn.declines = false
            reader.startPayment(500, listener)
            assertEquals(listOf(Event.CardPresented, Event.PinEntered), listOf(next(), next()))
            assertEquals(Event.CardData::class, next()::class)
            // A cancel after CardData ends in Cancelled. Afterwards authorisationResult throws
            // IllegalStateException, as no payment waits for it.
            reader.cancel()
            assertEquals(Event.Cancelled, next())
            assertThrows(IllegalStateException::class.java) { reader.authorisationResult(true) }
        }
    }

    @Test
    fun `a reader of an unknown model is not connected`() {
        // The answer names a model CardReaders does not know, so connect throws IOException and
        // leaves connected null.
        val device = scriptedReader { if (it == "INFO") listOf("INFO Ingenico9") else emptyList() }
        assertEquals("Reader 00:11:22:33:44:55 gave no known model", assertThrows(IOException::class.java) { connect(device) }.message)
        assertNull(readers.connected.value)
    }

    @Test
    fun `the link refuses calls out of turn and fails a payment on what the protocol does not allow`() {
        val sent = LinkedBlockingQueue<String>()
        val reader = connect(scriptedReader { line ->
            sent += line
            when (line) {
                "INFO" -> listOf("INFO DatecsV2")
                "PAY 1" -> listOf("CARD", "DONE APPROVED")
                "PAY 2" -> listOf("DATA")
                "PAY 3" -> listOf("ERROR card removed")
                "PAY 4" -> null
                else -> emptyList()
            }
        })
        // An amount of 0 is rejected. authorisationResult with no payment running and a second
        // startPayment while one runs both throw IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { reader.startPayment(0, listener) }
        assertThrows(IllegalStateException::class.java) { reader.authorisationResult(true) }
        reader.startPayment(1, listener)
        assertThrows(IllegalStateException::class.java) { reader.startPayment(1, listener) }
        // DONE APPROVED is not allowed at that point, so the payment fails quoting the line. The
        // sent list below shows that the link then sends CANCEL, as it does after DATA.
        assertEquals(listOf(Event.CardPresented, Event.Failed("Unexpected from reader: DONE APPROVED")), listOf(next(), next()))
        reader.startPayment(2, listener)
        assertEquals(Event.Failed("Unexpected from reader: DATA"), next())
        reader.startPayment(3, listener)
        // An ERROR line fails the payment with its own text, and no CANCEL follows it.
        assertEquals(Event.Failed("card removed"), next())
        // Polling stops after 100 ms with no line, so this reads exactly what has been sent so
        // far.
        assertEquals(listOf("INFO", "PAY 1", "CANCEL", "PAY 2", "CANCEL", "PAY 3"), generateSequence { sent.poll(100, TimeUnit.MILLISECONDS) }.toList())

        reader.startPayment(4, listener)
        // Hanging up on PAY 4 closes the feed. The payment fails with Reader link lost, connected
        // becomes null, and later payments on the reader throw IllegalStateException.
        assertEquals(listOf(Event.Failed("Reader link lost"), null), listOf(next(), readers.connected.value))
        assertThrows(IllegalStateException::class.java) { reader.startPayment(5, listener) }
    }
}
