package com.zalsavel.payments.android.readers.core

import com.zalsavel.payments.android.bluetooth.classic.ClassicService
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The link to one connected card reader: a line protocol over the reader's serial-port (RFCOMM)
 * service. Each message is one ASCII line ending in "\n", its words split by single spaces.
 *
 * To the reader:   INFO | PAY <amount in minor units> | CANCEL | AUTH APPROVED | AUTH DECLINED
 * From the reader: INFO <ReaderModel name> | CARD | PIN | DATA <card data> | DECLINED | CANCELLED
 *                  | DONE APPROVED | DONE DECLINED | ERROR <reason>
 *
 * A payment: PAY; CARD and PIN as the card holder acts; then DATA, the card data to authorise, or
 * DECLINED when the card refuses. After DATA the reader waits for AUTH and ends with DONE. CANCEL
 * stops a payment before AUTH; the reader answers CANCELLED. Anything else during a payment, or the
 * link going down, fails it.
 */
class CardReader private constructor(
    val name: String,
    val address: String,
    private val service: ClassicService,
    private val onClosed: (CardReader) -> Unit
) : Closeable {

    sealed class Event {

        object CardPresented : Event()

        object PinEntered : Event()

        /** The card data for the back end; answer with authorisationResult. */
        data class CardData(val data: String) : Event()

        object Declined : Event()

        object Cancelled : Event()

        data class Completed(val approved: Boolean) : Event()

        data class Failed(val reason: String) : Event()

        override fun toString(): String = javaClass.simpleName
    }

    fun interface Listener {
        fun onEvent(event: Event)
    }

    private enum class Step { Idle, Paying, Authorising, Finishing, Closed }

    @Volatile
    var model: ReaderModel? = null
        private set

    private val info = CountDownLatch(1)
    private val writer = Executors.newSingleThreadExecutor()
    private var step = Step.Idle
    private var listener: Listener? = null

    /** Starts a payment; [listener] gets its events on the link's thread until one ends it. */
    fun startPayment(amount: Long, listener: Listener) {
        require(amount > 0) { "Amount must be positive: $amount" }
        synchronized(this) {
            check(step == Step.Idle) { "Reader $name is not idle: $step" }
            step = Step.Paying
            this.listener = listener
        }
        send("PAY $amount")
    }

    /** Cancels the running payment, if it can still be cancelled; Cancelled follows. */
    fun cancel() {
        synchronized(this) { if (step != Step.Paying && step != Step.Authorising) return }
        send("CANCEL")
    }

    /** Tells the reader the back end's answer to the CardData; Completed follows. */
    fun authorisationResult(approved: Boolean) {
        synchronized(this) {
            check(step == Step.Authorising) { "Reader $name has no card data to authorise: $step" }
            step = Step.Finishing
        }
        send(if (approved) "AUTH APPROVED" else "AUTH DECLINED")
    }

    override fun close() {
        writer.shutdown()
        runCatching { service.close() }
    }

    private fun send(line: String) {
        try {
            writer.execute {
                try {
                    service.output.write("$line\n".toByteArray(Charsets.US_ASCII))
                    service.output.flush()
                } catch (e: IOException) {
                    close()
                }
            }
        } catch (e: RejectedExecutionException) {
            // Closed: the link's thread reports the loss.
        }
    }

    private fun receive(line: String) {
        val word = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").takeIf { it.isNotEmpty() }
        val paying = synchronized(this) { step == Step.Paying }
        when {
            word == "INFO" && info.count > 0 -> {
                model = ReaderModel.values().firstOrNull { it.name == arg }
                info.countDown()
            }
            paying && line == "CARD" -> deliver(Event.CardPresented, Step.Paying)
            paying && line == "PIN" -> deliver(Event.PinEntered, Step.Paying)
            paying && word == "DATA" && arg != null -> deliver(Event.CardData(arg), Step.Authorising)
            paying && line == "DECLINED" -> deliver(Event.Declined, Step.Idle)
            line == "CANCELLED" && inStep(Step.Paying, Step.Authorising) -> deliver(Event.Cancelled, Step.Idle)
            word == "DONE" && inStep(Step.Finishing) && (arg == "APPROVED" || arg == "DECLINED") ->
                deliver(Event.Completed(arg == "APPROVED"), Step.Idle)
            word == "ERROR" && inStep(Step.Paying, Step.Authorising, Step.Finishing) ->
                deliver(Event.Failed(arg ?: "Reader error"), Step.Idle)
            inStep(Step.Paying, Step.Authorising, Step.Finishing) -> {
                // The reader and the link disagree: stop the reader and fail the payment.
                send("CANCEL")
                deliver(Event.Failed("Unexpected from reader: $line"), Step.Idle)
            }
        }
    }

    private fun inStep(vararg steps: Step) = synchronized(this) { step in steps }

    private fun deliver(event: Event, next: Step) {
        val to = synchronized(this) {
            listener.also {
                step = next
                if (next == Step.Idle) listener = null
            }
        }
        to?.onEvent(event)
    }

    /** The link is down: it is no longer the connected reader when a running payment hears it failed. */
    private fun lost() {
        val to = synchronized(this) {
            listener.also {
                step = Step.Closed
                listener = null
            }
        }
        info.countDown()
        close()
        onClosed(this)
        to?.onEvent(Event.Failed("Reader link lost"))
    }

    companion object {
        /**
         * Starts the link over an open service and asks the reader for its model; blocks until it
         * answers. An unknown model or no answer within the timeout closes the service.
         */
        internal fun open(
            name: String,
            address: String,
            service: ClassicService,
            timeout: Long,
            timeUnit: TimeUnit,
            onClosed: (CardReader) -> Unit
        ): CardReader {
            val reader = CardReader(name, address, service, onClosed)
            thread(isDaemon = true, name = "CardReader $address") {
                try {
                    service.input.bufferedReader(Charsets.US_ASCII).forEachLine(reader::receive)
                } catch (e: IOException) {
                    // The link is down; lost() tells the payment.
                }
                reader.lost()
            }
            reader.send("INFO")
            reader.info.await(timeout, timeUnit)
            if (reader.model == null) {
                reader.close()
                throw IOException("Reader $name gave no known model")
            }
            return reader
        }
    }
}
