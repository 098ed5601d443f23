/*
 * Reasons a coin selection can fail.
 */
package com.melrora.wallet.kit.bitcoin

enum class CoinSelectionError { INSUFFICIENT_FUNDS, AMOUNT_BELOW_DUST }
