package com.melrora.wallet.kit.solana

/** A single on-chain instruction: a program plus the accounts it touches. */
internal class SolanaInstruction(
    val programId: ByteArray,
    val accounts: List<AccountMeta>,
    val data: ByteArray,
) {
    /**
     * Every program id must be a 32-byte key, or construction throws.
     */
    init {
        require(programId.size == 32)
    }

    constructor(programId: String, accounts: List<AccountMeta>, data: ByteArray) :
        this(SolanaAddress.requireKey(programId), accounts, data)

    /** @return a copy with [extra] appended to the account list. */
    fun withAccounts(extra: List<AccountMeta>): SolanaInstruction =
        SolanaInstruction(programId, accounts + extra, data)

    /**
     * Prints only the program id, not the accounts or data.
     */
    override fun toString(): String = "SolanaInstruction(${SolanaAddress.encode(programId)})"
}
