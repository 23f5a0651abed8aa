/*
 * Shows a running payment as one line of text and one button, redrawn from the shared
 * CardPaymentViewModel's transactionState. The text names the reader for the card and PIN steps,
 * and shows the approval or the failure reason; any other state shows the processing text.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.ui.R

/** The payment's states past ConnectReader: what goes on, and a button to cancel or, once ended, to close. */
internal class PaymentStatusFragment : PaymentFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val text = view.findViewById<TextView>(R.id.payment_status_text)!!
        val button = view.findViewById<Button>(R.id.payment_status_button)!!
        // The button sends Cancel whether or not the payment has ended, and only its label
        // changes, so what Cancel leads to is left to the view model.
        button.setOnClickListener { viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel) }
        // Tied to viewLifecycleOwner, so the observer goes away with the view and a recreated view
        // observes afresh.
        viewModel.transactionState.observe(viewLifecycleOwner) { state ->
            text.text = when (state) {
                is State.PresentCard -> getString(R.string.payment_present_card, state.cardReaderInfo.name)
                is State.PinEntrance -> getString(R.string.payment_enter_pin, state.cardReaderInfo.name)
                is State.Completed -> getString(R.string.payment_approved)
                is State.Failed -> getString(R.string.payment_failed, state.reason)
                else -> getString(R.string.payment_processing)
            }
            // Completed and Failed count as ended, and the label switches from payment_cancel to
            // payment_done.
            val ended = state is State.Completed || state is State.Failed
            button.setText(if (ended) R.string.payment_done else R.string.payment_cancel)
        }
    }
}
