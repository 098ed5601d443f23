package com.melrora.wallet.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.chains.AccountDerivation
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.AutoLock
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.wallets.WalletIds
import com.melrora.wallet.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @After fun noKeystore() = AndroidKeyStoreStandIn.remove()

    /**
     * Returns the `SecureStoreException` that the block throws. If the block returns normally,
     * `fail` raises an `AssertionError` that this catch does not handle, so the test fails. The
     * final `throw` only gives the `try` branch type `Nothing`, so the whole expression types as
     * `SecureStoreException`.
     */
    private fun failure(block: suspend () -> Unit): SecureStoreException = runBlocking {
        try {
            block(); fail("expected SecureStoreException"); throw AssertionError()
        } catch (e: SecureStoreException) {
            e
        }
    }

    @Test fun keystoreSecureStoreWritesReadsDeletesAndRejectsTamperedBlobs() = runBlocking {
        val store = KeystoreSecureStore(context)
        store.write("mnemonic_a", byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), store.read("mnemonic_a"))
        assertEquals(setOf("mnemonic_a"), store.keys())
        val dir = File(context.noBackupFilesDir, KeystoreSecureStore.DIRECTORY)
        // Each key is stored as `<key>.bin` under `DIRECTORY` in `noBackupFilesDir`. In the size
        // check below, the 3 is the plaintext length. For example, an IV-length byte of 12 gives 2
        // + 12 + 3 + 16 = 33 bytes.
        val blob = File(dir, "mnemonic_a.bin").readBytes()
        // Layout: format 2, IV length, IV, ciphertext + 16-byte tag; the plaintext is not on disk.
        assertEquals(2 + blob[1] + 3 + 16, blob.size)
        // A blob copied to another slot fails its AAD check.
        File(dir, "other.bin").writeBytes(blob)
        // The same bytes read under the key "other" are rejected with `keyInvalidated` set to
        // true, not returned.
        assertTrue(failure { store.read("other") }.keyInvalidated)
        // Changing the last byte alters the tag, and this is also reported with `keyInvalidated`
        // true. A blob cut to 10 bytes is reported with the flag false.
        blob[blob.size - 1] = (blob.last() + 1).toByte()
        File(dir, "mnemonic_a.bin").writeBytes(blob)
        assertTrue(failure { store.read("mnemonic_a") }.keyInvalidated)
        File(dir, "mnemonic_a.bin").writeBytes(blob.copyOf(10))
        assertFalse(failure { store.read("mnemonic_a") }.keyInvalidated)
        // After `delete`, `read` returns null rather than throwing.
        store.delete("mnemonic_a")
        assertNull(store.read("mnemonic_a"))
        // A key gone from the keystore is reported as invalidated.
        store.write("b", byteArrayOf(9))
        AndroidKeyStoreStandIn.keys.clear()
        assertTrue(failure { store.read("b") }.keyInvalidated)
    }

    @Test fun biometricGuardEnablesWithTheKeystoreKeyAndReconcilesAMissingOne() = runBlocking {
        val settings = DataStoreSettingsStore(context).apply { clear() }
        val guard = BiometricGuard(KeystoreBiometricKey(), settings)
        // 16 input bytes come back as 32, so the enabling cipher adds 16 bytes to its output.
        val cipher = guard.cipherForEnabling()!!
        assertEquals(32, cipher.doFinal(ByteArray(16)).size)
        guard.onEnabled()
        assertTrue(settings.settings.first().biometricsEnabled)
        assertTrue(guard.cipherForPrompt() != null)
        // Once the key is deleted, `cipherForPrompt` returns null and the stored
        // `biometricsEnabled` flag is turned off as well.
        guard.deleteKey()
        assertNull(guard.cipherForPrompt())
        assertFalse(settings.settings.first().biometricsEnabled)
    }

    @Test fun dataStoreSettingsRoundTripAndClear() = runBlocking {
        val store = DataStoreSettingsStore(context).apply { clear() }
        // `update` takes a copy transform. Reading through a fresh `DataStoreSettingsStore` shows
        // the values were persisted, not only held in the first instance. After `clear`,
        // `autoLock` falls back to `AutoLock.DEFAULT`.
        store.update { it.copy(fiatCurrency = FiatCurrency.EUR, autoLock = AutoLock.FIVE_MINUTES, hideBalances = true) }
        val read = DataStoreSettingsStore(context).settings.first()
        assertEquals(FiatCurrency.EUR, read.fiatCurrency)
        assertEquals(AutoLock.FIVE_MINUTES, read.autoLock)
        assertTrue(read.hideBalances)
        store.clear()
        assertEquals(AutoLock.DEFAULT, store.settings.first().autoLock)
    }

    @Test fun dataStoreAssetSelectionRoundTripThroughTheRegistry() = runBlocking {
        val store = DataStoreAssetSelectionStore(context).apply { clear() }
        val id = "0b6f3c2e-4b1a-4f7e-9d1c-2a3b4c5d6e7f"
        // Loading with `walletExists = false`, then disabling and re-enabling ETH, writes a
        // selection under the wallet id. After a reload the test expects ETH last in
        // `enabledAssets`, so a re-enabled asset is placed at the end.
        AssetRegistry(store).apply { load(id, walletExists = false); setEnabled(Assets.ETH.id, false); setEnabled(Assets.ETH.id, true) }
        assertEquals(setOf(id), store.walletIds())
        val reloaded = AssetRegistry(store).apply { load(id) }
        assertEquals(Assets.ETH.id, reloaded.enabledAssets.value.last().id)
        store.delete(id)
        assertNull(store.read(id))
    }

    @Test fun walletCacheSavesAndLoadsPerWallet() = runBlocking {
        val cache = WalletCache(KeystoreSecureStore(context))
        val (w1, w2) = WalletIds.newId() to WalletIds.newId()
        val accounts = AccountDerivation.deriveAccounts(Mnemonic.fromEntropy(ByteArray(16)))
        val record = TxRecord(
            Assets.BTC, "ab12", TxDirection.IN, BigInteger.TEN, null, Assets.BTC, null, 5L,
            TxStatus.CONFIRMED, 3L, "https://example.org/tx/ab12",
        )
        cache.saveAccounts(w1, accounts)
        // The balance, 123456789012345678901, is larger than `Long.MAX_VALUE` (about 9.22e18), so
        // the round trip checks that the cache keeps the full `BigInteger`.
        cache.savePortfolio(w1, PortfolioSnapshot(mapOf(Assets.BTC.id to BigInteger("123456789012345678901")), 7L))
        cache.saveHistory(w1, mapOf(Assets.BTC.id to CachedAssetHistory(listOf(record), 8L)))
        assertEquals(accounts.accounts.map { it.address }, cache.loadAccounts(w1)!!.accounts.map { it.address })
        assertEquals(BigInteger("123456789012345678901"), cache.loadPortfolio(w1)!!.balances[Assets.BTC.id])
        assertEquals(listOf(record), cache.loadHistory(w1)[Assets.BTC.id]!!.records)
        // A wallet that was never written gives null accounts but an empty history map, not null.
        assertNull(cache.loadAccounts(w2))
        assertTrue(cache.loadHistory(w2).isEmpty())
    }
}
