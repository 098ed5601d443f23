package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.ton.TonAddress

import java.math.BigInteger

/** One jetton wallet: its address, its master, and the raw balance. */
public class TonJettonWallet(
    public val address: TonAddress,
    public val master: TonAddress,
    public val balance: BigInteger,
)
