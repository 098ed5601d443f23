/*
 * Defines the closed set of failures the wallet service reports and maps network-layer faults onto
 * them. Each NetworkException subtype maps to exactly one WalletError case. networkCall wraps a
 * provider block so that a NetworkException leaves it as a WalletException carrying the mapped
 * error, with the original exception passed along.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.tron.TronVerificationError
import java.math.BigInteger

/**
 * Because the interface is sealed, a `when` expression over a WalletError needs no else branch,
 * and a new case makes such matches fail to compile until they handle it.
 */
sealed interface WalletError {
    data class InvalidAddress(val error: AddressError, val detectedNetwork: Network?) : WalletError
    /**
     * The optional fields default to null, so a violation carries only whichever of amount, tag or
     * detail applies to its rule.
     */
    data class SendRuleViolation(
        val rule: SendRule,
        val amount: BigInteger? = null,
        val tag: Long? = null,
        val detail: String? = null,
    ) : WalletError
    data object WrongChain : WalletError
    data object PreparedTransactionExpired : WalletError
    data class TransactionVerificationFailed(val reason: TronVerificationError) : WalletError
    data object AmountZero : WalletError
    data class AmountBelowDust(val minimum: BigInteger) : WalletError
    data class InvalidCustomFee(val issues: List<CustomFeeIssue>) : WalletError
    data class InsufficientFunds(val asset: Asset) : WalletError
    data object BalanceBelowFee : WalletError
    data object InsufficientFundsWithFee : WalletError
    data class InsufficientFeeBalance(val feeAsset: Asset) : WalletError
    data object FeeTooHigh : WalletError
    data class ReplacementUnavailable(val reason: ReplacementUnavailableReason) : WalletError
    data object HighFeeNotConfirmed : WalletError
    data class NodeRejected(val message: String?) : WalletError
    data object InvalidResponse : WalletError
    data object Offline : WalletError
    data object RateLimited : WalletError
    data object Timeout : WalletError
    data object ServiceUnavailable : WalletError
    data object SigningFailed : WalletError
}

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
        // Since networkCall is inline, the block's body is inlined into the suspending caller and
        // may itself call suspend functions.
        block()
    } catch (e: NetworkException) {
        // Only NetworkException is caught; any other exception from the block propagates
        // unchanged. For example, Http with code 429 becomes RateLimited, while 503 becomes
        // ServiceUnavailable.
        throw WalletException(e.toWalletError(), e)
    }
