/*
 * Result of checking a mint: the accepted mint, or why refused.
 */
package com.melrora.wallet.kit.solana

/** Mint identity check outcome. */
internal sealed interface MintParse {
    class Ok(val mint: SolanaMint) : MintParse

    data class Refused(val problem: MintProblem) : MintParse
}
