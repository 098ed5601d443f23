package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset

import java.math.BigInteger

/** A balance for a single asset. */
data class AssetBalance(
    val asset: Asset,
    val amount: BigInteger?,
    val error: WalletError? = null,
    val frozen: Boolean = false,
)
