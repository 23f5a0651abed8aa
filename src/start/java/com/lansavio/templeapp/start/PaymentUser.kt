package com.lansavio.templeapp.start

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.readers.CardReadersActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The person on the card payment screen, with the stand-in reader at hand; [log] hears what they see. */
object PaymentUser {

    /**
     * Connects a reader when the payment asks for one (as [connect]), waits for the payment to end
     * and closes the screen. Gives the readers listed (none when one was connected already).
     */
    fun complete(payment: Activity, log: (String) -> Unit = {}): List<Any?> {
        val listed = connect(payment, log)
        follow(log) { it is PaymentViewModel.State.Completed || it is PaymentViewModel.State.Failed }
        click(payment, R.id.payment_status_button)
        return listed
    }

    /** Connects a reader when the payment asks for one, taps Cancel while the card is asked for and confirms the prompt. */
    fun cancel(payment: Activity, log: (String) -> Unit = {}) {
        connect(payment, log)
        follow(log) { it is PaymentViewModel.State.PresentCard }
        click(payment, R.id.payment_status_button)
        SignInSteps.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        log("  prompt: ${prompt.findViewById<TextView>(android.R.id.message)?.text}; confirming")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        follow(log) { it is PaymentViewModel.State.Failed }
    }

    /** Taps the first reader the readers screen lists when the payment asks for one; gives the readers listed. */
    private fun connect(payment: Activity, log: (String) -> Unit): List<Any?> {
        if (ZalsaVelSDK.transactionsManager.state.value !is PaymentViewModel.State.ConnectReader) return emptyList()
        click(payment, R.id.payment_connect_card_reader_button)
        val readers = Robolectric.buildActivity(CardReadersActivity::class.java, shadowOf(payment).nextStartedActivity).setup().get()
        log("started activity ${readers.javaClass.name}")
        val list = readers.findViewById<ListView>(R.id.card_readers_list)!!
        SignInSteps.await { list.adapter.count > 0 }
        val listed = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        log("  readers: $listed; tapping the first")
        shadowOf(list).performItemClick(0)
        SignInSteps.await { readers.isFinishing }
        return listed
    }

    /** Logs each new state of the payment until one meets [until]. */
    private fun follow(log: (String) -> Unit, until: (PaymentViewModel.State) -> Boolean) {
        var shown: PaymentViewModel.State? = null
        SignInSteps.await {
            val state = ZalsaVelSDK.transactionsManager.state.value
            if (state != shown) log("  payment: $state").also { shown = state }
            until(state)
        }
    }

    private fun click(activity: Activity, id: Int) = SignInSteps.await {
        activity.findViewById<View>(id)?.takeIf { it.isShown }?.performClick() != null
    }
}
