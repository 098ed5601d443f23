package com.melrora.wallet.kit.service

/** Carries a [WalletError] through code that cannot return one. */
class WalletException(val error: WalletError, cause: Throwable? = null) :
    Exception(error.toString(), cause)
