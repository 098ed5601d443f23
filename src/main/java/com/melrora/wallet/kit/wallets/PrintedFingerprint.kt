package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.crypto.Mnemonic

/** Derive the fingerprint for a phrase that is being added. */
internal suspend fun printedFingerprint(phrase:Mnemonic):WalletFingerprint=WalletFingerprint.derive(phrase)
