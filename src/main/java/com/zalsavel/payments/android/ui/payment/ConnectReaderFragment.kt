/*
 * Shows the screen that asks the user to connect a card reader during a payment. The enter
 * transition is postponed in onCreate and started when the payment flow reports the ConnectReader
 * state, so the screen appears only once that state is known. The back button cancels the payment,
 * and the other button opens the card readers screen.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.readers.CardReadersActivity
import java.util.concurrent.TimeUnit

internal class ConnectReaderFragment : PaymentFragment() {

    /**
     * The companion can be called as a no-argument function that creates a new fragment.
     */
    companion object Factory : () -> ConnectReaderFragment {

        override fun invoke() = ConnectReaderFragment()
    }

    override fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this timeout, the transition starts on its own after one second if onConnectReader
        // has not been called.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.payment_fragment_connect_card_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
        view.findViewById<View>(R.id.payment_connect_card_reader_button).setOnClickListener {
            // Opens CardReadersActivity with the flag argument set to true.
            startActivity(CardReadersActivity.newIntent(requireContext(), true))
        }
    }
}
