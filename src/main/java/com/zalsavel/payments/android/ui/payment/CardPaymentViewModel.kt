/*
 * Maps the payment transaction's states onto a small screen state that decides what a cancel
 * request does: finish directly, cancel the transaction, or first show a confirmation prompt. New
 * transaction states reach update through observer. View intents go through cancel,
 * dismissTransactionCancel and confirmTransactionCancel, each inside _state.update. PromptVisible
 * wraps the state beneath the prompt, and update re-wraps it as new states arrive, so dismissing
 * or confirming acts on the latest one. The observer is added in init and removed in onCleared.
 */
package com.zalsavel.payments.android.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.zalsavel.android.commons.ext.state.stateObserver
import com.zalsavel.android.commons.ext.state.toLiveData
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.payment.GratuityInfo
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

internal class CardPaymentViewModel : ViewModel() {

    /**
     * Of these states, only cancel and confirmTransactionCancel produce Finished, and both only
     * from CanFinish.
     */
    sealed class State {

        object NotAvailable : State()

        object CanFinish : State()

        object NoPromptNeeded : State()

        object PromptNeeded : State()

        class PromptVisible(val state: State) : State()

        object Finished : State()
    }

    sealed class ViewIntent {

        object Cancel : ViewIntent()

        object ConfirmTransactionCancel : ViewIntent()

        object DismissTransactionCancel : ViewIntent()
    }

    private val _state = MutableState.create<State>(value = State.NotAvailable)

    private val model = PaymentViewModel.create(ZalsaVelSDK.transactionsManager)

    val transactionState: LiveData<PaymentViewModel.State> = model.state.toLiveData()

    // Folds each new transaction state into the screen state
    private val observer: StateObserver<PaymentViewModel.State> = stateObserver { newState ->
        _state.update { update(it, newState) }
    }

    internal val state = _state.toLiveData()

    init {
        model.state.addObserver(observer)
    }

    internal fun update(
        current: State,
        transactionState: PaymentViewModel.State
    ): State {
        // Initial and Loading leave the screen state as it is, so a visible prompt stays open
        // while loading.
        when (transactionState) {
            is PaymentViewModel.State.Initial,
            is PaymentViewModel.State.Loading -> return current
            else -> Unit
        }
        // Branches are checked top to bottom, so the CancelableState fallback applies only to
        // states not matched above. For example, WaitingForGratuity with inApp false falls through
        // to it, and becomes NotAvailable if it is not cancelable.
        val state = when {
            transactionState is PaymentViewModel.State.SelectInstallment -> State.NoPromptNeeded
            transactionState is PaymentViewModel.State.WaitingForGratuity &&
                (transactionState.info.gratuity as? GratuityInfo.Requested)?.inApp == true -> State.NoPromptNeeded
            transactionState is PaymentViewModel.State.RequireSignature -> State.PromptNeeded
            transactionState is PaymentViewModel.State.PresentCard &&
                transactionState.cardReaderInfo.model == ReaderModel.DatecsTouchV1 -> State.PromptNeeded
            transactionState is PaymentViewModel.State.PinEntrance -> when {
                transactionState.cardReaderInfo.model == ReaderModel.DatecsTouchV1 -> State.PromptNeeded
                else -> State.NoPromptNeeded
            }
            transactionState is PaymentViewModel.State.PaymentAppsList -> State.NoPromptNeeded
            transactionState is PaymentViewModel.State.Completed ||
                transactionState is PaymentViewModel.State.Failed -> State.CanFinish
            transactionState is PaymentViewModel.CancelableState -> State.NoPromptNeeded
            else -> State.NotAvailable
        }
        // An open prompt is kept around the new state: PromptVisible(PromptNeeded) followed by
        // Completed becomes PromptVisible(CanFinish). NotAvailable closes the prompt.
        return if (state == State.NotAvailable) state else when (current) {
            is State.PromptVisible -> State.PromptVisible(state)
            else -> state
        }
    }

    /**
     * Passes transaction intents straight to the model, bypassing the screen state.
     */
    fun intent(intent: PaymentViewModel.ViewIntent) {
        model.intent(intent)
    }

    /**
     * NoPromptNeeded cancels at once and moves to NotAvailable, which ignores further cancels
     * until a new transaction state arrives. PromptNeeded only opens the prompt. A second Cancel
     * while the prompt is open does nothing.
     */
    private fun cancel(current: State) = when (current) {
        State.NotAvailable -> current
        State.CanFinish -> State.Finished
        State.NoPromptNeeded -> {
            model.intent(PaymentViewModel.ViewIntent.Cancel)
            State.NotAvailable
        }
        State.PromptNeeded -> State.PromptVisible(current)
        is State.PromptVisible, State.Finished -> current
    }

    /**
     * Closing the prompt restores the wrapped state without touching the transaction.
     */
    private fun dismissTransactionCancel(current: State): State {
        return when (current) {
            is State.PromptVisible -> current.state
            else -> current
        }
    }

    /**
     * Confirming acts on the wrapped state. CanFinish finishes, and NotAvailable is returned as
     * is. Any other state sends Cancel to the model and returns the wrapped state, which closes
     * the prompt until the model reports its next state.
     */
    private fun confirmTransactionCancel(current: State): State {
        return when (current) {
            is State.PromptVisible -> when (current.state) {
                State.NotAvailable -> current.state
                State.CanFinish -> State.Finished
                else -> {
                    model.intent(PaymentViewModel.ViewIntent.Cancel)
                    current.state
                }
            }
            else -> current
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removing the observer stops model updates from reaching a cleared view model.
        model.state.removeObserver(observer)
    }

    fun intent(intent: ViewIntent) {
        when (intent) {
            ViewIntent.Cancel -> _state.update { cancel(it) }
            ViewIntent.DismissTransactionCancel -> _state.update {
                dismissTransactionCancel(it)
            }
            ViewIntent.ConfirmTransactionCancel -> _state.update {
                confirmTransactionCancel(it)
            }
        }
    }
}
