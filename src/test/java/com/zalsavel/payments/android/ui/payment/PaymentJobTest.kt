/*
 * Plays the Dart side of MyNativeChannel against the activity AppHost.launch() returns, then plays
 * CardPaymentActivity by hand. pay takes the intent main started for a result and builds the
 * payment activity from it. It lets PaymentUser act, waits for the activity to finish and hands
 * its result back to main through receiveResult. The checked outputs are the event sent back to
 * the Dart side, the latest toast, backend.payments and the messages reader.received got. init
 * sends getCardreaderLogin before each test, and tearDown closes any connected reader and the
 * StandInReader.
 */
package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import android.content.Intent
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.lansavio.templeapp.start.AppHost
import com.lansavio.templeapp.start.DartSide
import com.lansavio.templeapp.start.PaymentUser
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.readers.standin.StandInReader
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.refunds.RefundResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Payment and refund results: MainActivity's Payment runs CardPaymentActivity, whose result comes back to Flutter; refund results toast. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = SignInSteps.backend()
    private val reader = StandInReader()
    private val main = AppHost.launch()
    private val dart = DartSide(main)
    private val events = dart.events

    init {
        call("getCardreaderLogin", mapOf("clientId" to CLIENT_ID, "callbackURL" to REDIRECT_URL))
    }

    @After
    fun tearDown() {
        CardReaders.get(app).connected.value?.close()
        reader.close()
    }

    private fun call(method: String, arguments: Map<String, String>) = dart.call("MyNativeChannel", method, arguments)

    /** Plays Flutter's Payment [amount], then the user on the payment screen ([user]); gives the event and toast the result brings. */
    private fun pay(amount: String, user: (Activity) -> Unit): Pair<Any?, String> {
        call("Payment", mapOf("itemAmount" to amount))
        // The Payment call must have started CardPaymentActivity for a result, or the next line
        // fails.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CardPaymentActivity::class.java.name, started.intent.component!!.className)
        val payment = Robolectric.buildActivity(CardPaymentActivity::class.java, started.intent).setup().get()
        user(payment)
        SignInSteps.await { payment.isFinishing }
        // Cleared just before the result is delivered, so single() sees only the event that result
        // produces and throws on none or several.
        events.clear()
        shadowOf(main).receiveResult(started.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        return events.single() to ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun `a payment of 12,50 on the stand-in reader completes and comes back with its reference`() {
        // A full sign-in: LoginCard, consent allowed, then a wait until the SDK user is LoggedIn.
        call("LoginCard", mapOf("clientId" to CLIENT_ID, "callbackURL" to REDIRECT_URL))
        SignInSteps.answerConsent(main, allow = true)
        SignInSteps.await { ZalsaVelSDK.user.state.value == User.AuthState.LoggedIn }

        var listed = emptyList<Any?>()
        val event = pay("12.50") { listed = PaymentUser.complete(it) }
        assertEquals(listOf(reader.name), listed)
        val recorded = backend.payments.last()
        // The event and the toast are the same text: the outcome, a tilde, and the reference the
        // backend recorded.
        assertEquals("Payment completed~${recorded.referenceId}".let { it to it }, event)
        // "12.50" arrives at the backend as 1250 minor units, approved.
        assertEquals(1250L to true, recorded.amount to recorded.approved)
        assertEquals(listOf("INFO", "PAY 1250", "AUTH APPROVED"), reader.received)
    }

    @Test
    fun `the user cancelling or the reader declining ends the payment unpaid`() {
        reader.stepMillis = 1000
        // A cancel gives the event "Payment canceled~ " with a space in place of a reference, and
        // a toast with no reference.
        assertEquals("Payment canceled~ " to "Payment canceled", pay("12.50") { PaymentUser.cancel(it) })
        assertEquals(listOf("INFO", "PAY 1250", "CANCEL"), reader.received)

        // With declines set, the reader gets only the charge, the toast carries a trailing space,
        // and no payment reaches the backend in either case.
        reader.declines = true
        reader.received.clear()
        val failed = pay("12.50") { PaymentUser.complete(it) }
        assertEquals("Payment failed~ " to "Payment failed ", failed)
        assertEquals(listOf("PAY 1250"), reader.received)
        assertEquals(emptyList<Any>(), backend.payments)
    }

    @Test
    fun `an empty amount starts nothing, a whole amount is charged in full, and refund results toast`() {
        // An empty amount starts no activity.
        call("Payment", mapOf("itemAmount" to ""))
        assertNull(shadowOf(main).nextStartedActivity)
        call("Payment", mapOf("itemAmount" to "12"))
        // A whole "12" is charged as 1200.
        assertEquals(1200L, shadowOf(main).nextStartedActivity.getLongExtra("CardPaymentActivity::Amount", 0))

        // Each RefundResult comes back under request code 1002 and maps to its own toast; Failed's
        // text ends in a space.
        for ((result, toast) in listOf(RefundResult.Completed to "Refund completed", RefundResult.Canceled to "Refund canceled", RefundResult.Failed to "Refund failed ")) {
            shadowOf(main).callOnActivityResult(1002, Activity.RESULT_OK, Intent().putExtra("RefundsActivity::Result::Payload", result))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }
}
