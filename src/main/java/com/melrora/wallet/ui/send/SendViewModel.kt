package com.melrora.wallet.ui.send

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeEvaluation
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.kit.service.SendDraft
import com.melrora.wallet.kit.service.SendRequest
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.session.PortfolioState
import com.melrora.wallet.session.WalletBinding
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.toWalletError
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.common.DisplayFormat
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State machine for the send screen: recipient and memo entry, amount entry, fee selection,
 * review, signing and broadcast.
 */
class SendViewModel(
    initialAsset: Asset,
    private val service: WalletService,
    private val repository: WalletRepository,
    private val wallet: WalletBinding,
    fiat: Flow<FiatCurrency>,
    private val locale: () -> Locale = { Locale.getDefault() },
    private val quoteDebounceMillis: Long = 350,
    private val clock: Clock = Clock.system,
    private val addressBook: AddressBook? = null,
) : ViewModel() {
    val walletId: String? get() = wallet.walletId

    private val mutableState = MutableStateFlow(SendUiState(asset = initialAsset))
    val state: StateFlow<SendUiState> = mutableState.asStateFlow()

    var recipientText by mutableStateOf("")
        private set
    var amountText by mutableStateOf("")
        private set
    var memoText by mutableStateOf("")
        private set

    private var quoteJob: Job? = null
    private var recipientStateJob: Job? = null
    private var accountStateJob: Job? = null
    private var prepared: PreparedTransaction? = null

    init {
        viewModelScope.launch {
            combine(repository.portfolio, fiat) { portfolio, currency -> portfolio to currency }
                .collect { (portfolio, currency) ->
                    val prices = sendPrices(portfolio, currency)
                    // Balance and prices arrive only through this collector; the initial state has
                    // the asset alone.
                    updateState { state ->
                        state.copy(
                            balance = portfolio.balances[state.asset.id],
                            fiat = currency,
                            price = prices?.price(state.asset)?.price,
                            feePrice = prices?.price(Assets.nativeOf(state.asset.network))?.price,
                        )
                    }
                    // Leaving fiat mode first means the revalidation below parses the input in
                    // asset units.
                    leaveFiatModeWithoutPrice()
                    revalidateAmount()
                }
        }
        viewModelScope.launch {
            repository.solanaPathPending.collect { pending ->
                updateState { it.copy(solanaPathPending = pending) }
                // When the Solana path settles, the account and recipient state that were skipped
                // while it was pending are loaded.
                if (!pending) {
                    loadAccountState()
                    loadRecipientState(debounce = false)
                }
            }
        }
        // Returns immediately for families that need no account state.
        loadAccountState()
        addressBook?.let { book ->
            viewModelScope.launch {
                // Loading runs in its own coroutine so the collectors below start at once.
                walletResult { book.load() }
            }
            viewModelScope.launch {
                // Any change to the entries rematches the current recipient.
                book.entries.collect {
                    updateState { it.withAddressBook() }
                }
            }
            viewModelScope.launch {
                book.isLoaded.collect { ready ->
                    updateState { it.copy(addressBookReady = ready) }
                }
            }
        }
    }

    /** Prices for the send screen: only in the chosen fiat and only if fresh enough. */
    private fun sendPrices(portfolio: PortfolioState, fiat: FiatCurrency): PriceTable? =
        portfolio.prices?.takeIf { it.fiat == fiat }?.since(clock.nowMillis() - PRICE_MAX_AGE_MILLIS)

    /** Without a price there is nothing to convert with, so the amount falls back to the asset. */
    private fun leaveFiatModeWithoutPrice() {
        val current = state.value
        // The input is rewritten in asset units from the last parsed amount, or emptied when there
        // was none.
        if (current.amountMode == AmountMode.FIAT && current.price == null) {
            updateState {
                it.copy(
                    amountInput = it.amount?.let { amount ->
                        AmountFormatter.formatForInput(amount, it.asset.decimals, locale())
                    } ?: "",
                    amountMode = AmountMode.ASSET,
                    sendMax = false,
                )
            }
        }
    }

    fun selectAsset(asset: Asset) {
        // Selecting the current asset keeps all inputs.
        if (asset == state.value.asset) return
        // In-flight jobs for the old asset are cancelled so their results cannot land on the new
        // one.
        quoteJob?.cancel()
        recipientStateJob?.cancel()
        prepared = null
        val portfolio = repository.portfolio.value
        updateState { state ->
            val prices = sendPrices(portfolio, state.fiat)
            // A fresh state: amount, fee, tier and review data are dropped; only the fields listed
            // carry over.
            SendUiState(
                asset = asset,
                balance = portfolio.balances[asset.id],
                fiat = state.fiat,
                price = prices?.price(asset)?.price,
                feePrice = prices?.price(Assets.nativeOf(asset.network))?.price,
                recipientInput = state.recipientInput,
                addressBookReady = state.addressBookReady,
                lookalikeAcknowledgedFor = state.lookalikeAcknowledgedFor,
                // The memo belongs to the network: it survives a switch between assets of the
                // same network and is cleared otherwise.
                memoInput = if (asset.network == state.asset.network) state.memoInput else "",
                solanaPathPending = state.solanaPathPending,
                // Account state is per network; a different network loads its own.
                accountState = if (asset.network == state.asset.network) state.accountState else null,
            )
        }
        // Null after a network change, or when the same network had not loaded yet.
        if (state.value.accountState == null) loadAccountState()
        // The recipient text is rechecked against the new asset, debounced.
        onRecipientChange(state.value.recipientInput)
    }

    fun onRecipientChange(text: String) = onRecipientChange(text, debounce = true)

    private fun onRecipientChange(text: String, debounce: Boolean) {
        val check = RecipientRules.check(
            text,
            state.value.asset,
            repository.accounts.value,
            service::detectNetwork,
        )
        updateState { current ->
            val stateIsOurs = current.recipient.address == check.address
            current.copy(
                recipientInput = text,
                recipient = check,
                showRecipientError = current.showRecipientError && text.isNotEmpty(),
                // A locked memo survives only while the recipient is still an X-address.
                memoInput = if (current.memoLocked && !MemoRules.lockedByXAddress(check)) "" else current.memoInput,
                recipientState = current.recipientState?.takeIf { stateIsOurs },
                recipientStateFor = current.recipientStateFor.takeIf { stateIsOurs },
            ).withMemo()
        }
        // Runs after the update so it reads the new recipient.
        loadRecipientState(debounce)
    }

    fun onMemoChange(text: String) {
        if (state.value.memoLocked) return
        updateState { it.copy(memoInput = text).withMemo() }
    }

    /**
     * Derives the memo and its error from the input. Recipient state only counts when it was
     * loaded for the current recipient address; an X-address dictates the memo input itself.
     */
    private fun SendUiState.withMemo(): SendUiState {
        // State loaded for another address is not used for memo rules.
        val evaluatedState = recipientState?.takeIf { recipientStateFor == recipient.address }
        val (memo, memoError) = MemoRules.check(asset.network, memoInput, recipient, evaluatedState)
        return copy(
            memo = memo,
            memoError = memoError,
            memoInput = if (MemoRules.lockedByXAddress(recipient)) {
                recipient.xrp?.tag?.toString().orEmpty()
            } else {
                memoInput
            },
        ).withAddressBook()
    }

    /**
     * Fetches the recipient's on-chain state for the families that need it. Typing is
     * debounced; it is not fetched while the Solana path is still pending.
     */
    private fun loadRecipientState(debounce: Boolean) {
        recipientStateJob?.cancel()
        val current = state.value
        val address = current.recipient.address
        if (address == null ||
            current.asset.network.family !in RECIPIENT_STATE_FAMILIES ||
            current.waitingForSolanaPath
        ) {
            // Clears a loading flag left by the fetch cancelled above.
            if (current.recipientStateLoading) {
                updateState { it.copy(recipientStateLoading = false) }
            }
            return
        }
        // State already loaded for this address is reused without a new fetch.
        if (current.recipientStateFor == address && current.recipientState != null) return
        val asset = current.asset
        recipientStateJob = viewModelScope.launch {
            // The loading flag is set only after the debounce, so quick typing shows no indicator.
            if (debounce) delay(quoteDebounceMillis)
            val accounts = repository.accounts.value ?: return@launch
            updateState { it.copy(recipientStateLoading = true) }
            // A failed fetch yields null; the address is still recorded, but the reuse check above
            // refetches because the state is null.
            val recipientState = walletResult { service.recipientState(asset, address, accounts) }.getOrNull()
            updateState {
                // A result for an asset or address that changed in flight is dropped.
                if (it.asset == asset && it.recipient.address == address) {
                    it.copy(
                        recipientState = recipientState,
                        recipientStateFor = address,
                        recipientStateLoading = false,
                    ).withMemo()
                } else {
                    it
                }
            }
        }
    }

    /** The sender's own account state, for the families that need it. */
    private fun loadAccountState() {
        accountStateJob?.cancel()
        val asset = state.value.asset
        if (asset.network.family !in RECIPIENT_STATE_FAMILIES) return
        accountStateJob = viewModelScope.launch {
            val accounts = repository.accounts.value ?: return@launch
            // On Solana, wait until the pending path has settled.
            if (asset.network.family == ChainFamily.SOLANA && repository.solanaPathPending.value) return@launch
            // A failed load keeps whatever account state was there before.
            val account = walletResult { service.accountState(asset.network, accounts) }.getOrNull()
                ?: return@launch
            // Ignore a result that arrives after the network changed.
            updateState {
                // Compared by network, not asset, since account state is per network.
                if (it.asset.network != asset.network) it
                else it.copy(accountState = account)
            }
        }
    }

    /** A pasted payment URI is handled like a scan; anything else is cleaned and taken as an address. */
    fun onRecipientPasted(text: String) {
        // Text with a colon is tried as a payment URI first; if that fails, the trimmed text is
        // treated as an address.
        if (':' in text) {
            if (onScanned(text)) return
            onRecipientChange(text.trim(), debounce = false)
        } else {
            onRecipientChange(AddressFormatter.clean(text), debounce = false)
        }
        // A pasted address shows its error at once, unlike typing.
        updateState { it.copy(showRecipientError = true) }
    }

    /**
     * Why a scanned payment URI is rejected, or null when it is accepted or belongs to
     * another network.
     */
    fun scanRejection(text: String): ScanRejection? {
        val asset = state.value.asset
        return when (val result = PaymentUri.parse(text, asset)) {
            PaymentUriResult.Expired -> ScanRejection.Expired
            PaymentUriResult.SolanaPayMemo -> ScanRejection.SolanaPayMemo
            PaymentUriResult.Unsupported -> ScanRejection.Unsupported
            PaymentUriResult.WrongNetwork -> null
            is PaymentUriResult.Ok -> {
                val parsed = result.payment
                val carry = RecipientRules.check(
                    parsed.address,
                    asset,
                    repository.accounts.value,
                    service::detectNetwork,
                ).xrp
                // An X-address carries its own tag; a different tag in the URI conflicts with it.
                if (carry != null && carry.isXAddress &&
                    parsed.destinationTag != null && parsed.destinationTag != carry.tag
                ) {
                    ScanRejection.TagConflict(carry.tag)
                } else {
                    null
                }
            }
        }
    }

    /**
     * URI path. A conflicting destination tag blocks the whole URI. Adopts the memo candidate
     * for the network memo family and returns true when the URI carried a valid address.
     */
    fun onScanned(text: String): Boolean {
        val asset = state.value.asset
        // Any result other than Ok returns false so the caller can fall back to plain text.
        val parsed = (PaymentUri.parse(text, asset) as? PaymentUriResult.Ok)?.payment
            ?: return false
        val check = RecipientRules.check(
            parsed.address,
            asset,
            repository.accounts.value,
            service::detectNetwork,
        )
        // An invalid address leaves the state untouched.
        if (check.address == null) return false
        val carry = check.xrp
        // Same conflict rule as scanRejection: the whole URI is refused, not just the tag.
        if (carry != null && carry.isXAddress &&
            parsed.destinationTag != null && parsed.destinationTag != carry.tag
        ) {
            return false
        }
        val transport = asset.network.memo
        val candidate: String? = when (transport) {
            NetworkMemo.DestinationTag -> parsed.destinationTag?.toString()
            is NetworkMemo.Comment -> parsed.comment
            null -> null
        }
        updateState {
            it.copy(
                recipientInput = parsed.address,
                recipient = check,
                showRecipientError = true,
                memoInput = candidate ?: it.memoInput,
                references = parsed.references,
                paymentLabel = parsed.label,
                paymentMessage = parsed.message,
            ).withMemo()
        }
        // A scanned address is checked at once, without the typing debounce.
        loadRecipientState(debounce = false)
        // Only a positive amount that fits the asset's decimals exactly is taken over.
        val quantity = parsed.amount?.let { decimal ->
            runCatching { decimal.movePointRight(asset.decimals).toBigIntegerExact() }.getOrNull()
        }
        // Zero or negative amounts from the URI are ignored and the amount input stays as it was.
        if (quantity != null && quantity.signum() > 0) {
            updateState {
                it.copy(
                    amountInput = AmountFormatter.formatForInput(quantity, asset.decimals, locale()),
                    amountMode = AmountMode.ASSET,
                    sendMax = false,
                    amountFromQr = true,
                )
            }
            revalidateAmount()
        }
        return true
    }

    fun continueToAmount() {
        val current = state.value
        val address = current.recipient.address
        if (address == null) {
            updateState { it.copy(showRecipientError = true) }
            return
        }
        // Recipient checks are not final while the Solana path is pending.
        if (current.waitingForSolanaPath) return
        // An acknowledgement for another address does not count; the warning is shown again.
        if (current.lookalike != null && current.lookalikeAcknowledgedFor != address) {
            // The acknowledgement holds for exactly one address.
            updateState { it.copy(showLookalikeWarning = true) }
            return
        }
        // Blocked silently; the recipient screen already shows these errors.
        if (current.memoError != null || current.recipientBlocking != null) return
        // Ask once about a missing memo, unless the memo is locked, a saved entry for this
        // recipient carries no memo, or the user already confirmed for this address.
        val knownMemoFree = current.recipientEntry?.let { it.memo == null } ?: false
        if (current.memoKind != null &&
            current.memo.isEmpty &&
            !current.memoLocked &&
            !knownMemoFree &&
            current.memoMissingAcknowledgedFor != address
        ) {
            updateState { it.copy(showMemoMissingDialog = true) }
            return
        }
        updateState { it.copy(navigation = SendNavigation.TO_AMOUNT) }
        // The first quote for the amount screen is fetched without delay.
        requestQuote(debounce = false)
    }

    /**
     * The user accepted sending without a memo. Acknowledges exactly the current recipient
     * address, then continues.
     */
    fun confirmNoMemo() {
        updateState {
            it.copy(
                showMemoMissingDialog = false,
                memoMissingAcknowledgedFor = it.recipient.address,
            )
        }
        continueToAmount()
    }

    fun dismissMemoMissing() {
        updateState { it.copy(showMemoMissingDialog = false) }
    }

    /** Takes a saved recipient from the address book; it is checked like any typed input. */
    fun onAddressBookPicked(entry: AddressBookEntry) {
        onRecipientChange(entry.address, debounce = false)
        // The entry's memo is set after the recipient changes, so withMemo evaluates it for the
        // new recipient.
        if (state.value.memoKind != null) {
            updateState { it.copy(memoInput = entry.memo.orEmpty()).withMemo() }
        }
        updateState { it.copy(showRecipientError = true) }
    }

    /** Switches to the saved entry the recipient resembles and continues. */
    fun useSavedLookalike() {
        val saved = state.value.lookalike ?: return
        updateState { it.copy(showLookalikeWarning = false) }
        // The public overload debounces the recipient state fetch; continueToAmount runs before it
        // loads.
        onRecipientChange(saved.address)
        updateState { it.copy(showRecipientError = true) }
        continueToAmount()
    }

    fun acknowledgeLookalike() {
        // Per address: returning to this exact address stays quiet, anything else warns again.
        updateState {
            it.copy(
                lookalikeAcknowledgedFor = it.recipient.address,
                showLookalikeWarning = false,
            )
        }
        continueToAmount()
    }

    fun dismissLookalikeWarning() {
        updateState { it.copy(showLookalikeWarning = false) }
    }

    fun onAmountChange(text: String) {
        // Typing ends max mode and the link to a scanned payment amount.
        updateState { it.copy(amountInput = text, sendMax = false, amountFromQr = false) }
        revalidateAmount()
        requestQuote(debounce = true)
    }

    fun toggleAmountMode() {
        val current = state.value
        // Without a price there is nothing to convert with, so the mode stays.
        val price = current.price ?: return
        val decimals = DisplayFormat.fiatDecimals(current.fiat)
        val locale = locale()
        val (mode, input) = when (current.amountMode) {
            AmountMode.ASSET -> AmountMode.FIAT to current.amount?.let {
                // Example: 1500000 units at 6 decimals is 1.5; at price 2.35 that is 3.525, cut
                // down to 3.52 with two fiat decimals, i.e. 352 units shown as "3.52".
                val units = it.toBigDecimal(current.asset.decimals).multiply(price)
                    .setScale(decimals, RoundingMode.DOWN).unscaledValue()
                AmountFormatter.formatForInput(units, decimals, locale)
            }
            AmountMode.FIAT -> AmountMode.ASSET to current.amount?.let {
                AmountFormatter.formatForInput(it, current.asset.decimals, locale)
            }
        }
        // Without a known amount the typed text stays as it is.
        updateState { it.copy(amountInput = input ?: it.amountInput, amountMode = mode, sendMax = false) }
        revalidateAmount()
    }

    /** Sends the whole spendable balance; the amount follows from the fee quote. */
    fun useMax() {
        updateState {
            it.copy(
                amountMode = AmountMode.ASSET,
                sendMax = true,
                showAmountError = true,
                amountFromQr = false,
            )
        }
        revalidateAmount()
        requestQuote(debounce = false)
    }

    fun selectTier(tier: FeeTier) {
        // A tier and a custom fee exclude each other.
        updateState { it.copy(tier = tier, customFee = null, customEvaluation = null) }
        revalidateAmount()
    }

    /** Evaluates a custom fee against the current quote. Null while nothing is priced. */
    fun evaluateCustomFee(custom: CustomFee): CustomFeeEvaluation? = evaluate(state.value, custom)

    /** The custom fee prefilled from the current quote and tier. Null while nothing is priced. */
    fun recommendedCustomFee(): CustomFee? = state.value.fee.quote?.let {
        CustomFees.prefill(it, state.value.tier)
    }

    fun applyCustomFee(custom: CustomFee) {
        updateState {
            it.copy(
                customFee = custom,
                customEvaluation = evaluate(it, custom),
            )
        }
        revalidateAmount()
    }

    private fun evaluate(state: SendUiState, custom: CustomFee): CustomFeeEvaluation? {
        val quote = state.fee.quote ?: return null
        // Without the quote's own draft, one is built from the current inputs.
        val draft = state.fee.draft
            ?: SendDraft(state.asset, state.recipient.address, state.fee.quotedAmount, state.fee.quotedMax)
        return CustomFees.evaluate(quote, draft, custom)
    }

    fun retryFee() = requestQuote(debounce = false)

    /** Rechecks the amount against the balance, the price and the selected fee. */
    private fun revalidateAmount() {
        updateState { state ->
            val selection = state.selectedFee
            if (state.sendMax) {
                // The maximum is only known once a quote for a max send has arrived.
                val (amount, error) = AmountRules.checkMax(
                    selection?.takeIf { state.fee.quotedMax },
                    state.asset,
                )
                // A zero or missing maximum keeps the current input text.
                val input = amount?.takeIf { it.signum() > 0 }?.let {
                    AmountFormatter.formatForInput(it, state.asset.decimals, locale())
                } ?: state.amountInput
                state.copy(
                    amountInput = input,
                    amount = amount,
                    amountError = error,
                )
            } else {
                val (amount, error) = AmountRules.check(
                    state.amountInput,
                    state.amountMode,
                    state.asset,
                    state.balance,
                    state.price,
                    DisplayFormat.fiatDecimals(state.fiat),
                    locale(),
                    selection,
                    state.fee.quotedAmount.takeUnless { state.fee.quotedMax },
                    // The quoted spendable balance applies only to a quote for this asset, and
                    // never on XRP.
                    state.fee.quote
                        ?.takeIf { it.asset == state.asset && state.asset.network.family != ChainFamily.XRP }
                        ?.spendableBalance,
                )
                state.copy(amountError = error, amount = amount)
            }
        }
    }

    private fun requestQuote(debounce: Boolean) {
        quoteJob?.cancel()
        quoteJob = viewModelScope.launch {
            // The draft is built after the delay, so it uses the latest amount.
            if (debounce) delay(quoteDebounceMillis)
            val accounts = repository.accounts.value ?: return@launch
            val current = state.value
            val draft = SendDraft(current.asset, current.recipient.address, current.amount, current.sendMax)
            updateState { it.copy(fee = it.fee.copy(loading = true, error = null)) }
            // A failed quote keeps the previous one; retryFee() asks again.
            val quote = walletResult { service.feeQuote(draft, accounts) }
                .onFailure { error -> updateState { it.copy(fee = it.fee.copy(loading = false, error = error.toWalletError())) } }
                .getOrNull() ?: return@launch
            updateState {
                it.copy(
                    fee = it.fee.copy(
                        quote = quote,
                        loading = false,
                        draft = draft,
                        quotedAmount = current.amount,
                        quotedMax = current.sendMax,
                    ),
                    // A set custom fee is re-evaluated against the new quote.
                    customEvaluation = it.customFee?.let { fee -> CustomFees.evaluate(quote, draft, fee) },
                )
            }
            // In max mode this fills in the amount from the new quote.
            revalidateAmount()
        }
    }

    fun review() {
        updateState { it.copy(showRecipientError = true, showAmountError = true) }
        val current = state.value
        val address = current.recipient.address ?: return
        // The errors were made visible above, so returning here still shows the user why.
        if (current.busy || current.amountError != null || (!current.sendMax && current.amount == null)) return
        // With max on but no amount yet, a quote is fetched first; review must be pressed again
        // once it arrives.
        if (current.sendMax && current.amount == null) {
            requestQuote(debounce = false)
            return
        }
        val request = SendRequest(
            current.asset,
            address,
            current.amount ?: BigInteger.ZERO,
            current.sendMax,
            current.tier,
            current.customFee,
            current.memo.destinationTag,
            current.memo.comment,
            current.references,
        )
        prepare(request, expired = false)
    }

    private fun prepare(request: SendRequest, expired: Boolean) {
        // Without loaded accounts nothing can be prepared and the phase does not change.
        val accounts = repository.accounts.value ?: return
        updateState { state ->
            state.copy(phase = SendPhase.PREPARING)
        }
        viewModelScope.launch {
            walletResult {
                service.prepare(request, accounts, repository.portfolio.value.prices)
            }.fold(
                onSuccess = { transaction ->
                    prepared = transaction
                    updateState { state ->
                        val feeChanged = state.summary?.let { previous ->
                            previous.maxFee != transaction.summary.maxFee
                        } ?: false
                        state.copy(
                            phase = SendPhase.REVIEW,
                            summary = transaction.summary,
                            highFeeConfirmed = false,
                            message = if (!expired) {
                                state.message
                            } else if (feeChanged) {
                                SendMessage.FeeChanged
                            } else {
                                SendMessage.Expired
                            },
                            navigation = if (expired) state.navigation else SendNavigation.TO_REVIEW,
                            recipientRiskAcknowledged = false,
                        )
                    }
                },
                onFailure = { onPrepareFailed(it.toWalletError(), expired) },
            )
        }
    }

    private fun onPrepareFailed(error: WalletError, onReview: Boolean) {
        prepared = null
        updateState { state ->
            state.copy(
                phase = SendPhase.EDITING,
                summary = if (onReview) null else state.summary,
                navigation = if (onReview) SendNavigation.BACK_TO_AMOUNT else state.navigation,
            ).let { updated ->
                when (error) {
                    is WalletError.InvalidAddress -> updated.copy(
                        recipient = RecipientCheck(
                            null,
                            error.detectedNetwork?.let(RecipientError::WrongNetwork)
                                ?: RecipientError.Invalid(error.error),
                            emptySet(),
                        ),
                        showRecipientError = true,
                        message = SendMessage.Error(error),
                    )
                    // A zero amount is shown only in the amount field, with no message.
                    WalletError.AmountZero -> updated.copy(
                        showAmountError = true,
                        amountError = AmountError.Zero,
                    )
                    is WalletError.AmountBelowDust,
                    is WalletError.InsufficientFunds,
                    WalletError.InsufficientFundsWithFee,
                    is WalletError.InsufficientFeeBalance,
                    WalletError.BalanceBelowFee,
                    -> updated.copy(
                        showAmountError = true,
                        amountError = AmountError.Wallet(error),
                        // On the amount screen the field shows the error; from review it also
                        // needs a message.
                        message = if (onReview) SendMessage.Error(error) else null,
                    )
                    else -> updated.copy(message = SendMessage.Error(error))
                }
            }
        }
    }

    fun confirmHighFee() {
        updateState { it.copy(highFeeConfirmed = true, showHighFeeDialog = false) }
    }

    fun setRecipientRiskAcknowledged(value: Boolean) {
        updateState { it.copy(recipientRiskAcknowledged = value) }
    }

    fun dismissHighFee() = updateState { it.copy(showHighFeeDialog = false) }

    fun send() {
        val transaction = prepared ?: return
        val current = state.value
        // busy blocks a second send while one is in flight.
        if (current.busy || current.needsRecipientAcknowledgement) return
        // The first tap only opens the dialog; confirmHighFee() sets the acknowledgement and the
        // user must send again.
        if (current.needsHighFeeConfirmation) {
            updateState { it.copy(showHighFeeDialog = true) }
            return
        }
        updateState { it.copy(phase = SendPhase.SIGNING) }
        // Signing and broadcasting run to the end even if the screen goes away.
        viewModelScope.launch {
            // NonCancellable keeps signing and broadcasting running after the screen's scope is
            // cancelled, so a signed transaction is never left half-sent.
            withContext(NonCancellable) {
                // The acknowledgement is read from the state captured before SIGNING was set, i.e.
                // what the user confirmed on review. A wallet failure goes back to REVIEW showing
                // the error.
                try {
                    wallet.transact { signAndBroadcast(transaction, current.highFeeConfirmed) }
                } catch (error: WalletException) {
                    updateState { it.copy(phase = SendPhase.REVIEW, message = SendMessage.Error(error.error)) }
                }
            }
        }
    }

    private suspend fun signAndBroadcast(transaction: PreparedTransaction, highFeeConfirmed: Boolean) {
        // An expired transaction is prepared again instead of failing.
        val signed = try {
            // A missing mnemonic is reported as SigningFailed through the same error path.
            val mnemonic = wallet.loadMnemonic() ?: throw WalletException(WalletError.SigningFailed)
            service.sign(transaction, mnemonic, highFeeConfirmed)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            when (val error = failure.toWalletError()) {
                // Re-prepares the same request; the new attempt reports the fee change or expiry
                // and keeps the review screen open.
                WalletError.PreparedTransactionExpired -> prepare(transaction.request, expired = true)
                // The service itself demands a confirmation: go back to review and show the
                // high-fee dialog.
                WalletError.HighFeeNotConfirmed -> updateState {
                    it.copy(
                        phase = SendPhase.REVIEW,
                        showHighFeeDialog = true,
                    )
                }
                else -> updateState {
                    it.copy(
                        phase = SendPhase.REVIEW,
                        message = SendMessage.Error(
                            if (failure is WalletException) error else WalletError.SigningFailed,
                        ),
                    )
                }
            }
            return
        }
        updateState { it.copy(phase = SendPhase.BROADCASTING) }
        // A failed broadcast leaves the outcome unknown, not failed.
        val result = try {
            service.broadcast(signed)
        } catch (e: Exception) {
            BroadcastResult.Unknown(signed.hash, signed.explorerUrl)
        }
        // Cleared after any broadcast outcome, so a second send() returns early instead of
        // broadcasting the same transaction again.
        prepared = null
        // Every outcome except an outright rejection counts as sent.
        if (result !is BroadcastResult.Rejected) {
            repository.onTransactionSent(transaction.request.asset)
        }
        updateState {
            it.copy(
                phase = SendPhase.DONE,
                result = result,
                navigation = SendNavigation.TO_RESULT,
            )
        }
    }

    fun onNavigated(navigation: SendNavigation) {
        // Only the navigation that was handled is cleared; a newer one stays.
        updateState { if (it.navigation == navigation) it.copy(navigation = null) else it }
    }

    fun onMessageShown() {
        updateState { it.copy(message = null) }
    }

    fun onReviewClosed() {
        val current = state.value
        // While busy, or before review has been shown, closing must not drop the prepared
        // transaction.
        if (current.busy || current.navigation == SendNavigation.TO_REVIEW) return
        prepared = null
        updateState {
            it.copy(
                phase = SendPhase.EDITING,
                summary = null,
                highFeeConfirmed = false,
                showHighFeeDialog = false,
                recipientRiskAcknowledged = false,
            )
        }
    }

    override fun onCleared() {
        prepared = null
    }

    /**
     * Applies the transform to the state and copies the input texts into the text fields
     * where they differ from what the fields currently hold.
     */
    private fun updateState(transform: (SendUiState) -> SendUiState) {
        // The input texts are derived from the state, so every state change goes through here to
        // keep the text fields in step.
        mutableState.update(transform)
        val updated = mutableState.value
        // Only differing values are written, so an unchanged field is not reassigned.
        if (recipientText != updated.recipientInput) recipientText = updated.recipientInput
        if (amountText != updated.amountInput) amountText = updated.amountInput
        if (memoText != updated.memoInput) memoText = updated.memoInput
    }

    /**
     * Matches the recipient (and its memo) against the address book. A lookalike is only
     * looked for when there is no exact match, and its warning only stays while there is one.
     */
    private fun SendUiState.withAddressBook(): SendUiState {
        val book = addressBook ?: return this
        val recipientAddress = recipient.address
        val memoKey = memo.destinationTag?.toString() ?: memo.comment
        val entry = recipientAddress?.let { book.match(asset.network, it, memoKey) }
        val lookalike = if (recipientAddress != null && entry == null) {
            book.lookalikes(asset.network, recipientAddress).firstOrNull()
        } else {
            null
        }
        return copy(
            recipientEntry = entry,
            lookalike = lookalike,
            showLookalikeWarning = showLookalikeWarning && lookalike != null,
        )
    }

    companion object {
        const val PRICE_MAX_AGE_MILLIS = 10 * 60_000L
        /**
         * Families whose recipient and account state are fetched from the network.
         */
        private val RECIPIENT_STATE_FAMILIES = setOf(
            ChainFamily.XRP,
            ChainFamily.SOLANA,
            ChainFamily.TON,
        )
    }
}
