/*
 * Checks WalletRegistry over in-memory secure and asset-selection stores. It covers adding,
 * renaming, reordering and deleting wallets, and the refusals for duplicates, bad names and
 * unknown ids. It also checks that loading again keeps every wallet and its selection. Each phrase
 * comes from 16 copies of one seed byte, so equal seeds give equal phrases. The add helper passes
 * a set-up step that writes a selection for the new wallet id, and the delete test checks that
 * this selection is removed again.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.InMemoryAssetSelectionStore
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.InMemorySecureStore
import com.melrora.wallet.kit.security.SecureKeys
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test

class WalletRegistryTest {
    private val store = InMemorySecureStore()
    private val selections = InMemoryAssetSelectionStore()
    /**
     * The first wallet gets a fixed name, and later ones take a number through defaultName.
     */
    private val names = object : WalletNameDefaults {
        override val first = "Main wallet"
        override fun numbered(number: Int) = "Wallet $number"
    }

    private fun phrase(seed: Int) = Mnemonic.fromEntropy(ByteArray(16) { seed.toByte() })
    /**
     * Each call builds a fresh registry over the same stores and loads it, which is how the reload
     * test sees persisted state.
     */
    private suspend fun registry() = WalletRegistry(store, selections = selections).apply { load(names) }
    /**
     * The trailing lambda is the set-up step; it receives the new wallet's id and writes that
     * wallet's selection.
     */
    private suspend fun WalletRegistry.add(seed: Int, name: String = defaultName(names), activate: Boolean = true) =
        add(phrase(seed), name, false, null, activate, null) { id -> selections.write(id, "assets of $id") }
    private suspend fun WalletRegistry.added(seed: Int, activate: Boolean = true) =
        (add(seed, activate = activate) as AddWalletResult.Added).wallet.id

    @Test fun addRenameReorderDelete() = runTest {
        val registry = registry()
        // Only the first add activates, so a stays active, and b and c get default names numbered
        // 2 and 3.
        val (a, b, c) = listOf(registry.added(1), registry.added(2, false), registry.added(3, false))
        assertEquals(listOf("Main wallet", "Wallet 2", "Wallet 3"), registry.wallets.map { it.name })
        assertEquals(a, registry.active?.id)
        // The name is trimmed, so "  Savings " is stored as "Savings".
        assertEquals("Savings", (registry.rename(b, "  Savings ") as RenameWalletResult.Renamed).wallet.name)
        assertTrue(registry.reorder(listOf(c, a, b)))
        // After reorder gives c, a, b, moving c to index 10 still succeeds and puts it last, so
        // the orders become a 0, b 1, c 2.
        assertTrue(registry.move(c, 10))
        assertEquals(listOf(a to 0, b to 1, c to 2), registry.wallets.map { it.id to it.order })
        // Deleting the active wallet makes b active and closes the gap in the orders.
        assertEquals(b, (registry.delete(a) as DeleteWalletResult.Deleted).active?.id)
        assertEquals(listOf(b to 0, c to 1), registry.wallets.map { it.id to it.order })
        // The ?: expression is null only when both the stored phrase and the selection for a are
        // gone.
        assertNull(store.read(SecureKeys.forWallet(SecureKeys.MNEMONIC, a)) ?: selections.read(a))
    }

    @Test fun refusesDuplicatesBadNamesAndUnknownIds() = runTest {
        val registry = registry()
        val ids = listOf(registry.added(1), registry.added(2))
        val keys = store.keys()
        // Seed 1 gives the same phrase again, so add returns Duplicate with the existing first
        // wallet.
        assertEquals(AddWalletResult.Duplicate(registry.wallets[0]), registry.add(1))
        assertEquals(AddWalletResult.InvalidName(WalletNameError.EMPTY), registry.add(3, name = " "))
        // A list that names the same id twice is refused.
        assertFalse(registry.reorder(listOf(ids[0], ids[0])))
        assertEquals(DeleteWalletResult.NotFound, registry.delete(WalletIds.newId()))
        // a failing set-up step takes the new wallet back out
        assertTrue(runCatching { registry.add(phrase(4), "x", false, null, true, null) { error("no") } }.isFailure)
        // Neither the wallet list nor the set of store keys changes.
        assertEquals(ids, registry.wallets.map { it.id })
        assertEquals(keys, store.keys())
    }

    @Test fun loadingAgainKeepsEveryWalletsAssetSelection() = runTest {
        val ids = registry().run { listOf(added(1), added(2)) }
        val state = registry().state.value
        assertEquals(ids, state.wallets.map { it.id })
        // The second add activated its wallet, and a fresh load keeps that.
        assertEquals(ids[1], state.activeId)
        ids.forEach { assertEquals("assets of $it", selections.read(it)) }
    }
}
