package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.service.WalletService

private class ScanRejectionXrp(
    private val service: WalletService,
) : Function2<String, Network?, Network?> {
    /**
     * Scanned payload goes through the same detectNetwork call; the result may be null.
     */
    override fun invoke(payload: String, current: Network?): Network? = service.detectNetwork(payload, current)
}
