package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import java.math.BigInteger

/** An account's balance in base units. */
suspend fun UtxoBackend.balanceOf(account: Account): BigInteger = balance(account.address)
