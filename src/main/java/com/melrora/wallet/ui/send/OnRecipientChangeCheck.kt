package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.service.WalletService

private class OnRecipientChangeCheck(
    private val service: WalletService,
) : Function2<String, Network?, Network?> {
    /**
     * Hands the typed text and current network to detectNetwork; the result may be null.
     */
    override fun invoke(from: String, current: Network?): Network? = service.detectNetwork(from, current)
}
