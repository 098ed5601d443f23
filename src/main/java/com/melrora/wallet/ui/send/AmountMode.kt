/*
 * Selects whether a typed amount is read as asset units or fiat.
 */
package com.melrora.wallet.ui.send

enum class AmountMode { ASSET, FIAT }
