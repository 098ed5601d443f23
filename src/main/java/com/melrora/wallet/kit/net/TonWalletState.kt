package com.melrora.wallet.kit.net

import java.math.BigInteger

public class TonWalletState(
    public val balance: BigInteger,
    public val seqno: Long?,
    public val status: TonAccountStatus,
    /** Index of the API this read came from. */
    public val apiIndex: Int = 0,
) {
    /**
     * Prints only the status; balance, seqno and apiIndex are left out.
     */
    override fun toString(): String = "TonWalletState(${status})"
}
