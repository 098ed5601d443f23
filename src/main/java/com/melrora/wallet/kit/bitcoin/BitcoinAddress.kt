package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.chains.AddressValidation

/** Bitcoin P2WPKH (`bc1q…`) addresses derived from a compressed public key. */
object BitcoinAddress {

    /** The bech32 `bc1q…` address controlling [compressedPublicKey]. */
    fun p2wpkh(compressedPublicKey: ByteArray): String =
        UtxoAddressFormat.BITCOIN.p2wpkh(compressedPublicKey)

    /** The `scriptPubKey` locking [compressedPublicKey]. */
    fun p2wpkhScript(compressedPublicKey: ByteArray): ByteArray =
        UtxoAddressFormat.p2wpkhScript(compressedPublicKey)

    /** Classifies [text] as a Bitcoin address, distinguishing its failure modes. */
    fun classify(text: String): AddressValidation =
        UtxoAddressFormat.BITCOIN.classify(text)
}
