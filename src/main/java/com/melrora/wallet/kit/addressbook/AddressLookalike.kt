package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.ton.TonAddress

/**
 * Detects addresses that are likely a phishing "look-alike" of one another: the
 * same leading and trailing characters but a different middle.
 *
 * Only the address *body* is compared — the LEADING [EDGE] characters after the
 * network's fixed prefix (`0x`, bech32 `bc1`/`ltc1`, Tron `T`, XRP `r`, TON
 * `UQ`) and the TRAILING [EDGE] characters. For bech32 addresses the edges are
 * taken *after* the prefix, so `bc1…` addresses don't all share their leading edge.
 */
object AddressLookalike {

    /** Leading and trailing body characters that have to match. */
    const val EDGE = 4

    fun isLookalike(family: ChainFamily, a: String, b: String): Boolean {
        // EVM and bech32 addresses are case-insensitive — normalize so a
        // differently-cased address still compares.
        val fold = family == ChainFamily.EVM || bech32Prefix(family, a) != null && bech32Prefix(family, b) != null
        val bodyA = body(family, a).let { if (fold) it.lowercase() else it }
        val bodyB = body(family, b).let { if (fold) it.lowercase() else it }
        if (bodyA == bodyB) return false // the same account, not a look-alike
        // Two non-overlapping 4-character edges need a body of at least 8 characters; shorter
        // bodies never count as look-alikes.
        if (bodyA.length < EDGE * 2 || bodyB.length < EDGE * 2) return false
        // For example, bodies `abcd1234wxyz` and `abcd9999wxyz` match: same first four, same last
        // four, different middle.
        return bodyA.take(EDGE) == bodyB.take(EDGE) && bodyA.takeLast(EDGE) == bodyB.takeLast(EDGE)
    }

    /** The address without the network's fixed prefix. */
    fun body(family: ChainFamily, address: String): String = when (family) {
        // Either case of the hex marker is stripped.
        ChainFamily.EVM -> address.removePrefix("0x").removePrefix("0X")
        ChainFamily.TRON -> address.removePrefix("T")
        ChainFamily.XRP -> address.removePrefix("r")
        // For `bc1qabc` the body is `abc`: the prefix and the one character after it are dropped.
        // A non-bech32 address loses only its first character.
        ChainFamily.BITCOIN, ChainFamily.LITECOIN, ChainFamily.DOGECOIN ->
            // A bech32 prefix (with something after it) strips to the body; any
            // other non-empty address drops its first character.
            bech32Prefix(family, address)
                ?.takeIf { address.length > it.length + 1 }
                ?.let { address.substring(it.length + 1) }
                ?: if (address.isNotEmpty()) address.substring(1) else address
        ChainFamily.SOLANA -> address // base58 leading characters are content
        ChainFamily.TON ->
            // The identity is the ACCOUNT, not the encoding: the same account
            // stored bounceable (`EQ…`) and non-bounceable (`UQ…`) would otherwise
            // compare as two different addresses. So normalize to non-bounceable,
            // then take the body after the `UQ` prefix; an address that can't be
            // parsed falls back to its string.
            (TonAddress.parseOrNull(address)?.nonBounceable ?: address).removePrefix("UQ")
    }

    /** The bech32 prefix of [family] if [address] starts with it — `null` otherwise. */
    private fun bech32Prefix(family: ChainFamily, address: String): String? {
        val prefix = when (family) {
            ChainFamily.BITCOIN -> "bc1"
            ChainFamily.LITECOIN -> "ltc1"
            else -> return null
        }
        // The address is lowercased before matching, so `BC1…` also matches. The lowercase
        // constant is returned, and its length drives the stripping.
        return prefix.takeIf { address.lowercase().startsWith(it) }
    }
}
