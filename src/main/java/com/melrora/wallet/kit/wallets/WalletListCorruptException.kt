package com.melrora.wallet.kit.wallets

/** The stored wallet list is unreadable. */
class WalletListCorruptException(cause: Throwable? = null) :
    IllegalStateException("stored wallet list is unreadable", cause)
