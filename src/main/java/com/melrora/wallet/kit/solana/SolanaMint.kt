package com.melrora.wallet.kit.solana

/**
 * A parsed Solana mint account: its owning token program, its decimals and its Token-2022
 * extensions keyed by extension type.
 *
 * Every extension is checked against [SolanaMints.allowed]:
 * - extension types outside the known set, and the known but always rejected types, fail.
 * - transfer fee config: accepted only as a 108-byte payload whose bytes 88-89 and 106-107 are zero.
 * - default account state: accepted only as a single byte equal to 1.
 * - transfer hook: accepted only as a 64-byte payload whose second 32-byte half is all zero.
 * - pausable: accepted only as a 33-byte payload whose last byte is zero.
 * - every other known type is accepted.
 */
class SolanaMint(
    /** The token program that owns the mint account. */
    val program: String,
    val decimals: Int,
    val extensions: Map<Int, ByteArray>,
) {

    /**
     * Any owner other than this one program address reads as false, including the other accepted
     * token program.
     */
    val isToken2022: Boolean get() = program == "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"

    /** The lowest extension type that fails the allow-list, or null if the mint is acceptable. */
    val policyViolation: Int?
        get() = extensions.entries.sortedBy { it.key }
            .firstOrNull { !SolanaMints.allowed(it.key, it.value) }?.key

    /**
     * Extension payloads are left out of the text form; only program and decimals print.
     */
    override fun toString(): String = "SolanaMint($program, $decimals)"
}
