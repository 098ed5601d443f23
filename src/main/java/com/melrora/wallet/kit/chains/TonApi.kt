/*
 * Pairs a TON API dialect with the base URL it is called at.
 */
package com.melrora.wallet.kit.chains

data class TonApi(val kind: TonApiKind, val baseUrl: String)
