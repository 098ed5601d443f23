package com.melrora.wallet.kit.solana

/** An instruction in index form, ready for the wire. */
internal class CompiledInstruction(
    val programIdIndex: Int,
    val accountIndexes: IntArray,
    val data: ByteArray,
)
