package com.melrora.wallet.ui.wallets

/**
 * One move of the row [name] at [position], stamped with [serial].
 */
data class WalletMove(val name: String, val position: Int, val serial: Long)
