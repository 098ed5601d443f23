package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import java.util.Locale

/**
 * Public-side address handling for Ethereum: checksummed display ([fromPublicKey]), strict
 * validation ([classify]) and round-tripping ([toBytes]) for EIP-55 `0x`-addresses.
 * [fromPublicKey] accepts compressed or uncompressed public keys.
 */
object EthereumAddress {
    /** bytes20 = `keccak256(uncompressed pubkey[1:])[12:]`. */
    fun accountBytes(publicKey: ByteArray): ByteArray {
        // A 65-byte key is taken as already uncompressed. Any other size is reencoded to
        // uncompressed first.
        val uncompressed = if (publicKey.size == 65) {
            publicKey
        } else {
            Secp256k1.reencode(publicKey, false)
        }
        // The first byte (the uncompressed prefix) is dropped, the 64 coordinate bytes are hashed,
        // and the last 20 of the 32 hash bytes are kept.
        return Hashes.keccak256(uncompressed.copyOfRange(1, 65)).copyOfRange(12, 32)
    }

    /** EIP-55 checksummed display form. */
    fun fromPublicKey(publicKey: ByteArray): String = checksum(accountBytes(publicKey))

    /** EIP-55 checksummed display form of a 20-byte account. */
    fun checksum(account20: ByteArray): String {
        require(account20.size == 20)
        val lower = account20.toHex()
        // The hash is taken over the lowercase ASCII hex text, not the raw bytes.
        val nibbles = Hashes.keccak256(lower.toByteArray(Charsets.US_ASCII)).toHex()
        val out = CharArray(40) { i ->
            val char = lower[i]
            // Hex chars '8'-'9' and 'a'-'f' all have codes at or above '8', so hash nibbles 8-f
            // uppercase the letter. Digits never change.
            if (char in 'a'..'f' && nibbles[i].code >= '8'.code) char.uppercaseChar() else char
        }
        return "0x" + String(out)
    }

    /** Inverse of [checksum] for address arguments; strict length/prefix check. */
    fun toBytes(address: String): ByteArray {
        require(address.length == 42 && address.startsWith("0x")) { "not an Ethereum address" }
        // Unlike classify, this does not check checksum case.
        return Hex.decode(address.substring(2))
    }

    /** Strict EIP-55 classification of user input. All-lowercase / all-uppercase bodies are
     *  accepted as-is; a *mixed-case* body must be the exact EIP-55 checksum spelling or it is
     *  rejected. */
    fun classify(text: String): AddressValidation {
        if (text.length != 42 || !text.startsWith("0x")) return AddressValidation.Invalid(AddressError.FORMAT)
        val body = text.substring(2)
        if (!body.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return AddressValidation.Invalid(AddressError.FORMAT)
        }
        // The body is known to be 40 hex digits here, so decoding gives the 20 bytes that checksum
        // requires.
        val canonical = checksum(Hex.decode(body))
        // A body of digits only equals both its lower and upper forms, so it is not mixed-case.
        val mixedCase = body != body.lowercase(Locale.ROOT) && body != body.uppercase(Locale.ROOT)
        if (mixedCase && text != canonical) return AddressValidation.Invalid(AddressError.CHECKSUM)
        return AddressValidation.Valid(canonical)
    }
}
