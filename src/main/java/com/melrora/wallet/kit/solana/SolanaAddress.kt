package com.melrora.wallet.kit.solana

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.Base58

/**
 * Solana addresses. A Solana address is the raw Ed25519 public key, base58
 * encoded — there is no checksum layer, so validity is "decodes to 32 bytes"
 * and nothing more. Program-derived addresses live here because they are
 * addresses; the hash that derives them lives in [Hashes].
 */
object SolanaAddress {
    const val SYSTEM_PROGRAM = "11111111111111111111111111111111"
    const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    const val TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    const val COMPUTE_BUDGET_PROGRAM = "ComputeBudget111111111111111111111111111111"
    const val ASSOCIATED_TOKEN_PROGRAM = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
    const val METAPLEX_METADATA_PROGRAM = "metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s"

    /** The SPL token program ids. */
    val TOKEN_PROGRAMS = setOf(TOKEN_PROGRAM, TOKEN_2022_PROGRAM)

    private val PDA_MARKER = "ProgramDerivedAddress".toByteArray(Charsets.US_ASCII)

    /** The 32-byte key, or null when the string is not a valid address. */
    fun decode(address: String): ByteArray? {
        // A 32-byte key is at most 44 base58 characters, so longer input is refused before
        // decoding.
        if (address.isEmpty() || address.length > 44) return null
        val bytes = Base58.decodeOrNull(address) ?: return null
        return if (bytes.size == 32) bytes else null
    }

    fun encode(key: ByteArray): String {
        require(key.size == 32) { "Solana keys are 32 bytes" }
        return Base58.encode(key)
    }

    fun classify(input: String): AddressValidation {
        val key = decode(input) ?: return AddressValidation.Invalid(AddressError.FORMAT)
        return AddressValidation.Valid(
            address = input,
            solana = SolanaRecipient(key, onCurve = Ed25519.isOnCurve(key)),
        )
    }

    /**
     * A program-derived address: the first of bumps 255..0 that hashes to an
     * off-curve point, so no keypair can ever produce it.
     */
    fun findProgramAddress(seeds: List<ByteArray>, programId: ByteArray): ProgramAddress {
        require(programId.size == 32)
        // Seeds are joined with no separator, so ["ab","c"] and ["a","bc"] derive the same
        // address.
        val seed = seeds.fold(ByteArray(0)) { acc, s -> acc + s }
        // Bumps are tried from 255 downward, so the result is the highest off-curve bump and the
        // same on every caller.
        for (bump in 255 downTo 0) {
            val candidate =
                Hashes.sha256(seed + byteArrayOf(bump.toByte()) + programId + PDA_MARKER)
            if (!Ed25519.isOnCurve(candidate)) {
                return ProgramAddress(candidate, bump)
            }
        }
        // Each bump lands off-curve with roughly even odds, so all 256 failing is not expected in
        // practice.
        error("no program address")
    }

    /**
     * Seed order is owner, token program, mint. A Token-2022 mint needs TOKEN_2022_PROGRAM here,
     * since it yields a different address.
     */
    fun associatedTokenAddress(owner: String, mint: String, tokenProgram: String = TOKEN_PROGRAM): ProgramAddress =
        findProgramAddress(
            listOf(requireKey(owner), requireKey(tokenProgram), requireKey(mint)),
            requireKey(ASSOCIATED_TOKEN_PROGRAM),
        )

    fun metaplexMetadataAddress(mint: String): ProgramAddress {
        val program = requireKey(METAPLEX_METADATA_PROGRAM)
        val seed = "metadata".toByteArray(Charsets.US_ASCII)
        // The metadata program is used both as a seed and as the deriving program.
        return findProgramAddress(listOf(seed, program, requireKey(mint)), program)
    }

    internal fun requireKey(address: String): ByteArray =
        requireNotNull(decode(address)) { "invalid Solana address" }
}
