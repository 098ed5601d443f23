/*
 * Pairs a UTXO API dialect with the base URL it is called at.
 */
package com.melrora.wallet.kit.chains

data class UtxoApi(val kind: UtxoApiKind, val baseUrl: String)
