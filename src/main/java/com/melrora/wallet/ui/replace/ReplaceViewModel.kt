package com.melrora.wallet.ui.replace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeEvaluation
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.ReplacementRequest
import com.melrora.wallet.kit.service.ReplacementUnavailableReason
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxReplacements
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.session.PortfolioState
import com.melrora.wallet.session.WalletBinding
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.toWalletError
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.send.SendViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Speeds up or cancels a pending transaction: the live record is re-quoted, the
 * chosen fee option is prepared, and the replacement is signed and broadcast.
 */
class ReplaceViewModel(
    private val assetId: String,
    private val recordId: String,
    kind: ReplacementKind,
    private val service: WalletService,
    private val repository: WalletRepository,
    private val wallet: WalletBinding,
    fiat: Flow<FiatCurrency>,
    private val addressBook: AddressBook? = null,
    private val clock: Clock = Clock.system,
) : ViewModel() {

    private val mutableState = MutableStateFlow(ReplaceUiState(kind = kind))
    val state: StateFlow<ReplaceUiState> = mutableState.asStateFlow()

    private fun show(transform: (ReplaceUiState) -> ReplaceUiState) = mutableState.update(transform)
    val walletId: String? get() = wallet.walletId

    /** The prepared replacement awaiting the final send. */
    private var prepared: PreparedTransaction? = null
    private var loadJob: Job? = null
    private var prepareJob: Job? = null

    init {
        viewModelScope.launch {
            combine(repository.portfolio, fiat, ::PairUi).collect { ui ->
                // Only prices in the selected currency are used; drop anything older than 10 minutes.
                val prices = ui.portfolio.prices?.takeIf { it.fiat == ui.fiat }
                    ?.since(clock.nowMillis() - SendViewModel.PRICE_MAX_AGE_MILLIS)
                // When the asset lookup returns null, both prices become null while fiat still
                // updates.
                val asset = repository.asset(assetId)
                show {
                    it.copy(
                        fiat = ui.fiat,
                        price = asset?.let { a -> prices?.price(a)?.price },
                        feePrice = asset?.let { a -> prices?.price(Assets.nativeOf(a.network))?.price },
                    )
                }
            }
        }
        // Address book load and counterparty matching run only when a book is given.
        addressBook?.let { book ->
            // Loads the address book; the result is ignored.
            viewModelScope.launch { walletResult { book.load() } }
            viewModelScope.launch {
                // A changed book or a new record rematches the counterparty. No record or no
                // counterparty clears it, so a match from an earlier record is not kept.
                combine(book.entries, mutableState.map { it.record }.distinctUntilChanged()) { _, record -> record }
                    .collect { record ->
                        val counterparty = record?.counterparty
                        val entry = if (record != null && counterparty != null) {
                            book.match(record.asset.network, counterparty)
                        } else {
                            null
                        }
                        show { it.copy(counterpartyEntry = entry) }
                    }
            }
        }
        load()
    }

    /** Re-reads the live record and re-quotes it. */
    fun load() {
        // Cancelling the previous load keeps an older, slower quote from overwriting a newer one.
        loadJob?.cancel()
        prepareJob?.cancel()
        // Any prepared replacement belongs to the old quote and must not be sent after a re-quote.
        prepared = null
        show { it.copy(phase = ReplacePhase.LOADING, quote = null, failure = null, summary = null) }
        loadJob = viewModelScope.launch {
            val accounts = repository.accounts.filterNotNull().first()
            val record = currentRecord() ?: run {
                // The record may not be in history yet — give the load a
                // bounded chance to see it before calling the record gone.
                repository.asset(assetId)?.let { repository.loadHistory(listOf(it)) }
                // Waits up to 20 seconds for the record to appear; on timeout the result is null
                // and the record is reported as NOT_FOUND.
                withTimeoutOrNull(HISTORY_WAIT_MILLIS) {
                    repository.history.map { it[assetId] }.filterNotNull()
                        .first { h -> h.records?.any { r -> r.id == recordId } == true }
                }?.records?.firstOrNull { it.id == recordId }
            }
            // Order sets which reason wins: a missing record first, then a confirmed one, then the
            // TRON family, then the replaceability check.
            val unavailable = when {
                record == null -> ReplacementUnavailableReason.NOT_FOUND
                record.status != TxStatus.PENDING -> ReplacementUnavailableReason.ALREADY_CONFIRMED
                record.asset.network.family == ChainFamily.TRON -> ReplacementUnavailableReason.NOT_SUPPORTED
                !TxReplacements.canOffer(record) -> ReplacementUnavailableReason.NOT_REPLACEABLE
                else -> null
            }
            // The null check on record is kept so the compiler treats record as non-null after
            // this block.
            if (record == null || unavailable != null) {
                show {
                    it.copy(
                        phase = ReplacePhase.READY,
                        failure = WalletError.ReplacementUnavailable(
                            unavailable ?: ReplacementUnavailableReason.NOT_FOUND,
                        ),
                    )
                }
                return@launch
            }
            walletResult { service.replacementQuote(record, mutableState.value.kind, accounts) }
                .onSuccess { quote ->
                    show {
                        it.copy(
                            phase = ReplacePhase.READY,
                            record = record,
                            quote = quote,
                            customEvaluation = it.customFee?.let { c -> CustomFees.evaluateReplacement(quote, c) },
                        )
                    }
                }
                .onFailure { show { s -> s.copy(phase = ReplacePhase.READY, failure = it.toWalletError()) } }
        }
    }

    /** The local record for this replacement, if it is still in history. */
    private fun currentRecord(): TxRecord? =
        repository.history.value[assetId]?.records?.firstOrNull { it.id == recordId }

    fun selectTier(tier: FeeTier) {
        if (state.value.busy) return
        // A new tier invalidates the prepared replacement and its summary, and a new fee needs its
        // own high-fee confirmation.
        prepared = null
        show {
            it.copy(
                tier = tier, customFee = null, customEvaluation = null,
                summary = null, highFeeConfirmed = false,
            )
        }
    }

    fun evaluateCustomFee(custom: CustomFee): CustomFeeEvaluation? {
        val quote = state.value.quote ?: return null
        return CustomFees.evaluateReplacement(quote, custom)
    }

    fun recommendedCustomFee(): CustomFee? {
        val quote = state.value.quote ?: return null
        return CustomFees.prefill(quote, state.value.tier)
    }

    fun applyCustomFee(custom: CustomFee) {
        if (state.value.busy) return
        // Same reset as for a tier: the prepared replacement no longer matches the chosen fee.
        prepared = null
        show {
            it.copy(
                customFee = custom,
                customEvaluation = evaluateCustomFee(custom),
                summary = null,
                highFeeConfirmed = false,
            )
        }
    }

    fun confirm() {
        val current = state.value
        if (current.busy || current.failure != null) return
        val record = current.record ?: return
        val selected = current.selectedOption ?: return
        // An option that already carries an error is never prepared; the error is only shown.
        selected.error?.let { error -> show { it.copy(message = messageFor(error)) }; return }

        // A prepared replacement with its summary still shown skips preparing again and goes
        // straight to the confirmation steps.
        if (prepared != null && current.summary != null) {
            proceed()
            return
        }

        // With no accounts loaded yet the tap is ignored and the phase stays unchanged.
        val accounts = repository.accounts.value ?: return
        show { it.copy(phase = ReplacePhase.PREPARING) }
        prepareJob = viewModelScope.launch {
            try {
                val request = ReplacementRequest(record, current.kind, current.tier, current.customFee)
                val transaction = service.prepareReplacement(request, accounts, sendPrices())
                ensureActive()
                prepared = transaction
                // The new transaction and summary are kept even when either fee differs from the
                // option the user saw. FeeChanged is then shown and proceed is skipped, so the user
                // must confirm again.
                val changed = transaction.summary.fee != selected.fee || transaction.summary.maxFee != selected.maxFee
                show {
                    it.copy(
                        summary = transaction.summary,
                        phase = ReplacePhase.READY,
                        message = if (changed) ReplaceMessage.FeeChanged else it.message,
                    )
                }
                if (!changed) proceed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onPrepareFailed(e.toWalletError())
            }
        }
    }

    /** Prices for the send summary, only when they match the selected fiat and are fresh. */
    private fun sendPrices(): PriceTable? {
        val portfolio = repository.portfolio.value
        val prices = portfolio.prices
        // Prices in another fiat, or from a failed price load, are not shown.
        return prices?.takeIf { it.fiat == mutableState.value.fiat && !portfolio.pricesFailed }
            ?.since(clock.nowMillis() - SendViewModel.PRICE_MAX_AGE_MILLIS)
    }

    /** Asks for the high-fee confirmation first if needed, otherwise for authentication. */
    private fun proceed() {
        if (mutableState.value.needsHighFeeConfirmation) {
            show { it.copy(showHighFeeDialog = true) }
        } else {
            show { it.copy(authenticate = true) }
        }
    }

    /**
     * All the insufficient-balance errors collapse into one message.
     */
    private fun messageFor(error: WalletError): ReplaceMessage = when (error) {
        is WalletError.InsufficientFunds,
        WalletError.InsufficientFundsWithFee,
        is WalletError.InsufficientFeeBalance,
        WalletError.BalanceBelowFee,
        -> ReplaceMessage.Insufficient

        else -> ReplaceMessage.Error(error)
    }

    /** Drops a prepare failure back to READY, withdrawing the summary with it. */
    private fun onPrepareFailed(error: WalletError) {
        prepared = null
        show {
            // An unavailable replacement becomes a lasting failure, which blocks confirm and send;
            // other errors are only a passing message.
            if (error is WalletError.ReplacementUnavailable) {
                it.copy(phase = ReplacePhase.READY, failure = error, summary = null)
            } else {
                it.copy(phase = ReplacePhase.READY, summary = null, message = messageFor(error))
            }
        }
    }

    fun onAuthenticateHandled() = show { it.copy(authenticate = false) }

    /**
     * Confirming the high fee moves straight on to authentication.
     */
    fun confirmHighFee() =
        show { it.copy(highFeeConfirmed = true, showHighFeeDialog = false, authenticate = true) }

    fun dismissHighFee() = show { it.copy(showHighFeeDialog = false) }

    /** Signing and broadcasting run uncancellably once started. */
    fun send() {
        val tx = prepared ?: return
        val current = state.value
        if (current.busy || current.failure != null) return
        // Checked again here so a high fee cannot be signed by calling send without the dialog.
        if (current.needsHighFeeConfirmation) {
            show { it.copy(showHighFeeDialog = true) }
            return
        }
        show { it.copy(phase = ReplacePhase.SIGNING) }
        viewModelScope.launch {
            // NonCancellable lets signing, broadcast and recording finish even if the screen's
            // scope is cancelled midway, so a transaction that went out is never left unrecorded.
            // A WalletException is shown as an error message and the phase goes back to READY.
            withContext(NonCancellable) {
                try {
                    wallet.transact { signAndBroadcast(tx, current.highFeeConfirmed) }
                } catch (e: WalletException) {
                    show { it.copy(phase = ReplacePhase.READY, message = ReplaceMessage.Error(e.error)) }
                }
            }
        }
    }

    private suspend fun signAndBroadcast(
        tx: PreparedTransaction,
        confirmedHighFee: Boolean,
    ) {
        val signed = try {
            val mnemonic = wallet.loadMnemonic() ?: throw WalletException(WalletError.SigningFailed)
            service.sign(tx, mnemonic, confirmedHighFee)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any error that is not a WalletException is shown as SigningFailed.
            val error = if (e is WalletException) e.error else WalletError.SigningFailed
            show {
                // The signer refused an unconfirmed high fee, so the dialog is reopened instead of
                // showing an error.
                if (error == WalletError.HighFeeNotConfirmed) {
                    it.copy(phase = ReplacePhase.READY, showHighFeeDialog = true)
                } else {
                    it.copy(phase = ReplacePhase.READY, message = ReplaceMessage.Error(error))
                }
            }
            return
        }

        show { it.copy(phase = ReplacePhase.BROADCASTING) }
        // A failed broadcast call may still have reached the network;
        // report it as Unknown.
        val broadcast = try {
            service.broadcast(signed)
        } catch (e: Exception) {
            BroadcastResult.Unknown(signed.hash, signed.explorerUrl)
        }
        // Cleared after any broadcast outcome so the same signed replacement cannot be sent twice.
        prepared = null
        // A rejected replacement is not recorded; only the original asset's history is
        // force-refreshed. Unknown results are recorded, since they may have reached the network.
        if (broadcast is BroadcastResult.Rejected) {
            // The replacement was rejected: refresh the original record's history.
            mutableState.value.record?.let { repository.loadHistory(listOf(it.asset), force = true) }
        } else {
            repository.recordReplacement(signed, broadcast)
        }
        show { it.copy(phase = ReplacePhase.DONE, result = broadcast, toResult = true) }
    }

    fun onResultShown() = show { it.copy(toResult = false) }

    fun onMessageShown() = show { it.copy(message = null) }

    override fun onCleared() {
        // Dropping the prepared transaction here means it is never reused by a later screen.
        prepared = null // the prepared transaction does not survive the screen
    }

    private companion object {
        const val HISTORY_WAIT_MILLIS = 20_000L
    }
}

/** The portfolio+fiat pair that drives the view model's price re-evaluation. */
private data class PairUi(val portfolio: PortfolioState, val fiat: FiatCurrency)
