package com.melrora.wallet.kit.net

import java.math.BigInteger

import kotlinx.serialization.json.JsonElement

/**
 * A simulation result: the RPC `error` (a JSON value, null on success) plus compute usage.
 * [feePayerLamportsBefore]/[feePayerLamportsAfter] are the fee payer's lamports around the run.
 */
public class SolanaSimulation(
    public val error: JsonElement?,
    public val unitsConsumed: Long?,
    public val feePayerLamportsAfter: BigInteger?,
    public val feePayerLamportsBefore: BigInteger?,
) {
    /**
     * The string shows only whether error is null; usage and fee payer balances are left out.
     */
    override fun toString(): String = "SolanaSimulation(ok=${error == null})"
}
