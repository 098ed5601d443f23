package com.melrora.wallet.ui.assets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.assets.CustomTokenInput
import com.melrora.wallet.kit.assets.CustomTokenInputError
import com.melrora.wallet.kit.assets.CustomTokenRules
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.toWalletError
import com.melrora.wallet.session.walletResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the add-custom-token flow: contract paste/scan, debounced on-chain lookup, add. Input checks are done by
 * [CustomTokenRules]; this class only wires lookups (suspend → [walletResult]) and registry writes.
 * [lookupDebounceMillis] is the delay before a lookup starts.
 */
class AddCustomTokenViewModel(
    prefillNetworkId: String?,
    prefillContract: String?,
    private val service: WalletService,
    private val repository: WalletRepository,
    private val registry: AssetRegistry,
    private val clock: Clock,
    private val lookupDebounceMillis: Long = 400,
) : ViewModel() {
    val networks: List<Network> = Networks.tokenNetworks

    /**
     * An unknown prefill id or a network without token support falls back to the first entry, so
     * the networks list must not be empty.
     */
    private val _state = MutableStateFlow(
        AddCustomTokenUiState(
            network =
                prefillNetworkId?.let(Networks::byId)?.takeIf { it.supportsTokens }
                    ?: networks.first(),
        ),
    )
    val state: StateFlow<AddCustomTokenUiState> = _state.asStateFlow()

    private var lookupJob: Job? = null

    init {
        // A prefilled contract goes through the same validation and lookup as typed input.
        if (prefillContract != null) onContractChange(prefillContract)
    }

    fun onNetworkChange(network: Network) {
        // Re-selecting the same network is a no-op, so an in-flight lookup is not cancelled and
        // restarted.
        if (network == _state.value.network) return
        _state.update { it.copy(network = network) }
        // A contract valid on the previous chain may not be here - validate and look up afresh.
        onContractChange(_state.value.contract)
    }

    fun onContractPasted(text: String) = onContractChange(extractAddress(text))

    /** @return true when the scanned payload's address was accepted into the contract field */
    fun onScanned(text: String): Boolean {
        val address = extractAddress(text)
        val state = _state.value
        val input = CustomTokenRules.validate(state.network, address, repository.accounts.value, registry.customAssets.value)
        // Other rejects still go into the field so their hint is shown; a scan that carries
        // no valid address stays in the scanner.
        if (input is CustomTokenInput.Invalid && input.error == CustomTokenInputError.INVALID_ADDRESS) return false
        onContractChange(address)
        return true
    }

    fun onContractChange(text: String) {
        // Cancel first so a lookup for the previous text can never land after this edit's state is
        // written.
        lookupJob?.cancel()
        val network = _state.value.network
        val input = CustomTokenRules.validate(network, text.trim(), repository.accounts.value, registry.customAssets.value)
        // An empty field shows no error, and the acknowledgement is cleared because it referred to
        // the previously shown token.
        _state.update { state ->
            state.copy(
                contract = text,
                inputError = (input as? CustomTokenInput.Invalid)?.takeIf { text.trim().isNotEmpty() },
                lookup = LookupState.Idle,
                acknowledged = false,
            )
        }
        if (input is CustomTokenInput.Valid) lookup(input)
    }

    /** Re-runs the lookup for the current contract. */
    fun retry() {
        val state = _state.value
        val input = CustomTokenRules.validate(state.network, state.contract, repository.accounts.value, registry.customAssets.value)
        if (input is CustomTokenInput.Valid) lookup(input)
    }

    fun setAcknowledged(value: Boolean) {
        _state.update { it.copy(acknowledged = value) }
    }

    /** Returns the added asset, or null when there is nothing to add or the write failed. */
    suspend fun add(): Asset? {
        val current = _state.value
        val found = current.found ?: return null
        // The found result alone is not enough; canAdd also gates the write.
        if (!current.canAdd) return null
        _state.update { it.copy(adding = true) }
        val asset = walletResult { registry.addCustomToken(found.toCustomToken(clock.nowMillis())) }.getOrNull()
        // Runs on failure too, since a failed write yields null here instead of throwing, so the
        // adding flag is always cleared.
        _state.update { it.copy(adding = false) }
        return asset
    }

    fun enableCatalogToken(asset: Asset) {
        viewModelScope.launch { registry.setEnabled(asset.id, true) }
    }

    private fun lookup(input: CustomTokenInput.Valid) {
        // Without loaded accounts no lookup starts and the state stays Idle; retry does nothing
        // either until accounts exist.
        val accounts = repository.accounts.value ?: return
        lookupJob?.cancel()
        _state.update { it.copy(lookup = LookupState.Loading) }
        lookupJob =
            viewModelScope.launch {
                // Debounce: a new keystroke cancels this job during the delay, so only the last
                // input within the delay window reaches the network.
                delay(lookupDebounceMillis)
                val result = walletResult { service.lookupToken(input.network, input.contract, accounts) }
                val outcome =
                    result.fold(
                        onSuccess = { resolved ->
                            when (resolved) {
                                is TokenLookup.Found -> LookupState.Found(resolved)
                                TokenLookup.NotContract -> LookupState.NotContract
                                is TokenLookup.Rejected -> LookupState.Rejected(resolved)
                            }
                        },
                        onFailure = { LookupState.Failed(it.toWalletError()) },
                    )
                // A lookup whose network was switched away from must not overwrite the new chain's state.
                if (_state.value.network == input.network) {
                    _state.update { it.copy(lookup = outcome) }
                }
            }
    }

    companion object {
        /**
         * Pulls the contract address out of scanned/pasted text: for "scheme:" links the scheme, a leading
         * "//", "transfer/" and "pay-" are dropped and anything after '@', '/' or '?' is cut off; text
         * without a scheme is returned as cleaned.
         */
        fun extractAddress(text: String): String {
            val cleaned = AddressFormatter.clean(text)
            // The scheme must start with a letter, so a bare address with no colon is returned
            // unchanged.
            val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:").find(cleaned) ?: return cleaned
            val withoutScheme =
                cleaned
                    .substring(scheme.range.last + 1)
                    .removePrefix("//")
                    .removePrefix("transfer/")
                    .removePrefix("pay-")
            // "ethereum:pay-0xAb12@1?value=5" becomes "pay-0xAb12@1?value=5", then
            // "0xAb12@1?value=5", then "0xAb12".
            return withoutScheme.substringBefore('@').substringBefore('/').substringBefore('?')
        }
    }
}
