package com.melrora.wallet.kit.bitcoin

/**
 * The Bitcoin script families this kit understands.
 *
 * @property id the stable identifier of the family
 * @property dustLimit dust threshold in satoshis for an output of this family
 */
enum class BitcoinOutputType(val id: String, val dustLimit: Long) {
    P2WPKH("p2wpkh", 294),
    P2WSH("p2wsh", 330),
    P2TR("p2tr", 330),
    P2PKH("p2pkh", 546),
    P2SH("p2sh", 546);

    companion object {
        /**
         * An unknown id throws NoSuchElementException, so ids must stay unique and unchanged.
         */
        fun fromId(id: String): BitcoinOutputType =
            entries.first { it.id == id }
    }
}
