/*
 * Runs the app in a single Robolectric test. It starts BackendStandIn on the port of the app's
 * configured backend URL and sets up the reader. It launches MainActivity through AppHost and then
 * feeds each step of the calls property either to DartSide or back to MainActivity as a refunds
 * result. After each step, followUp handles the activities the app started, acting for the user on
 * the sign-in and card payment screens, and reports any new toast. The reader and the back-end are
 * closed after the last step.
 */
package com.lansavio.templeapp.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.BackendStandIn
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.readers.standin.StandInReader
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import com.zalsavel.payments.android.ui.refunds.RefundResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app: MainActivity in Robolectric, with the back-end and card-reader stand-ins, and
 * plays the Dart side from -Dcalls, steps split by ";": `[channel] method [name=value ...]` (the
 * channel is MyNativeChannel unless given), or `RefundResult Completed|Canceled|Failed` for a result
 * from the refunds screen. The user's part: -Dconsent=allow|deny at the browser, -Dpay=complete|cancel
 * on the payment screen, -Dreader=approve|decline for the card. Prints what the app does.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the number of toasts already reported, so followUp prints only a toast shown since the
     * previous step.
     */
    private var toasts = 0
    /**
     * Assigned at the top of start(), before any followUp call reads reader.received.
     */
    private lateinit var reader: StandInReader

    @Test
    fun start() {
        // The port comes from the app's own backend URL string, so the app's requests reach this
        // back-end.
        val backend = BackendStandIn.start(Uri.parse(app.getString(R.string.zalsavel_backend_url)).port)
        reader = StandInReader().apply {
            declines = System.getProperty("reader") == "decline"
            stepMillis = 300
        }
        val main = AppHost.launch()
        println("started ${main.javaClass.name}")
        val dart = DartSide(main) { println("event: $it") }
        // Without -Dcalls a single step runs: getPlatformVersion on the hexcolor channel. Blank
        // steps, such as one left by a trailing ";", are dropped.
        for (step in System.getProperty("calls", "hexcolor getPlatformVersion").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"))
            if (words[0] == "RefundResult") {
                // Picks the result whose class simple name equals the second word. An unknown name
                // makes first throw, and a missing second word makes words[1] throw.
                val result = listOf(RefundResult.Completed, RefundResult.Canceled, RefundResult.Failed).first { it.javaClass.simpleName == words[1] }
                shadowOf(main).callOnActivityResult(1002, Activity.RESULT_OK, Intent().putExtra("RefundsActivity::Result::Payload", result))
            } else {
                // named is the index of the first name=value word, or the word count when there is
                // none. "hexcolor getPlatformVersion" gives 2, so the channel is hexcolor and the
                // method is getPlatformVersion. "LoginCard clientId=x" gives 1, so the channel is
                // MyNativeChannel and the method is LoginCard.
                val named = words.indexOfFirst { it.contains('=') }.let { if (it < 0) words.size else it }
                val channel = if (named > 1) words[0] else "MyNativeChannel"
                // Splits each argument at its first "=", so "a=b=c" becomes a to "b=c". When a
                // name repeats, associate keeps its last value.
                val arguments = words.drop(named).associate { it.substringBefore('=') to it.substringAfter('=') }
                println("  ${dart.call(channel, words[named - 1], arguments)}")
            }
            followUp(main)
        }
        reader.close()
        backend.stop()
    }

    /** Does the user's part in what the app started, then prints the toasts it showed. */
    private fun followUp(main: Activity) {
        while (true) {
            // Loops until no started activity is left. peek leaves the intent queued, so each
            // branch below must take it off the queue.
            val started = shadowOf(main).peekNextStartedActivity() ?: break
            println("started activity ${started.component?.className ?: started}")
            when (started.component?.className) {
                OAuthActivity::class.java.name -> {
                    // Consent is allowed unless -Dconsent=deny is given.
                    val redirect = SignInSteps.answerConsent(main, System.getProperty("consent") != "deny")
                    println("  browser: consent ${System.getProperty("consent") ?: "allow"}, redirect ${redirect ?: "none"}")
                    SignInSteps.drain(ZalsaVelSDK.auth)
                    // The wait lasts until login only when the redirect carries a code. A null
                    // redirect, or one without a code, ends the wait at once.
                    SignInSteps.await { redirect?.contains("code=") != true || ZalsaVelSDK.user.state.value == User.AuthState.LoggedIn }
                }
                CardPaymentActivity::class.java.name -> {
                    // Takes the payment intent off the queue before the payment screen is built
                    // from it.
                    shadowOf(main).nextStartedActivity
                    val payment = Robolectric.buildActivity(CardPaymentActivity::class.java, started).setup().get()
                    if (System.getProperty("pay") == "cancel") PaymentUser.cancel(payment) { println(it) } else PaymentUser.complete(payment) { println(it) }
                    SignInSteps.await { payment.isFinishing }
                    println("  reader received: ${reader.received}")
                    // Hands the payment screen's result code and intent back to MainActivity for
                    // the intent that started it.
                    shadowOf(main).receiveResult(started, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
                }
                else -> shadowOf(main).nextStartedActivity
            }
        }
        // Runs the posted main-thread work, so toasts raised by this step are counted before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }
}
