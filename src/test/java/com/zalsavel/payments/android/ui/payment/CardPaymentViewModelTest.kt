/*
 * Checks CardPaymentViewModel in two ways. A table test feeds pairs of the current view state and
 * a payment state to update and compares the results by name. A running test charges through
 * ZalsaVelSDK.transactionsManager, sends ViewIntents, idles the main looper and reads vm.state
 * after each. init enables the shadow Bluetooth adapter, starts Bluetooth and inits the SDK before
 * either test. tearDown closes any reader CardReaders holds and the StandInReader so neither test
 * leaves a connection behind.
 */
package com.zalsavel.payments.android.ui.payment

import android.bluetooth.BluetoothAdapter
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.models.payment.PaymentViewModel.CardReaderInfo
import com.zalsavel.payments.android.models.payment.PaymentViewModel.GratuityDetails
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State as Tx
import com.zalsavel.payments.android.payment.GratuityInfo
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.standin.StandInReader
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.payment.CardPaymentViewModel.State
import com.zalsavel.payments.android.ui.payment.CardPaymentViewModel.ViewIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** CardPaymentViewModel's rules: which payment states allow a cancel, with or without a prompt, and what the intents do. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reader = StandInReader().apply { stepMillis = 60_000 }

    init {
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Bluetooth.create(app).start()
        ZalsaVelSDK.init(app, CLIENT_ID, REDIRECT_URL)
    }

    @After
    fun tearDown() {
        CardReaders.get(app).connected.value?.close()
        reader.close()
    }

    /**
     * Recursive, so a wrapped state reads like "PromptVisible(PromptNeeded)" and table rows
     * compare as plain strings.
     */
    private fun name(state: State): String =
        if (state is State.PromptVisible) "PromptVisible(${name(state.state)})" else state.javaClass.simpleName

    @Test
    fun `update maps each payment state, keeps the current one on Initial and Loading, and keeps an open prompt open`() {
        val vm = CardPaymentViewModel()
        val touch = CardReaderInfo("r", ReaderModel.DatecsTouchV1)
        val v2 = CardReaderInfo("r", ReaderModel.DatecsV2)
        val prompt = State.PromptVisible(State.PromptNeeded)
        // Each row is the current view state, the payment state and the expected name. Initial and
        // Loading keep the current state. The reader model decides PresentCard and PinEntrance:
        // touch gives PromptNeeded, v2 gives NoPromptNeeded. An open prompt wraps the new state,
        // e.g. prompt with PinEntrance(v2) gives "PromptVisible(NoPromptNeeded)". Gratuity gives
        // NoPromptNeeded when requested in-app and NotAvailable otherwise. Null details give
        // NotAvailable and close even an open prompt.
        val table = listOf(
            Triple(State.PromptNeeded, Tx.Initial, "PromptNeeded"),
            Triple(prompt, Tx.Loading, "PromptVisible(PromptNeeded)"),
            Triple(State.NotAvailable, Tx.SelectInstallment, "NoPromptNeeded"),
            Triple(State.NotAvailable, Tx.WaitingForGratuity(GratuityDetails(GratuityInfo.Requested(inApp = true))), "NoPromptNeeded"),
            Triple(State.NoPromptNeeded, Tx.WaitingForGratuity(GratuityDetails(GratuityInfo.Requested(inApp = false))), "NotAvailable"),
            Triple(State.NotAvailable, Tx.RequireSignature, "PromptNeeded"),
            Triple(State.NotAvailable, Tx.PresentCard(touch), "PromptNeeded"),
            Triple(State.NotAvailable, Tx.PresentCard(v2), "NoPromptNeeded"),
            Triple(State.NotAvailable, Tx.PinEntrance(touch), "PromptNeeded"),
            Triple(State.NotAvailable, Tx.PinEntrance(v2), "NoPromptNeeded"),
            Triple(State.NotAvailable, Tx.PaymentAppsList, "NoPromptNeeded"),
            Triple(State.NotAvailable, Tx.ConnectReader, "NoPromptNeeded"),
            Triple(State.NoPromptNeeded, Tx.Completed, "CanFinish"),
            Triple(State.NotAvailable, Tx.Failed("Declined"), "CanFinish"),
            Triple(prompt, Tx.PinEntrance(v2), "PromptVisible(NoPromptNeeded)"),
            Triple(prompt, Tx.Completed, "PromptVisible(CanFinish)"),
            Triple(prompt, Tx.WaitingForGratuity(GratuityDetails(null)), "NotAvailable")
        )
        // One comparison over the whole list, so a failure shows every row's outcome at once.
        assertEquals(table.map { it.third }, table.map { name(vm.update(it.first, it.second)) })
    }

    @Test
    fun `cancel, confirm and dismiss on a running payment`() {
        val manager = ZalsaVelSDK.transactionsManager
        manager.charge(1250, TransactionReference.Builder("ref-1").build())
        val vm = CardPaymentViewModel()
        // An observer is attached so vm.state has an active observer while the test reads its
        // value.
        vm.state.observeForever { }
        // Applies the intent, if any, runs posted main-looper work, then names the resulting
        // state; passing null only samples the state.
        fun after(intent: ViewIntent?): String {
            intent?.let(vm::intent)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return name(vm.state.value!!)
        }
        // Polls through SignInSteps.await until the sampled name matches.
        fun awaitState(wanted: String) = SignInSteps.await { after(null) == wanted }

        // The taps run under the payment state's lock, which every payment state change takes, so
        // a canceled payment's outcome can't reach the screen between them.
        fun tapsBeforeOutcome(vararg intents: ViewIntent) = synchronized(manager.state) { intents.map(::after) }

        // No reader yet: a cancel goes straight to the model, a second tap is ignored, and the
        // canceled payment can finish.
        assertEquals("NoPromptNeeded", after(null))
        // With no reader connected, a first Cancel gives NotAvailable and a second tap in the same
        // lock gives the same, before the payment's outcome arrives.
        assertEquals(listOf("NotAvailable", "NotAvailable"), tapsBeforeOutcome(ViewIntent.Cancel, ViewIntent.Cancel))
        awaitState("CanFinish")

        // The Touch reader waits for the card: a cancel asks first.
        CardReaders.get(app).connect(reader.device)
        manager.charge(1250, TransactionReference.Builder("ref-2").build())
        awaitState("PromptNeeded")
        // Cancel opens the prompt and a second Cancel keeps it open. Dismiss returns to
        // PromptNeeded, Cancel opens it again, and Confirm closes it and cancels the payment.
        assertEquals(
            listOf("PromptVisible(PromptNeeded)", "PromptVisible(PromptNeeded)", "PromptNeeded", "PromptVisible(PromptNeeded)", "PromptNeeded"),
            tapsBeforeOutcome(ViewIntent.Cancel, ViewIntent.Cancel, ViewIntent.DismissTransactionCancel, ViewIntent.Cancel, ViewIntent.ConfirmTransactionCancel)
        )
        awaitState("CanFinish")
        // Drops the reader's first received message; the rest must be the charge of 1250 followed
        // by the cancel.
        assertEquals(listOf("PAY 1250", "CANCEL"), reader.received.drop(1))
        // Once finished, Confirm stays at CanFinish, Cancel moves to Finished, and a further
        // Cancel stays Finished.
        assertEquals(listOf("CanFinish", "Finished", "Finished"),
            listOf(ViewIntent.ConfirmTransactionCancel, ViewIntent.Cancel, ViewIntent.Cancel).map(::after))
    }
}
