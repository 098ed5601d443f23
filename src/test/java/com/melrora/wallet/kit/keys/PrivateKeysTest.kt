/*
 * Exports one private key per PrivateKeyRow from a fixed mnemonic. Each key is decoded according
 * to its row's format, turned into a public key, and its address is compared with the one
 * AccountDerivation gives for the row's network. The second test covers how the Solana path
 * argument controls the Solana row, and the argument errors.
 */
package com.melrora.wallet.kit.keys

import com.melrora.wallet.kit.chains.AccountDerivation
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.*
import com.melrora.wallet.kit.encoding.*
import com.melrora.wallet.kit.keys.PrivateKeyFormat.*
import org.junit.Assert.*
import org.junit.Test

class PrivateKeysTest {
    private val mnemonic = Mnemonic.fromEntropy(ByteArray(16)) // abandon ×11 about
    private val accounts = AccountDerivation.deriveAccounts(mnemonic)

    /** The address the key controls, read back in the row's documented format. */
    private fun addressOf(key: ExportedPrivateKey): String {
        val text = key.reveal()
        val secret = when (key.row.format) {
            // A compressed WIF payload is the row's version byte, 32 secret bytes, and a 1 at
            // index 33.
            WIF_COMPRESSED -> (Base58Check.decode(text) as Base58CheckResult.Valid).payload.also {
                assertEquals(listOf(key.row.wifVersion, 1), listOf(it[0].toInt() and 0xFF, it[33].toInt()))
            }.copyOfRange(1, 33)
            // The hex formats must match their row: HEX_0X must carry the prefix, and HEX must be
            // lowercase.
            HEX_0X -> Hex.decode(text.removePrefix("0x").also { assertNotEquals(text, it) })
            HEX -> Hex.decode(text.also { assertEquals(it.lowercase(), it) })
            BASE58_KEYPAIR -> Base58.decodeOrNull(text)!!.also {
                // The 64 bytes are the secret followed by its own Ed25519 public key.
                assertArrayEquals(Ed25519.publicKey(it.copyOf(32)), it.copyOfRange(32, 64))
            }.copyOf(32)
        }
        val public = if (key.row.usesEd25519) Ed25519.publicKey(secret) else Secp256k1.publicKey(secret)
        return AccountDerivation.address(key.row.network, public)
    }

    @Test fun exportsEveryRowInItsFormat() {
        // Passing the default Solana path makes the export include every row.
        val keys = PrivateKeys.export(mnemonic, Networks.SOLANA.derivationPath).associateBy { it.row }
        assertEquals(PrivateKeyRow.entries.toSet(), keys.keys)
        assertEquals("KyZnFRZdgy69taifeSjiDj86B4jO07MPBF1m9nsFo6sydl9YAe7i", keys[PrivateKeyRow.BITCOIN]!!.reveal()) // BIP-84
        keys.values.forEach { assertEquals(it.row.id, accounts[it.row.network].address, addressOf(it)) }
    }

    @Test fun solanaPathAndErrors() {
        // With no Solana path, the Solana row is left out, while the second listed path yields the
        // alternate Solana account.
        assertTrue(PrivateKeys.export(mnemonic, null).none { it.row == PrivateKeyRow.SOLANA })
        val alternate = PrivateKeys.export(mnemonic, PrivateKeyRow.SOLANA.paths[1]).single { it.row == PrivateKeyRow.SOLANA }
        assertEquals(accounts.alternatesOf(Networks.SOLANA).single().address, addressOf(alternate))
        // A path that is not one of the Solana row's paths is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PrivateKeys.export(mnemonic, Networks.TON.derivationPath) }
        assertThrows(IllegalArgumentException::class.java) { PrivateKeys.encode(PrivateKeyRow.EVM, ByteArray(32)) }
    }
}
