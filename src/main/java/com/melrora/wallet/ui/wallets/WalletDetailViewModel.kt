package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.wallets.RenameWalletResult
import com.melrora.wallet.kit.wallets.WalletNameError
import com.melrora.wallet.kit.wallets.WalletNameValidation
import com.melrora.wallet.kit.wallets.WalletNames
import com.melrora.wallet.session.WalletActions
import com.melrora.wallet.session.WalletManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the wallet detail screen: a snapshot of the one wallet named by
 * [walletId], and renaming it on request.
 */
class WalletDetailViewModel(
    private val walletId: String,
    wallets: WalletManager,
    private val actions: WalletActions,
) : ViewModel() {

    /**
     * The one wallet being viewed, re-derived from [WalletManager.state].
     */
    val state: StateFlow<WalletDetailUiState> = wallets.state
        .map {
            // Must stay the same mapping as the initial value below, or the first frame and later
            // emissions could disagree.
            WalletDetailUiState(
                it.byId(walletId),
                it.activeId == walletId,
                it.wallets.size == 1,
                it.hasSeveral,
            )
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            wallets.state.value.let {
                // Computed from the current state so the first read already shows this wallet
                // rather than a placeholder.
                WalletDetailUiState(
                    it.byId(walletId),
                    it.activeId == walletId,
                    it.wallets.size == 1,
                    it.hasSeveral,
                )
            },
        )

    private val _rename = MutableStateFlow(RenameUiState())

    /** The rename dialog's transient state — see [RenameUiState]. */
    val rename: StateFlow<RenameUiState> = _rename.asStateFlow()

    /**
     * The error [draft] would be rejected with, or null if it is a valid name.
     */
    fun validate(draft: String): WalletNameError? =
        (WalletNames.validate(draft) as? WalletNameValidation.Invalid)?.error

    /** Per-keystroke validation — surfaces an error other than an empty name as it is typed. */
    fun onDraftChange(draft: String) {
        // An empty draft is not flagged while typing, so clearing the field shows no error;
        // saveName still rejects it.
        _rename.update { it.copy(error = validate(draft).takeIf { e -> e != WalletNameError.EMPTY }) }
    }

    /** Resets the rename state as the dialog opens. */
    fun startRename() {
        _rename.value = RenameUiState()
    }

    /** Validates [draft] and, if it is valid, persists it as [walletId]'s new name. */
    fun saveName(draft: String) {
        // An invalid draft only sets the error and returns before the saving flag is set, so no
        // rename call starts.
        validate(draft)?.let { error ->
            _rename.update { it.copy(error = error) }
            return
        }
        // Checked after validation, so an invalid draft still shows its error while a save is
        // running; repeat taps start no second rename.
        if (_rename.value.saving) return
        _rename.update { it.copy(saving = true) }
        // The result replaces the whole state, which also clears saving.
        viewModelScope.launch {
            // Renamed and NotFound both leave nothing to fix here.
            _rename.value = when (val result = actions.rename(walletId, draft)) {
                is RenameWalletResult.Renamed, RenameWalletResult.NotFound -> RenameUiState(done = true)
                is RenameWalletResult.InvalidName -> RenameUiState(error = result.error)
            }
        }
    }

    /** Resets the rename state once the dialog is closed. */
    fun onRenameClosed() {
        _rename.value = RenameUiState()
    }
}
