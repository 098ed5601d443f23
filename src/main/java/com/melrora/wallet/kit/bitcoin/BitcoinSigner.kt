package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Secp256k1

/**
 * Signs every input of a [BitcoinTransaction] that is owned by one key.
 */
object BitcoinSigner {

    /**
     * Signs all inputs as P2WPKH spends. Produces DER signatures and records
     * the compressed public key in the witness.
     *
     * @throws IllegalArgumentException when an input is not controlled by the
     *   key supplied in [privateKey]
     */
    fun signP2wpkh(tx: BitcoinTransaction, privateKey: ByteArray): BitcoinTransaction {
        val publicKey = Secp256k1.publicKey(privateKey, compressed = true)
        val keyHash = Hashes.hash160(publicKey)
        // OP_0 followed by a 20-byte push of the key hash forms the P2WPKH scriptPubKey. Inputs
        // are matched against it.
        val ownScript = byteArrayOf(0x00, 0x14) + keyHash
        // BIP143 signs the P2PKH-style scriptCode, not the scriptPubKey above.
        val scriptCode = Bip143.p2wpkhScriptCode(keyHash)

        val witnesses = tx.inputs.mapIndexed { index, input ->
            require(input.scriptPubKey.contentEquals(ownScript)) {
                "input $index is not owned by this key"
            }
            // Each digest commits to the input's own amount, so every input needs its correct
            // value.
            val digest = Bip143.sighash(tx, index, scriptCode, input.value)
            val signature = Secp256k1.sign(digest, privateKey)
            // The witness stack holds the DER signature plus a sighash byte, then the compressed
            // key.
            listOf(signature.toDer() + byteArrayOf(Bip143.SIGHASH_ALL.toByte()), publicKey)
        }
        return tx.withWitnesses(witnesses)
    }

    /**
     * Signs all inputs as legacy P2PKH spends. Produces DER signatures and
     * records the compressed public key in the script signature.
     *
     * @throws IllegalArgumentException when an input is not controlled by the
     *   key supplied in [privateKey]
     */
    fun signP2pkh(tx: BitcoinTransaction, privateKey: ByteArray): BitcoinTransaction {
        val publicKey = Secp256k1.publicKey(privateKey, compressed = true)
        val ownScript = UtxoAddressFormat.p2pkhScript(Hashes.hash160(publicKey))
        val scriptSigs = tx.inputs.mapIndexed { index, input ->
            require(input.scriptPubKey.contentEquals(ownScript)) {
                "input $index is not owned by this key"
            }
            // In legacy signing, the spent output's scriptPubKey stands in as the script being
            // signed.
            val digest = LegacySighash.sighash(tx, index, ownScript)
            val signature =
                Secp256k1.sign(digest, privateKey).toDer() +
                    byteArrayOf(Bip143.SIGHASH_ALL.toByte())
            // A DER signature with its sighash byte is at most 73 bytes and a compressed key is
            // 33, so both fit one-byte pushes.
            push(signature) + push(publicKey)
        }
        return tx.withScriptSigs(scriptSigs)
    }

    /** A minimal data push: one length byte, then the data (which must be <= 75 bytes). */
    private fun push(data: ByteArray): ByteArray {
        // Data above 75 bytes would need OP_PUSHDATA opcodes, which are not produced.
        require(data.size in 1..75)
        return byteArrayOf(data.size.toByte()) + data
    }
}
