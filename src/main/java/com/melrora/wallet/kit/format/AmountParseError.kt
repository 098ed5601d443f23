/*
 * Lists why AmountParser rejects input: blank text, malformed text, or too many fraction digits.
 */
package com.melrora.wallet.kit.format

public enum class AmountParseError { EMPTY, INVALID, TOO_MANY_DECIMALS }
