/*
 * Drives a staged screen that exports private keys derived from a stored mnemonic, moving through
 * authentication, a warning with an acknowledgement, loading, and then a list or an error. Most
 * public calls act only in particular stages, so a stray call cannot skip the warning or restart a
 * finished load. The load derives keys on the cpu dispatcher and commits them only if it is still
 * the current load. Lock changes from LockManager send the screen back to authentication and
 * resume it after unlock. Exported key objects are wiped whenever the state drops them or a load
 * result is not committed.
 */
package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrora.wallet.data.SecureStoreException
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.keys.ExportedPrivateKey
import com.melrora.wallet.kit.keys.PrivateKeyRow
import com.melrora.wallet.kit.keys.PrivateKeys
import com.melrora.wallet.kit.security.MnemonicSource
import com.melrora.wallet.session.LockManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivateKeysViewModel internal constructor(
    private val phrase: MnemonicSource,
    private val solanaPath: () -> String?,
    lockManager: LockManager,
    private val cpu: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    private val mutableState = MutableStateFlow(PrivateKeysUiState())
    val state: StateFlow<PrivateKeysUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Tracks a lock-to-unlock transition, so an initial unlocked emission does nothing and
            // onAuthenticated runs only after a real lock.
            var wasLocked = false
            lockManager.locked.collect { locked ->
                when {
                    locked -> {
                        wasLocked = true
                        requireAuthentication()
                    }
                    wasLocked -> {
                        wasLocked = false
                        onAuthenticated()
                    }
                }
            }
        }
    }

    /** After a successful authentication: load if already acknowledged, otherwise show the warning. */
    fun onAuthenticated() {
        val current = mutableState.value
        // Ignored outside AUTH, so a repeated call cannot restart a load or replace a list that is
        // already shown.
        if (current.stage != PrivateKeysStage.AUTH) return
        if (current.acknowledged) load() else mutableState.update { it.copy(stage = PrivateKeysStage.WARNING) }
    }

    /** The acknowledgement can only change while the warning is shown. */
    fun setAcknowledged(acknowledged: Boolean) = mutableState.update {
        if (it.stage == PrivateKeysStage.WARNING) it.copy(acknowledged = acknowledged) else it
    }

    /** Loads only from the acknowledged warning stage. */
    fun showKeys() {
        val current = mutableState.value
        if (current.stage == PrivateKeysStage.WARNING && current.acknowledged) load()
    }

    fun retry() {
        if (mutableState.value.stage == PrivateKeysStage.ERROR) load()
    }

    fun toggleRevealed(row: PrivateKeyRow) = mutableState.update {
        if (it.stage != PrivateKeysStage.LIST) return@update it
        // Acts as a toggle: a row already in the set is removed, otherwise it is added.
        val revealed = if (row in it.revealed) it.revealed - row else it.revealed + row
        it.copy(revealed = revealed)
    }

    /** Cancels any running load, wipes shown keys and returns to the authentication stage. */
    fun requireAuthentication() {
        loadJob?.cancel()
        loadJob = null
        // Also clears keyInvalidated, so an earlier failure flag does not carry into the new
        // authentication.
        discardKeys { it.copy(stage = PrivateKeysStage.AUTH, keyInvalidated = false) }
    }

    private fun load() {
        // A cancelled earlier load fails isLoadCurrent, so its keys are never committed and are
        // wiped in its finally block.
        loadJob?.cancel()
        mutableState.update { it.copy(stage = PrivateKeysStage.LOADING, keyInvalidated = false) }
        loadJob = viewModelScope.launch {
            // Exported keys not handed over to the state are wiped on every exit path, including cancellation.
            var exported: List<ExportedPrivateKey>? = null
            try {
                val mnemonic = phrase.loadMnemonic()
                if (mnemonic == null) {
                    failLoad(keyInvalidated = false)
                    return@launch
                }
                // A custom Solana path is used only if it parses and is one of
                // PrivateKeyRow.SOLANA.paths; otherwise it is null and solanaPending becomes true.
                val customSolanaPath = solanaPath()
                    ?.let { runCatching { DerivationPath.parse(it) }.getOrNull() }
                    ?.takeIf { it in PrivateKeyRow.SOLANA.paths }
                // exported is set inside the block, so keys are wiped in finally even if
                // cancellation is thrown after the export returns.
                val keys = withContext(cpu) { PrivateKeys.export(mnemonic, customSolanaPath).also { exported = it } }
                // Commit only if this load is still current; the state then owns the keys.
                if (isLoadCurrent()) {
                    mutableState.update {
                        it.copy(
                            stage = PrivateKeysStage.LIST,
                            keys = keys,
                            solanaPending = customSolanaPath == null,
                            revealed = emptySet(),
                        )
                    }
                    // Hands ownership to the state; from now on discardKeys is responsible for
                    // wiping these keys.
                    exported = null
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic handler, so cancellation never turns into the ERROR
                // stage.
                throw e
            } catch (e: SecureStoreException) {
                failLoad(keyInvalidated = e.keyInvalidated)
            } catch (e: Exception) {
                failLoad(keyInvalidated = false)
            } finally {
                exported?.forEach(ExportedPrivateKey::wipe)
            }
        }
    }

    /**
     * Requires an active coroutine and the LOADING stage; if the stage has already moved on, the
     * results are not committed.
     */
    private fun CoroutineScope.isLoadCurrent(): Boolean =
        isActive && mutableState.value.stage == PrivateKeysStage.LOADING

    private fun CoroutineScope.failLoad(keyInvalidated: Boolean) {
        if (isLoadCurrent()) {
            mutableState.update { it.copy(stage = PrivateKeysStage.ERROR, keyInvalidated = keyInvalidated) }
        }
    }

    /** Clears the keys from the state and wipes the previously shown ones. */
    private fun discardKeys(transform: (PrivateKeysUiState) -> PrivateKeysUiState) {
        // Old keys are read before the update and wiped only afterwards, so the state never
        // exposes wiped keys.
        val old = mutableState.value.keys
        mutableState.update { transform(it).copy(keys = emptyList(), solanaPending = false, revealed = emptySet()) }
        old.forEach(ExportedPrivateKey::wipe)
    }

    override fun onCleared() {
        loadJob?.cancel()
        // Resets the whole state to its defaults, and the keys that were shown are wiped.
        discardKeys { PrivateKeysUiState() }
    }
}
