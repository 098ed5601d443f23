package com.melrora.wallet.kit.format

import java.math.BigInteger

public sealed interface AmountParseResult {
    /** [baseUnits] = digits concatenated, fraction zero-padded to `decimals` (fraction DIGITS never rounded). */
    public data class Valid(val baseUnits: BigInteger) : AmountParseResult
    /**
     * Holds only the first failed check; later problems in the text are not reported.
     */
    public data class Invalid(val error: AmountParseError) : AmountParseResult
}
