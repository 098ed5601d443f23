package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/**
 * Persists and reads wallet records from the [SecureStore].
 */
class WalletRegistry(
	private val store: SecureStore,
	private val selections: AssetSelectionStore? = null,
) {

	/** Best-effort delete across every per-wallet secret of [walletId]. */
	private suspend fun deleteWalletEntries(walletId: String) {
		// Each key gets its own attempt, so one failed delete does not stop the rest.
		for (base in SecureKeys.PER_WALLET) attempt { store.delete(SecureKeys.forWallet(base, walletId)) }
		selections?.let { s -> attempt { s.deleteAllForWallet(walletId) } }
	}

	/** Runs [block], ignoring ordinary failures but re-throwing cancellation. */
	private suspend fun <T> attempt(block: suspend () -> T): T? {
		return try {
			block()
		} catch (cancelled: CancellationException) {
			// CancellationException is itself an Exception, so it must be caught first and
			// rethrown, or coroutine cancellation would be swallowed.
			throw cancelled
		} catch (e: Exception) {
			null
		}
	}

	@Serializable
	private data class StoredWallet(
		val id: String,
		val name: String,
		val createdAtMillis: Long,
		val kind: String = WalletKind.MNEMONIC.storedName,
		val backedUp: Boolean = true,
		val order: Int = 0,
		val solanaPath: String? = null,
	)

	companion object

}
