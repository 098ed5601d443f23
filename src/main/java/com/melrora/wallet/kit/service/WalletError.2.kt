package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.NetworkException

/** Maps a network fault onto the [WalletError] it stands for. */
internal fun NetworkException.toWalletError(): WalletError = when (this) {
    is NetworkException.Offline -> WalletError.Offline
    is NetworkException.Timeout -> WalletError.Timeout
    is NetworkException.Transport,
    is NetworkException.InsecureUrl -> WalletError.ServiceUnavailable
    is NetworkException.Http ->
        if (code == 429) WalletError.RateLimited else WalletError.ServiceUnavailable
    is NetworkException.InvalidResponse -> WalletError.InvalidResponse
    is NetworkException.WrongChain -> WalletError.WrongChain
    is NetworkException.Rpc -> WalletError.NodeRejected(serverMessage)
}

/**
 * Runs a provider call, mapping wire faults onto [WalletError]s. Code that
 * catches a typed [WalletException] matches exhaustively on `error`.
 */
internal suspend inline fun <T> networkCall(block: () -> T): T =
    try {
        block()
    } catch (e: NetworkException) {
        // The NetworkException is kept as the cause, so its detail survives while callers match
        // only on the mapped error.
        throw WalletException(e.toWalletError(), e)
    }
