package com.melrora.wallet.kit.solana

/** A token's name and symbol as read from its metadata. */
class MintMetadata(val name: String, val symbol: String)
