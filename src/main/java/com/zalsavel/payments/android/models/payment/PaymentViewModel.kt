package com.zalsavel.payments.android.models.payment

import com.zalsavel.android.commons.state.State as StateOf
import com.zalsavel.payments.android.payment.GratuityInfo
import com.zalsavel.payments.android.readers.core.ReaderModel

/** The payment screen's model: the state of the transactions manager's payment, and the user's intents. */
class PaymentViewModel private constructor(private val transactionsManager: TransactionsManager) {

    val state: StateOf<State>
        get() = transactionsManager.state

    /** The states the user may cancel in. */
    interface CancelableState

    /** The reader a state waits on. */
    class CardReaderInfo(val name: String, val model: ReaderModel)

    /** The tip a state waits for. */
    class GratuityDetails(val gratuity: GratuityInfo?)

    sealed class State {
        object Initial : State()
        object Loading : State()
        object SelectInstallment : State()
        class WaitingForGratuity(val info: GratuityDetails) : State()
        object RequireSignature : State()
        class PresentCard(val cardReaderInfo: CardReaderInfo) : State(), CancelableState
        class PinEntrance(val cardReaderInfo: CardReaderInfo) : State(), CancelableState
        object PaymentAppsList : State()
        object Completed : State()

        /** The payment ended unpaid: [canceled] by the user, or for [reason]. */
        class Failed(val reason: String, val canceled: Boolean = false) : State()

        /** No reader is connected; the payment starts once one is. */
        object ConnectReader : State(), CancelableState

        override fun toString(): String = javaClass.simpleName
    }

    sealed class ViewIntent {
        object Cancel : ViewIntent()
    }

    fun intent(intent: ViewIntent) = when (intent) {
        ViewIntent.Cancel -> transactionsManager.cancel()
    }

    companion object {
        fun create(transactionsManager: TransactionsManager) = PaymentViewModel(transactionsManager)
    }
}
