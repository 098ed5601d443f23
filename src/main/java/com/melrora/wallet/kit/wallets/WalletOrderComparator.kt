package com.melrora.wallet.kit.wallets

/** Sorts wallets by their user-defined order. */
internal val WalletOrderComparator:Comparator<WalletInfo> =compareBy<WalletInfo > {it.order }
