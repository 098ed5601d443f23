/*
 * Result of verify: the decoded transaction, or one error code.
 */
package com.melrora.wallet.kit.tron

internal sealed interface TronVerification {
    class Verified(val raw: TronRawTransaction) : TronVerification

    data class Rejected(val error: TronVerificationError) : TronVerification
}
