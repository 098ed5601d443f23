package com.melrora.wallet.kit.bitcoin

/** A decoded Bitcoin destination: the family controlling it and its `scriptPubKey`. */
class BitcoinRecipient(
    val type: BitcoinOutputType,
    val scriptPubKey: ByteArray,
) {
    /**
     * ByteArray equality is by reference, so scripts are compared by content. hashCode follows the
     * same rule.
     */
    override fun equals(other: Any?) =
        other is BitcoinRecipient && other.type == type &&
            other.scriptPubKey.contentEquals(scriptPubKey)

    override fun hashCode() = 31 * type.hashCode() + scriptPubKey.contentHashCode()
}
