package com.zalsavel.payments.android.ui.payment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalsavel.payments.android.models.payment.PaymentViewModel

/** A screen of CardPaymentActivity, sharing its CardPaymentViewModel. */
internal abstract class PaymentFragment : Fragment() {

    protected val viewModel: CardPaymentViewModel
        get() = ViewModelProvider(requireActivity())[CardPaymentViewModel::class.java]

    /** The payment waits for a reader to be connected. */
    open fun onConnectReader(state: PaymentViewModel.State.ConnectReader) = Unit

    /** Hands the user's [intent] to the payment's model. */
    fun viewIntent(intent: PaymentViewModel.ViewIntent) = viewModel.intent(intent)
}
