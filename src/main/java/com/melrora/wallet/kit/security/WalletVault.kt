package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult

/**
 * Stores per-wallet recovery phrases in the consumer-supplied SecureStore.
 */
class WalletVault(private val store: SecureStore) {
    suspend fun hasMnemonic(walletId: String): Boolean = exists(SecureKeys.forWallet("mnemonic", walletId))

    suspend fun saveMnemonic(walletId: String, mnemonic: Mnemonic) {
        write(SecureKeys.forWallet("mnemonic", walletId), mnemonic)
    }

    /** Returns the mnemonic for [walletId], or null when none is stored. */
    suspend fun loadMnemonic(walletId: String): Mnemonic? = read(SecureKeys.forWallet("mnemonic", walletId))

    suspend fun deleteMnemonic(walletId: String) {
        store.delete(SecureKeys.forWallet("mnemonic", walletId))
    }

    /** Supplies the mnemonic currently stored for [walletId] on demand. */
    fun source(walletId: String): MnemonicSource = object : MnemonicSource {
        // Reads on every call, so later saves or deletes are seen.
        override suspend fun loadMnemonic(): Mnemonic? = this@WalletVault.loadMnemonic(walletId)
    }

    suspend fun hasLegacyMnemonic(): Boolean = exists("mnemonic")

    /** Returns the phrase stored under the legacy single-wallet key, or null when none is stored. */
    suspend fun loadLegacyMnemonic(): Mnemonic? = read("mnemonic")

    suspend fun reset() {
        store.clear()
    }

    private suspend fun exists(key: String): Boolean {
        val bytes = store.read(key)
        // Presence is tested by reading the secret, so the bytes are wiped at once.
        bytes?.fill(0)
        return bytes != null
    }

    private suspend fun write(key: String, mnemonic: Mnemonic) {
        val bytes = mnemonic.phrase.toByteArray(Charsets.UTF_8)
        try {
            store.write(key, bytes)
        } finally {
            // The UTF-8 copy is zeroed even when the write throws.
            bytes.fill(0)
        }
    }

    private suspend fun read(key: String): Mnemonic? {
        val bytes = store.read(key) ?: return null
        try {
            val parsed = Mnemonic.parse(bytes.toString(Charsets.UTF_8))
            // An unparseable phrase throws rather than returning null, so null only means nothing
            // is stored.
            return (parsed as? MnemonicParseResult.Valid)?.mnemonic
                ?: error("stored recovery phrase is corrupt")
        } finally {
            // Wiped whether parsing succeeds, fails or throws.
            bytes.fill(0)
        }
    }
}
