package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.crypto.Mnemonic

/** Derive the fingerprint of a known phrase for duplicate detection. */
internal suspend fun knownFingerprint(mnemonic:Mnemonic):WalletFingerprint=WalletFingerprint.derive(mnemonic)
