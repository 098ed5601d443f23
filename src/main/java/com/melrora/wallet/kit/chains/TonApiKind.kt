/*
 * Names the two TON HTTP API dialects a TonApi entry may use.
 */
package com.melrora.wallet.kit.chains

enum class TonApiKind { TONCENTER_V3, TONAPI_V2 }
