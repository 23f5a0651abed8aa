package com.zalsavel.payments.android.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R

/**
 * The card payment screen: charges the amount on the connected card reader (asking for one while
 * there is none) through the SDK's transactions manager. It ends with a [CardPaymentResult] under
 * [RESULT_PAYLOAD]: at once when the user cancels, else when the user closes the ended payment.
 */
class CardPaymentActivity : AppCompatActivity() {

    /** The intent to start the screen for a result; the SDK must be initialised first. */
    class IntentBuilder(private val context: Context) {

        private var amount = 0L
        private var reference: TransactionReference? = null

        /** The amount to charge, in minor units. */
        fun amount(amount: Long) = apply { this.amount = amount }

        fun reference(reference: TransactionReference) = apply { this.reference = reference }

        /** This SDK's readers ask for no tips: accepted and not acted on. */
        fun enableTipping(enable: Boolean) = this

        /** This SDK's readers offer no instalments: accepted and not acted on. */
        fun enableInstalments(enable: Boolean) = this

        /** The screen offers no login (log the user in through ZalsaVelSDK first): accepted and not acted on. */
        fun enableLogin(enable: Boolean) = this

        fun build(): Intent = Intent(context, CardPaymentActivity::class.java)
            .putExtra(EXTRA_AMOUNT, amount)
            .putExtra(EXTRA_REFERENCE, requireNotNull(reference) { "A payment needs a reference" })
    }

    private val viewModel: CardPaymentViewModel by lazy { ViewModelProvider(this)[CardPaymentViewModel::class.java] }
    private var prompt: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            ZalsaVelSDK.transactionsManager.charge(intent.getLongExtra(EXTRA_AMOUNT, 0), reference())
        }
        viewModel.transactionState.observe(this, ::onTransactionState)
        viewModel.state.observe(this, ::onState)
    }

    override fun onBackPressed() = viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)

    private fun reference(): TransactionReference = intent.getParcelableExtra(EXTRA_REFERENCE)!!

    private fun onTransactionState(state: PaymentViewModel.State) {
        if (state is PaymentViewModel.State.Failed && state.canceled) return finishWith(state)
        val shown = supportFragmentManager.findFragmentById(android.R.id.content)
        if (state is PaymentViewModel.State.ConnectReader) {
            (shown as? ConnectReaderFragment ?: ConnectReaderFragment.Factory().also(::show)).onConnectReader(state)
        } else if (shown !is PaymentStatusFragment) {
            show(PaymentStatusFragment())
        }
    }

    private fun onState(state: CardPaymentViewModel.State) {
        if (state is CardPaymentViewModel.State.PromptVisible) {
            if (prompt == null) prompt = AlertDialog.Builder(this)
                .setMessage(R.string.payment_cancel_prompt)
                .setPositiveButton(R.string.payment_cancel_confirm) { _, _ -> viewModel.intent(CardPaymentViewModel.ViewIntent.ConfirmTransactionCancel) }
                .setNegativeButton(R.string.payment_cancel_dismiss) { _, _ -> viewModel.intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel) }
                .setOnCancelListener { viewModel.intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel) }
                .show()
        } else {
            prompt?.dismiss()
            prompt = null
        }
        // Finished follows CanFinish, which only an ended payment gives.
        if (state == CardPaymentViewModel.State.Finished) finishWith(ZalsaVelSDK.transactionsManager.state.value)
    }

    private fun show(fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()

    private fun finishWith(state: PaymentViewModel.State) {
        val result = when {
            state is PaymentViewModel.State.Completed -> CardPaymentResult.Completed(CardPaymentResult.Payload(reference()))
            state is PaymentViewModel.State.Failed && state.canceled -> CardPaymentResult.Canceled
            else -> CardPaymentResult.Failed
        }
        setResult(if (result is CardPaymentResult.Completed) RESULT_OK else RESULT_CANCELED, Intent().putExtra(RESULT_PAYLOAD, result))
        finish()
    }

    companion object {
        const val RESULT_PAYLOAD = "CardPaymentActivity::Result::Payload"
        private const val EXTRA_AMOUNT = "CardPaymentActivity::Amount"
        private const val EXTRA_REFERENCE = "CardPaymentActivity::Reference"
    }
}
