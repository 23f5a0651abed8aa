package com.lansavio.templeapp.start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import backend.BackendStandIn
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.readers.standin.StandInReader
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import com.zalsavel.payments.android.ui.readers.CardReadersActivity
import com.zalsavel.payments.android.ui.refunds.RefundResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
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
    private var toasts = 0

    @Test
    fun start() {
        val backend = BackendStandIn.start(Uri.parse(app.getString(R.string.zalsavel_backend_url)).port)
        val reader = StandInReader().apply {
            declines = System.getProperty("reader") == "decline"
            stepMillis = 300
        }
        val main = AppHost.launch()
        println("started ${main.javaClass.name}")
        val dart = DartSide(main) { println("event: $it") }
        for (step in System.getProperty("calls", "hexcolor getPlatformVersion").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"))
            if (words[0] == "RefundResult") {
                val result = listOf(RefundResult.Completed, RefundResult.Canceled, RefundResult.Failed).first { it.javaClass.simpleName == words[1] }
                shadowOf(main).callOnActivityResult(1002, Activity.RESULT_OK, Intent().putExtra("RefundsActivity::Result::Payload", result))
            } else {
                val named = words.indexOfFirst { it.contains('=') }.let { if (it < 0) words.size else it }
                val channel = if (named > 1) words[0] else "MyNativeChannel"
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
            val started = shadowOf(main).peekNextStartedActivity() ?: break
            println("started activity ${started.component?.className ?: started}")
            when (started.component?.className) {
                OAuthActivity::class.java.name -> {
                    val redirect = SignInSteps.answerConsent(main, System.getProperty("consent") != "deny")
                    println("  browser: consent ${System.getProperty("consent") ?: "allow"}, redirect ${redirect ?: "none"}")
                    SignInSteps.drain(ZalsaVelSDK.auth)
                    SignInSteps.await { redirect?.contains("code=") != true || ZalsaVelSDK.user.state.value == User.AuthState.LoggedIn }
                }
                CardPaymentActivity::class.java.name -> {
                    shadowOf(main).nextStartedActivity
                    val payment = Robolectric.buildActivity(CardPaymentActivity::class.java, started).setup().get()
                    if (System.getProperty("pay") == "cancel") cancel(payment) else complete(payment)
                    SignInSteps.await { payment.isFinishing }
                    shadowOf(main).receiveResult(started, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
                }
                else -> shadowOf(main).nextStartedActivity
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }

    private fun complete(payment: Activity) {
        if (ZalsaVelSDK.transactionsManager.state.value is PaymentViewModel.State.ConnectReader) {
            click(payment, R.id.payment_connect_card_reader_button)
            val readers = Robolectric.buildActivity(CardReadersActivity::class.java, shadowOf(payment).nextStartedActivity).setup().get()
            println("started activity ${readers.javaClass.name}")
            val list = readers.findViewById<ListView>(R.id.card_readers_list)!!
            SignInSteps.await { list.adapter.count > 0 }
            println("  readers: ${(0 until list.adapter.count).map { list.adapter.getItem(it) }}; tapping the first")
            shadowOf(list).performItemClick(0)
            SignInSteps.await { readers.isFinishing }
        }
        var shown: PaymentViewModel.State? = null
        SignInSteps.await {
            val state = ZalsaVelSDK.transactionsManager.state.value
            if (state != shown) println("  payment: $state").also { shown = state }
            state is PaymentViewModel.State.Completed || state is PaymentViewModel.State.Failed
        }
        click(payment, R.id.payment_status_button)
    }

    private fun cancel(payment: Activity) {
        if (ZalsaVelSDK.transactionsManager.state.value is PaymentViewModel.State.ConnectReader) {
            return click(payment, R.id.back_button)
        }
        click(payment, R.id.payment_status_button)
        SignInSteps.await { ShadowAlertDialog.getLatestAlertDialog() != null || payment.isFinishing }
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
    }

    private fun click(activity: Activity, id: Int) = SignInSteps.await {
        activity.findViewById<View>(id)?.takeIf { it.isShown }?.performClick() != null
    }
}
