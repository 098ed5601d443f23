package com.melrora.wallet.kit.encoding

/**
 * Bitcoin-alphabet Base58 (no checksum), delegating to [Base58Codec.BITCOIN]. Callers that need
 * another alphabet or the Base58Check variant use [Base58Codec] / [Base58Check] directly.
 */
object Base58 {
    /**
     * This matches the literal in Base58Codec.BITCOIN, which does not read this constant. Both
     * must stay identical.
     */
    const val ALPHABET: String = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(input: ByteArray): String = Base58Codec.BITCOIN.encode(input)

    /** Char-array form for secret material where a [String] can't be wiped from the heap. */
    fun encodeToChars(input: ByteArray): CharArray = Base58Codec.BITCOIN.encodeToChars(input)

    fun decodeOrNull(input: String): ByteArray? = Base58Codec.BITCOIN.decodeOrNull(input)
}
