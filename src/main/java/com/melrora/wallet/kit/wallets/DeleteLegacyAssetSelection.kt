/*
 * Suspending helper that delegates to the store's deleteLegacy call and returns its result.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore

internal suspend fun deleteLegacyAssetSelection(store:AssetSelectionStore)=store.deleteLegacy()
