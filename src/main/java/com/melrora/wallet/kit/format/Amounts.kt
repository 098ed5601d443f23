/*
 * Converts between integer base units and decimals by shifting the point by `decimals` places,
 * e.g. 2048 with 2 gives 20.48.
 */
package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.math.BigInteger

public object Amounts {
    public fun toDecimal(baseUnits: BigInteger, decimals: Int): BigDecimal =
        BigDecimal(baseUnits, decimals)

    /**
     * Throws ArithmeticException if fraction digits remain after the shift.
     */
    public fun toBaseUnits(amount: BigDecimal, decimals: Int): BigInteger =
        amount.movePointRight(decimals).toBigIntegerExact()
}
