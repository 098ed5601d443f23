package com.melrora.wallet.data

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets

/** Resolves an asset id to its [Asset] through [Assets.byId]. */
internal class AssetByIdFunction(private val assets: Assets) : (String) -> Asset? {
    /**
     * Unknown ids get whatever Assets.byId does, and nothing is cached here.
     */
    override fun invoke(id: String): Asset? = assets.byId(id)
}
