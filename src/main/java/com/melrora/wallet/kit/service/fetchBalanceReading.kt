package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * One balance read while holding a [slots] permit. A token asset is read through its contract, anything else
 * as the node balance; a network failure is reported per asset instead of failing the whole read.
 */
internal suspend fun fetchBalanceReading(
    slots: Semaphore,
    asset: Asset,
    adapter: TronAdapter,
    owner: String,
): Pair<Asset, BalanceReading> =
    slots.withPermit {
        // Only NetworkException becomes an error reading; any other exception escapes, and
        // withPermit still releases the permit.
        val reading = try {
            val balance =
                if (asset.isToken) adapter.tron.trc20BalanceOf(owner, asset.contract!!)
                else adapter.tron.nodeBalance(owner)
            BalanceReading(amount = balance)
        } catch (e: NetworkException) {
            // A failed read still yields an entry for the asset, with a null balance.
            BalanceReading(amount = null, error = e.toWalletError())
        }
        asset to reading
    }
