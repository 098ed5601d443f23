package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.wallets.DeleteWalletResult
import com.melrora.wallet.session.WalletActions
import com.melrora.wallet.session.WalletManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns one deletion attempt so rapid confirmations cannot start a second
 * deletion. It reports whether the wallet was deleted and whether the deleted
 * wallet was the active one.
 */
class DeleteWalletViewModel(
    private val walletId: String,
    private val wallets: WalletManager,
    private val actions: WalletActions,
) : ViewModel() {

    private val mutableState = MutableStateFlow(DeleteWalletUiState())
    val state: StateFlow<DeleteWalletUiState> = mutableState.asStateFlow()

    fun delete() {
        // Ignores repeat calls while an attempt is running, and after a successful deletion.
        if (mutableState.value.deleting) return
        mutableState.value = DeleteWalletUiState(deleting = true)
        // Read before deleting, because the active id may change once the wallet is removed.
        val wasActive = wallets.state.value.activeId == walletId
        viewModelScope.launch {
            mutableState.value = try {
                when (actions.delete(walletId)) {
                    // A wallet that is already gone counts as deleted, whether or not it was
                    // active.
                    DeleteWalletResult.NotFound -> DeleteWalletUiState(
                        deleting = true,
                        outcome = DeleteOutcome.DELETED,
                    )
                    // Stays in the deleting state so no further attempt can start.
                    is DeleteWalletResult.Deleted -> DeleteWalletUiState(
                        deleting = true,
                        outcome = if (wasActive) DeleteOutcome.ACTIVE_CHANGED else DeleteOutcome.DELETED,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled scope is not reported as a failed deletion.
                throw error
            } catch (_: Exception) {
                // Any other error clears the deleting flag, so the user can try again.
                DeleteWalletUiState(failed = true)
            }
        }
    }
}
