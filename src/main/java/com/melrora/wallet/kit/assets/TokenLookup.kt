package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Network
import java.math.BigInteger

/** Outcome of a token lookup at a caller-supplied address. */
public sealed interface TokenLookup {
    /**
     * possibleImpostor normalizes the symbol again on every read. toCustomToken copies symbol,
     * name and decimals from the verdict and takes the timestamp from the caller.
     */
    public data class Found(
        public val network: Network,
        public val contract: String,
        public val verdict: TokenVerdict.Ok,
        /** Raw-unit balance, if known. */
        public val balance: BigInteger?,
        /** Token program the token is declared under, or `null` where none applies. */
        public val tokenProgram: String? = null,
    ) : TokenLookup {
        /** Whether the symbol normalizes to one of the protected symbols. */
        public val possibleImpostor: Boolean get() = ImpostorSymbols.isProtected(verdict.symbol)

        /** The [CustomToken] to persist if the user commits to importing this token. */
        public fun toCustomToken(nowMillis: Long): CustomToken = CustomToken(
            networkId = network.id,
            contract = contract,
            symbol = verdict.symbol,
            name = verdict.name,
            decimals = verdict.decimals,
            addedAtMillis = nowMillis,
            tokenProgram = tokenProgram,
        )
    }

    /**
     * Wraps the rejected verdict so its rejection reason reaches the caller.
     */
    public data class Rejected(public val verdict: TokenVerdict.Rejected) : TokenLookup
    public data object NotContract : TokenLookup
}
