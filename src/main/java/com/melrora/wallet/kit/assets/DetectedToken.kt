package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import java.math.BigInteger

/**
 * A token found by detection with its balance. [asset] is the usable [Asset] when one is known.
 */
data class DetectedToken(
    val network: Network,
    val contract: String?,
    val balance: BigInteger,
    val asset: Asset?,
)
