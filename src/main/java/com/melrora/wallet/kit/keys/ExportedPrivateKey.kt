package com.melrora.wallet.kit.keys

import com.melrora.wallet.kit.crypto.DerivationPath

/**
 * A private key exported to the user's side: [row] in the derivation [path], already
 * encoded as [chars] (native format, see [PrivateKeys]). The raw bytes never sit in
 * the SDK after the encoding.
 *
 * [chars] is held as given (not a copy) — the caller holds it as long as it
 * keeps the instance and calls [wipe] when done.
 */
class ExportedPrivateKey internal constructor(
    val row: PrivateKeyRow,
    val path: DerivationPath,
    private val chars: CharArray,
) {
    val length: Int = chars.size

    var isWiped = false
        private set

    /**
     * The encoded key as a String. The String lives until GC, is immutable and
     * cannot be erased — avoid Strings in user flows.
     * @throws IllegalStateException after [wipe]
     */
    fun reveal(): String {
        check(!isWiped) { "private key was wiped" }
        return String(chars)
    }

    /** Overwrites the CharArray. Strings returned by [reveal] earlier are not affected. */
    fun wipe() {
        chars.fill('\u0000')
        isWiped = true
    }

    /** Deliberately without the key material — log-safe. */
    override fun toString(): String = "ExportedPrivateKey(${row.id})"
}
