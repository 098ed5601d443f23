package com.melrora.wallet.session

import com.melrora.wallet.kit.service.AssetBalance
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import java.util.concurrent.CancellationException

/**
 * Splits per-asset balance failures by whether they belong to a single
 * unavailable network or to an individual asset.
 */
fun errorsOf(balances: List<AssetBalance>): Pair<Map<String, WalletError>, Map<String, WalletError>> {
    // A null amount marks a failed balance; the error is read only from these entries.
    val failed = balances.filter { it.amount == null }
    // A network counts as failed only when every balance on it failed: 3 of 3 gives one network
    // error, 2 of 3 gives two asset errors.
    val fullyFailedNetworks = failed
        .groupBy { it.asset.network.id }
        .filter { (network, unavailable) -> unavailable.size == balances.count { it.asset.network.id == network } }
        .mapValues { (_, unavailable) -> unavailable.first().error ?: WalletError.ServiceUnavailable }
    // Assets on a fully failed network are left out, so each failure is reported once.
    val perAsset = failed
        .filterNot { fullyFailedNetworks.containsKey(it.asset.network.id) }
        .associate { it.asset.id to (it.error ?: WalletError.InvalidResponse) }
    return fullyFailedNetworks to perAsset
}

/**
 * Runs [block] and wraps its outcome in a [Result]. Cancellation is rethrown;
 * any other exception becomes a failure.
 */
suspend fun <T> walletResult(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of becoming a failure result.
        throw cancellation
    } catch (e: Exception) {
        Result.failure(e)
    }

fun Throwable.toWalletError(): WalletError = (this as? WalletException)?.error
    ?: WalletError.ServiceUnavailable
