/*
 * Names the three UTXO explorer APIs a UtxoApi entry may select.
 */
package com.melrora.wallet.kit.chains

enum class UtxoApiKind { ESPLORA, BLOCKBOOK, BLOCKCYPHER }
