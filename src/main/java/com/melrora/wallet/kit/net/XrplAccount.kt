package com.melrora.wallet.kit.net

import java.math.BigInteger

/**
 * Facts about an XRPL account: the balance, the owner count, the sequence and the account flags.
 */
internal data class XrplAccount(
    val balance: BigInteger,
    val ownerCount: Long,
    val sequence: Long,
    val requireDestinationTag: Boolean,
    val depositAuth: Boolean,
    val disallowIncomingXrp: Boolean,
    val disableMasterKey: Boolean,
)
