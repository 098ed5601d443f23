package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeField

/**
 * Outcome of strict-parsing every field of a [FeeMarket]'s custom-fee inputs. Exactly one of two
 * shapes: the whole set parsed ([fee] non-null, no [errors]), or it didn't ([fee] null, [errors] keyed
 * per field).
 */
data class CustomFeeParse(
    val fee: CustomFee?,
    val errors: Map<CustomFeeField, CustomFeeInputError>,
)
