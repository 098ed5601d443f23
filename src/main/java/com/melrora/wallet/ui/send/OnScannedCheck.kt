package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.service.WalletService

private class OnScannedCheck(
    private val service: WalletService,
) : Function2<String, Network?, Network?> {
    /**
     * Same detection as typed input, applied to scanned text; the result may be null.
     */
    override fun invoke(from: String, current: Network?): Network? = service.detectNetwork(from, current)
}
