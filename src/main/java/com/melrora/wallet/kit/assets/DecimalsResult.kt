package com.melrora.wallet.kit.assets

/**
 * Result of a chain `decimals()` read. On [Error], `value` is the number that was read, if any.
 */
sealed interface DecimalsResult {
    data class Ok(val value: Int) : DecimalsResult
    /**
     * value stays null unless a number was read before failing.
     */
    data class Error(val error: DecimalsError, val value: Int? = null) : DecimalsResult
}
