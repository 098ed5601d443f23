/*
 * Suspending helper that passes the given id to the store's delete call, returning its result.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore

internal suspend fun deleteSweptWallet(store:AssetSelectionStore,id:String)=store.delete(id)
