package com.melrora.wallet.ui.send

import java.math.BigDecimal

/**
 * Dışarıdan gelen (taranan) ödeme isteği.
 */
data class ScannedPayment(
    val address: String,
    val amount: BigDecimal? = null,
    val destinationTag: Long? = null,
    val comment: String? = null,
    val references: List<String> = emptyList(),
    val label: String? = null,
    val message: String? = null,
)
