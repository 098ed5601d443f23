/*
 * Enumerates eight history-source kinds as plain enum constants, NONE among them.
 */
package com.melrora.wallet.kit.chains

enum class HistoryKind { ESPLORA, BLOCKSCOUT, TRONGRID, XRPL, BLOCKBOOK, SOLANA_RPC, TONCENTER, NONE }
