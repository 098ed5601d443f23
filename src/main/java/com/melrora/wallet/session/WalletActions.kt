package com.melrora.wallet.session

import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.kit.wallets.DeleteWalletResult
import com.melrora.wallet.kit.wallets.RenameWalletResult
import com.melrora.wallet.kit.wallets.WalletInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Wallet lifecycle actions with the standard post-action [WalletNotice]s attached.
 *
 * Routing every add/switch/delete/rename through this class keeps the decision of
 * whether to post a notice in one place instead of at each call site.
 *
 * It is a thin orchestration layer: the wallet rules live in [AppSession]/[WalletManager].
 */
class WalletActions internal constructor(
    private val session: AppSession,
    private val wallets: WalletManager,
    private val notices: WalletNotices,
    private val scope: CoroutineScope,
) {
    /** Activates [wallet], posting [WalletNotice.Kind.SWITCHED] when it becomes active. */
    suspend fun switchTo(wallet: WalletInfo): Boolean = scope.async {
        // Read before switching: afterwards activeId equals wallet.id, so every switch would look
        // like a re-select.
        val wasActive = wallets.state.value.activeId == wallet.id
        // Inside scope.async, cancelling the caller while it awaits does not stop the switch and
        // its notice from completing in scope.
        val switched = session.switchWallet(wallet.id)
        // Re-selecting the already-active wallet is a silent no-op, not a change.
        if (switched && !wasActive) {
            notices.post(WalletNotice(wallet.id, WalletNotice.Kind.SWITCHED, wallet.name))
        }
        switched
    }.await()

    /**
     * Imports [mnemonic] as a wallet, posting [WalletNotice.Kind.SWITCHED]
     * when the wallet was added.
     */
    suspend fun add(
        mnemonic: Mnemonic,
        backedUp: Boolean,
        created: Boolean = false,
    ): AddWalletResult = scope.async {
        val result = session.addWallet(mnemonic, backedUp, created = created)
        // Any other result posts nothing.
        if (result is AddWalletResult.Added) {
            notices.post(
                WalletNotice(result.wallet.id, WalletNotice.Kind.SWITCHED, result.wallet.name),
            )
        }
        result
    }.await()

    /** Adds a wallet created in the app; see [add]. */
    suspend fun addCreated(mnemonic: Mnemonic, backedUp: Boolean): AddWalletResult =
        add(mnemonic, backedUp, created = true)

    /**
     * Removes [walletId], posting [WalletNotice.Kind.DELETED] when a removal happened
     * and a wallet is still active. The notice is scoped to the now-active wallet and
     * carries the name of the wallet that was removed.
     */
    suspend fun delete(walletId: String): DeleteWalletResult = scope.async {
        val result = session.deleteWallet(walletId)
        if (result is DeleteWalletResult.Deleted) {
            // When the last wallet is removed, active is null and no notice is posted, since a
            // notice needs a wallet to belong to.
            result.active?.let { notices.post(WalletNotice(it.id, WalletNotice.Kind.DELETED, result.removed.name)) }
        }
        result
    }.await()

    /**
     * Renames [walletId], posting [WalletNotice.Kind.RENAMED] to the active wallet's scope
     * when the rename is persisted. Runs directly rather than on [scope].
     */
    suspend fun rename(walletId: String, name: String): RenameWalletResult {
        // Unlike the other actions, cancelling the caller cancels this too, so the rename may
        // persist without its notice.
        val result = wallets.rename(walletId, name)
        // activeId is read after the rename. With no active wallet, the rename still counts but
        // nothing is posted.
        if (result is RenameWalletResult.Renamed) {
            // The notice is scoped to whichever wallet is active.
            wallets.state.value.activeId?.let { activeId ->
                notices.post(WalletNotice(activeId, WalletNotice.Kind.RENAMED, result.wallet.name))
            }
        }
        return result
    }

    /** Marks the wallet's phrase as backed up ([WalletManager.markBackedUp]). */
    suspend fun markBackedUp(walletId: String): Boolean = wallets.markBackedUp(walletId)
}
