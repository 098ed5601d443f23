/*
 * Suspending helper returning the store's wallet ids as a Set, so no id appears twice.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore

internal suspend fun walletIdsOf(store:AssetSelectionStore):Set<String > = store.walletIds()
