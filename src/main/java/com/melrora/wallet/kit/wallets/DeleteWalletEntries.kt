package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore

/** Drop the asset entries stored for a deleted wallet. */
internal suspend fun deleteWalletEntries(store:AssetSelectionStore,walletId:String)=store.delete(walletId)
