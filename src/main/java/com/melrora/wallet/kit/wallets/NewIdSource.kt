package com.melrora.wallet.kit.wallets

/** Bridges [WalletIds.newId] to a `() -> String` id source. */
internal fun newIdSource(walletIds: WalletIds): () -> String = walletIds::newId
