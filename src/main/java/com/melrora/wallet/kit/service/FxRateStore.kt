package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.FxRates

/**
 * Persistence for FX rates: `load` restores the last saved [FxRates]; `save` overwrites them.
 */
public interface FxRateStore {
    /**
     * Null means there are no saved rates to restore.
     */
    public suspend fun load(): FxRates?
    public suspend fun save(rates: FxRates)
}
