package com.zalsavel.payments.android.models.payment

import com.zalsavel.android.commons.ext.state.stateObserver
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State as PaymentState
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.readers.core.CardReader
import com.zalsavel.payments.android.readers.core.CardReaders
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs the app's card payments, one at a time: on the connected card reader, waiting in
 * ConnectReader while there is none, with the card data authorised by the back end's payments
 * service through [client].
 */
class TransactionsManager internal constructor(
    private val readers: CardReaders,
    private val client: OkHttpClient
) {
    private val current = MutableState.create<PaymentState>(PaymentState.Initial)
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "zalsavel-payments").apply { isDaemon = true } }
    @Volatile
    private var payment: Payment? = null

    /** The state of the last payment started. */
    val state: State<PaymentState>
        get() = current

    /** Starts charging [amount] (minor units) for [reference]; a payment still running is canceled. */
    @Synchronized
    fun charge(amount: Long, reference: TransactionReference) {
        val old = payment
        val next = Payment(amount, reference)
        payment = next
        old?.cancel()
        next.start()
    }

    /**
     * Cancels the running payment until the card data has gone to the back end; the outcome comes
     * as a later state (Failed, canceled), never from within this call.
     */
    fun cancel() = worker.execute { payment?.cancel() }

    private inner class Payment(val amount: Long, val reference: TransactionReference) : CardReader.Listener {

        private val waiting = stateObserver<CardReader?> { it?.let(::use) }
        private var reader: CardReader? = null
        private var info: PaymentViewModel.CardReaderInfo? = null
        private var authorising = false
        private var refusal: String? = null
        private var ended = false

        @Synchronized
        fun start() {
            emit(if (readers.connected.value == null) PaymentState.ConnectReader else PaymentState.Loading)
            readers.connected.addObserver(waiting)
        }

        @Synchronized
        fun cancel() {
            val reader = reader
            when {
                ended || authorising -> Unit
                reader == null -> end(PaymentState.Failed("Canceled", canceled = true))
                else -> reader.cancel()
            }
        }

        @Synchronized
        private fun use(reader: CardReader) {
            if (ended || this.reader != null) return
            readers.connected.removeObserver(waiting)
            this.reader = reader
            val info = PaymentViewModel.CardReaderInfo(reader.name, checkNotNull(reader.model)).also { info = it }
            try {
                reader.startPayment(amount, this)
                emit(PaymentState.PresentCard(info))
            } catch (e: RuntimeException) {
                end(PaymentState.Failed(e.message ?: e.toString()))
            }
        }

        @Synchronized
        override fun onEvent(event: CardReader.Event) {
            when (event) {
                CardReader.Event.CardPresented -> emit(PaymentState.PinEntrance(info!!))
                CardReader.Event.PinEntered -> emit(PaymentState.Loading)
                is CardReader.Event.CardData -> {
                    authorising = true
                    worker.execute { authorise(event.data) }
                }
                CardReader.Event.Declined -> end(PaymentState.Failed("Declined by the card"))
                CardReader.Event.Cancelled -> end(PaymentState.Failed("Canceled", canceled = true))
                is CardReader.Event.Completed ->
                    end(if (event.approved) PaymentState.Completed else PaymentState.Failed(refusal ?: "Declined"))
                is CardReader.Event.Failed -> end(PaymentState.Failed(event.reason))
            }
        }

        /** Asks the payments service to authorise [cardData], then gives the reader its answer. */
        private fun authorise(cardData: String) {
            val body = JSONObject()
                .put("amount", amount)
                .put("reference", JSONObject().put("id", reference.id).put("values", JSONObject(reference.values)))
                .put("cardData", cardData)
                .toString().toRequestBody(JSON)
            val approved = try {
                client.newCall(Request.Builder().url(PAYMENTS_URL).post(body).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Payments service answered ${response.code}")
                    JSONObject(response.body!!.string()).getBoolean("approved")
                }
            } catch (e: Exception) {
                synchronized(this) { refusal = "Not authorised: ${e.message}" }
                false
            }
            // The reader may have gone meanwhile; its link then fails the payment.
            runCatching { reader?.authorisationResult(approved) }
        }

        private fun end(state: PaymentState) {
            if (ended) return
            ended = true
            readers.connected.removeObserver(waiting)
            emit(state)
        }

        private fun emit(state: PaymentState) {
            if (payment === this) current.update { state }
        }
    }

    private companion object {
        /** The payments service: its host is the service's name, which UserServiceInterceptor resolves. */
        const val PAYMENTS_URL = "https://payments/v1/payments"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
