package com.melrora.wallet.ui.components

/**
 * What a portfolio screen shows under the total. [change] is the period delta, with
 * [changeSign] giving its direction.
 */
data class HeroBalance(
  val total: String?,
  val change: String? = null,
  val changeDescription: String? = null,
  val changeSign: Int = 0,
  val loading: Boolean = false,
  val pricesUnavailable: Boolean = false,
)
