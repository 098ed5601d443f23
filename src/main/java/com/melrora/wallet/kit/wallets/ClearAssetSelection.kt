/*
 * Suspending helper that hands clearing to the given asset selection store's clear call.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore

internal suspend fun clearAssetSelection(store:AssetSelectionStore)=store.clear()
