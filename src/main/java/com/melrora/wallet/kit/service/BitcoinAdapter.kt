package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.NetworkException

/** Lowercase fragments of the errors nodes send when the original is already spent or chained. */
private val ORIGINAL_CONFIRMED_MARKERS =
    listOf("missingorspent", "missing-inputs", "missing inputs", "nonce too low")

/**
 * A `sendrawtransaction` failure split: a node that positively rejected the transaction is a
 * [BroadcastResult.Rejected] - the transaction did not go out. A network failure that may have
 * left the request on the wire is Unknown.
 */
fun broadcastFailure(e: NetworkException, signed: SignedTransaction): BroadcastResult =
    when (e) {
        is NetworkException.Rpc -> {
            // The one node REJECTION we recognise: a replace-by-fee attempt whose original is
            // already spent or chained under. That is the original having confirmed - there
            // is nothing left to replace - so say so instead of echoing the raw server error.
            val alreadyConfirmed = signed.prepared.summary.replacement != null &&
                ORIGINAL_CONFIRMED_MARKERS.any {
                    // A null serverMessage makes this false, so a node error with no message is
                    // never read as a confirmed original. Matching ignores case.
                    e.serverMessage?.contains(it, ignoreCase = true) == true
                }
            // The same markers on a plain send, where replacement is null, stay a NodeRejected
            // error carrying the server text.
            val error = if (alreadyConfirmed) {
                WalletError.ReplacementUnavailable(
                    ReplacementUnavailableReason.ALREADY_CONFIRMED
                )
            } else WalletError.NodeRejected(e.serverMessage)
            // The raw server message is passed along even when it has been mapped to
            // ALREADY_CONFIRMED, so the node's own wording is kept.
            BroadcastResult.Rejected(error, e.serverMessage)
        }
        // Refused before anything left the device.
        is NetworkException.Offline, is NetworkException.InsecureUrl ->
            BroadcastResult.Rejected(e.toWalletError(), null)

        // A definite 4xx rejection - except 408 and 429, where the client cannot know whether
        // the transaction went out. Any other status may also have sent it.
        is NetworkException.Http ->
            if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                BroadcastResult.Rejected(e.toWalletError(), null)
            } else BroadcastResult.Unknown(signed.hash, signed.explorerUrl)

        // Any of these may have sent the transaction.
        is NetworkException.Timeout, is NetworkException.Transport,
        is NetworkException.InvalidResponse ->
            BroadcastResult.Unknown(signed.hash, signed.explorerUrl)

        // Authoritatively not this chain.
        is NetworkException.WrongChain -> BroadcastResult.Rejected(WalletError.WrongChain, null)
    }
