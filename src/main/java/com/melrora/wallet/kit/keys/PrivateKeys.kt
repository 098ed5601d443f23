package com.melrora.wallet.kit.keys

import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.Base58
import com.melrora.wallet.kit.encoding.Base58Check
import com.melrora.wallet.kit.encoding.Hex

/**
 * Transient private key export.
 *
 * Keys are derived from the BIP-39 seed AT CALL TIME.
 */
object PrivateKeys {

    private const val KEY_SIZE = 32
    private const val COMPRESSED_FLAG: Byte = 0x01

    /**
     * All exported keys of the [mnemonic] wallet — per [PrivateKeyRow] the key at its
     * primary [Network.derivationPath], Solana at [solanaPath] instead.
     *
     * @param solanaPath export path from [PrivateKeyRow.paths] of Solana, or `null`
     *   to leave Solana out.
     * @throws IllegalArgumentException if [solanaPath] is not a Solana path of the wallet
     */
    fun export(mnemonic: Mnemonic, solanaPath: DerivationPath?): List<ExportedPrivateKey> {
        val seed = mnemonic.seed()
        try {
            return export(seed, solanaPath)
        } finally {
            seed.fill(0)
        }
    }

    /** Export for a wallet seed the caller holds: [seed] stays in the caller's wipe duty. */
    fun export(seed: ByteArray, solanaPath: DerivationPath?): List<ExportedPrivateKey> {
        require(solanaPath == null || solanaPath in PrivateKeyRow.SOLANA.paths) {
            "not a Solana path of the wallet"
        }
        val secpMaster = ExtendedPrivateKey.fromSeed(seed)
        val edMaster = Slip10Key.fromSeed(seed)
        val exported = ArrayList<ExportedPrivateKey>(PrivateKeyRow.entries.size)
        try {
            PrivateKeyRow.entries.forEach { row ->
                val path = if (row == PrivateKeyRow.SOLANA) solanaPath ?: return@forEach
                else row.network.derivationPath
                val rawKey = if (row.usesEd25519) {
                    val child = edMaster.derive(path)
                    val key = child.privateKey
                    child.wipe()
                    key
                } else {
                    val child = secpMaster.derive(path)
                    val key = child.privateKey
                    child.wipe()
                    key
                }
                try {
                    exported += ExportedPrivateKey(row, path, encode(row, rawKey))
                } finally {
                    rawKey.fill(0)
                }
            }
        } catch (t: Throwable) {
            // none handed out: wipe what got exported already
            exported.forEach { it.wipe() }
            throw t
        } finally {
            secpMaster.wipe()
            edMaster.wipe()
        }
        return exported
    }

    /**
     * Encodes [privateKey] (32 bytes) in [row]'s [PrivateKeyRow.format].
     *
     * @throws IllegalArgumentException if the size or the secp256k1 range is off
     */
    fun encode(row: PrivateKeyRow, privateKey: ByteArray): CharArray {
        require(privateKey.size == KEY_SIZE) { "private key must be $KEY_SIZE bytes" }
        require(row.usesEd25519 || Secp256k1.isValidPrivateKey(privateKey)) {
            "invalid secp256k1 private key"
        }
        return when (row.format) {
            PrivateKeyFormat.HEX -> Hex.encodeToChars(privateKey)
            PrivateKeyFormat.HEX_0X -> {
                val hex = Hex.encodeToChars(privateKey)
                CharArray(2 + hex.size).also {
                    it[0] = '0'
                    it[1] = 'x'
                    hex.copyInto(it, 2)
                    hex.fill('\u0000')
                }
            }
            PrivateKeyFormat.WIF_COMPRESSED -> wif(privateKey, requireNotNull(row.wifVersion))
            PrivateKeyFormat.BASE58_KEYPAIR -> {
                val keypair = privateKey + Ed25519.publicKey(privateKey)
                try {
                    Base58.encodeToChars(keypair)
                } finally {
                    keypair.fill(0)
                }
            }
        }
    }

    private fun wif(privateKey: ByteArray, version: Int): CharArray {
        val prefixed = ByteArray(1 + KEY_SIZE + 1)
        try {
            prefixed[0] = version.toByte()
            privateKey.copyInto(prefixed, 1)
            prefixed[prefixed.size - 1] = COMPRESSED_FLAG
            return Base58Check.encodeToChars(prefixed)
        } finally {
            prefixed.fill(0)
        }
    }
}
