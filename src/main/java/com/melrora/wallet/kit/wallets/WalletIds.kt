/*
 * Creates and checks wallet ids in lowercase hyphenated UUID form, and converts them to and from
 * 32-character hex without hyphens.
 */
package com.melrora.wallet.kit.wallets

import java.util.UUID

/** Stable, seed-free, name-free wallet IDs: a lowercase random UUID. */
object WalletIds {
    private val CANONICAL = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
    )
    private val COMPACT = Regex("[0-9a-f]{32}")

    fun newId(): String = UUID.randomUUID().toString().lowercase()

    fun isValid(id: String): Boolean = CANONICAL.matches(id)

    /** The hyphen-stripped form of a valid id. */
    fun compact(id: String): String {
        // Throws IllegalArgumentException for anything not matching CANONICAL, including uppercase
        // hex.
        require(isValid(id)) { "invalid wallet id" }
        return id.replace("-", "")
    }

    fun fromCompact(hex: String): String? {
        // Returns null rather than throwing, and reinserts hyphens at the 8-4-4-4-12 boundaries so
        // the result passes isValid.
        if (!COMPACT.matches(hex)) return null
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" +
            hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
    }
}
