package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeEvaluation
import com.melrora.wallet.kit.service.FeeMarket
import com.melrora.wallet.kit.service.FeeOption

/**
 * Inputs for editing a custom fee: the fee market, the assets, the fee options,
 * an optional recommended fee and the function that evaluates a custom fee.
 */
class CustomFeeContext(
    val market: FeeMarket,
    val asset: Asset,
    val feeAsset: Asset,
    val options: List<FeeOption>,
    val recommended: CustomFee?,
    val evaluate: (CustomFee) -> CustomFeeEvaluation,
)
