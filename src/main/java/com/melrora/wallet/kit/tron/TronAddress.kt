package com.melrora.wallet.kit.tron

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.encoding.Base58Check
import com.melrora.wallet.kit.encoding.Base58CheckError
import com.melrora.wallet.kit.encoding.Base58CheckResult
import com.melrora.wallet.kit.ethereum.EthereumAddress

/**
 * TRON addresses: 21 bytes — version byte **0x41** ‖ the same 20-byte account as Ethereum — rendered
 * as Base58Check.
 */
object TronAddress {
    const val VERSION_BYTE = 0x41

    /** 21-byte TRON address: `0x41` ‖ the Ethereum account bytes of the public key. */
    fun fromPublicKeyBytes(publicKey: ByteArray): ByteArray =
        byteArrayOf(VERSION_BYTE.toByte()) + EthereumAddress.accountBytes(publicKey)

    /** Base58Check address from a public key. */
    fun fromPublicKey(publicKey: ByteArray): String = encode(fromPublicKeyBytes(publicKey))

    /** Encode a 21-byte TRON address to its Base58Check form. */
    fun encode(address21: ByteArray): String {
        require(address21.size == 21 && address21[0] == VERSION_BYTE.toByte()) { "not a TRON address" }
        return Base58Check.encode(address21)
    }

    /** Decode a Base58Check address to its 21-byte form, or null if it is malformed / the wrong network. */
    fun decode(address: String): ByteArray? {
        // A Base58Check failure, wrong length or wrong leading byte all collapse to null.
        val decoded = (Base58Check.decode(address) as? Base58CheckResult.Valid)?.payload ?: return null
        return decoded.takeIf { it.size == 21 && it[0] == VERSION_BYTE.toByte() }
    }

    /**
     * Unlike decode, this tells errors apart: a bad checksum gives CHECKSUM, other Base58Check
     * failures and a wrong payload length give FORMAT, and a 21-byte payload with another leading
     * byte gives UNSUPPORTED.
     */
    fun classify(text: String): AddressValidation = when (val decoded = Base58Check.decode(text)) {
        is Base58CheckResult.Invalid ->
            AddressValidation.Invalid(
                if (decoded.error == Base58CheckError.CHECKSUM) AddressError.CHECKSUM else AddressError.FORMAT,
            )
        is Base58CheckResult.Valid -> when {
            // Length is checked first, so payload[0] is never read from an empty payload.
            decoded.payload.size != 21 -> AddressValidation.Invalid(AddressError.FORMAT)
            (decoded.payload[0].toInt() and 0xff) != VERSION_BYTE -> AddressValidation.Invalid(AddressError.UNSUPPORTED)
            else -> AddressValidation.Valid(text)
        }
    }
}
