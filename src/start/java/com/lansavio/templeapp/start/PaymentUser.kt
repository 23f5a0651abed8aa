package com.lansavio.templeapp.start

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.readers.CardReadersActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The person on the card payment screen, with the stand-in reader at hand; [log] hears what they see. */
object PaymentUser {

    /**
     * Connects a reader when the payment asks for one, tapping the first the readers screen lists,
     * waits for the payment to end and closes the screen. Gives the readers listed (none when one
     * was connected already).
     */
    fun complete(payment: Activity, log: (String) -> Unit = {}): List<Any?> {
        var listed = emptyList<Any?>()
        if (ZalsaVelSDK.transactionsManager.state.value is PaymentViewModel.State.ConnectReader) {
            click(payment, R.id.payment_connect_card_reader_button)
            val readers = Robolectric.buildActivity(CardReadersActivity::class.java, shadowOf(payment).nextStartedActivity).setup().get()
            log("started activity ${readers.javaClass.name}")
            val list = readers.findViewById<ListView>(R.id.card_readers_list)!!
            SignInSteps.await { list.adapter.count > 0 }
            listed = (0 until list.adapter.count).map { list.adapter.getItem(it) }
            log("  readers: $listed; tapping the first")
            shadowOf(list).performItemClick(0)
            SignInSteps.await { readers.isFinishing }
        }
        var shown: PaymentViewModel.State? = null
        SignInSteps.await {
            val state = ZalsaVelSDK.transactionsManager.state.value
            if (state != shown) log("  payment: $state").also { shown = state }
            state is PaymentViewModel.State.Completed || state is PaymentViewModel.State.Failed
        }
        click(payment, R.id.payment_status_button)
        return listed
    }

    /** Goes back while no reader is connected; later cancels and confirms the prompt if one shows. */
    fun cancel(payment: Activity) {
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
