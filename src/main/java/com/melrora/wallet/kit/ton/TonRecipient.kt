/*
 * Pairs a TON address with an optional bounce flag that is treated as true when unset.
 */
package com.melrora.wallet.kit.ton

data class TonRecipient(
    val address: TonAddress,
    val bounceableFlag: Boolean?,
) {
    val bounceable: Boolean get() = bounceableFlag ?: true
}
