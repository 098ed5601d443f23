package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.crypto.Mnemonic

/** Derive a wallet's fingerprint from its phrase. */
internal suspend fun fingerprintOf(mnemonic:Mnemonic):WalletFingerprint=WalletFingerprint.derive(mnemonic)
