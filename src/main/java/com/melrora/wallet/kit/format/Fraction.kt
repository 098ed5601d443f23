/*
 * Holds exact rationals as reduced BigInteger pairs. Every arithmetic operator except negation
 * sends its raw cross-products through the companion's of, which divides out the gcd, moves any
 * sign onto the numerator and collapses zero to the shared ZERO. Equality and hashing compare the
 * stored pair field by field, which is sound only because every value is kept reduced. Rounding
 * and floorLog10 read the exact numerator and denominator without going through floating point.
 */
package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Exact rational number over [BigInteger].
 *
 * Arithmetic is exact (no binary floating point). Values built through [of] are
 * kept in lowest terms with a positive denominator. Zero is the single canonical
 * `0/1`. Construction owns normalization.
 */
class Fraction private constructor(
    val numerator: BigInteger,
    val denominator: BigInteger,
) : Comparable<Fraction> {
    val signum: Int get() = numerator.signum()
    val isZero: Boolean get() = numerator.signum() == 0

    /**
     * This is cross-multiplication, for example 1/2 + 1/3 = (3 + 2)/6. The product is not reduced
     * first, and of normalizes it.
     */
    operator fun plus(other: Fraction): Fraction = of(
        numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
        denominator.multiply(other.denominator),
    )

    operator fun minus(other: Fraction): Fraction = of(
        numerator.multiply(other.denominator).subtract(other.numerator.multiply(denominator)),
        denominator.multiply(other.denominator),
    )

    operator fun times(other: Fraction): Fraction = of(
        numerator.multiply(other.numerator),
        denominator.multiply(other.denominator),
    )

    /**
     * of turns a negative divisor's sign into a negative numerator, so 1/2 ÷ -1/3 gives -3/2.
     */
    operator fun div(other: Fraction): Fraction {
        require(!other.isZero) { "division by zero" }
        return of(numerator.multiply(other.denominator), denominator.multiply(other.numerator))
    }

    /**
     * Skips of because negating the numerator keeps the pair reduced with a positive denominator,
     * and ZERO negates to itself.
     */
    operator fun unaryMinus(): Fraction = Fraction(numerator.negate(), denominator)

    fun abs(): Fraction = if (numerator.signum() < 0) unaryMinus() else this

    /** Rounds to [scale] fractional digits under [mode]. */
    fun round(scale: Int, mode: RoundingMode = RoundingMode.HALF_EVEN): BigDecimal =
        BigDecimal(numerator).divide(BigDecimal(denominator), scale, mode)

    /**
     * `floor(log10 |value|)` exactly, via a digit-count estimate adjusted by
     * exact magnitude comparisons.
     */
    fun floorLog10(): Int {
        require(!isZero) { "log of zero" }
        val n = numerator.abs()
        val d = denominator
        // The digit-length difference is only a starting guess. For 1/3 it starts at 0, and since
        // 1 < 3·10^0 the first loop lowers it to -1, where 10 ≥ 3 holds.
        var exponent = n.toString().length - d.toString().length
        // Nudge until exact: floor(log10) = k  <=>  d*10^k <= n < d*10^(k+1).
        while (!floorLog10AtLeast(n, d, exponent)) exponent--
        while (floorLog10AtLeast(n, d, exponent + 1)) exponent++
        return exponent
    }

    /**
     * Tests |value| ≥ 10^exp, using only integer products: for a negative exp it scales n up
     * instead of dividing d.
     */
    private fun floorLog10AtLeast(n: BigInteger, d: BigInteger, exp: Int): Boolean =
        if (exp >= 0) n >= d.multiply(BigInteger.TEN.pow(exp))
        else n.multiply(BigInteger.TEN.pow(-exp)) >= d

    /**
     * Cross-multiplying preserves the order only because both denominators are positive.
     */
    override fun compareTo(other: Fraction): Int =
        numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator))

    override fun equals(other: Any?): Boolean =
        other is Fraction && other.numerator == numerator && other.denominator == denominator

    override fun hashCode(): Int = numerator.hashCode() * 31 + denominator.hashCode()

    override fun toString(): String = "$numerator/$denominator"

    companion object {
        val ZERO = Fraction(BigInteger.ZERO, BigInteger.ONE)
        val ONE = Fraction(BigInteger.ONE, BigInteger.ONE)
        val HUNDRED = Fraction(BigInteger.valueOf(100), BigInteger.ONE)

        /**
         * For example, of(4, -6) divides by gcd 2 to give 2/-3, and the sign flip yields -2/3.
         */
        fun of(numerator: BigInteger, denominator: BigInteger = BigInteger.ONE): Fraction {
            require(denominator.signum() != 0) { "zero denominator" }
            if (numerator.signum() == 0) return ZERO
            val g = numerator.gcd(denominator)
            var n = numerator / g
            var d = denominator / g
            if (d.signum() < 0) {
                n = n.negate()
                d = d.negate()
            }
            return Fraction(n, d)
        }

        /** Exact value of a [BigDecimal]: unscaled value over `10^scale` (or times `10^-scale`). */
        fun of(value: BigDecimal): Fraction =
            if (value.scale() >= 0) of(value.unscaledValue(), BigInteger.TEN.pow(value.scale()))
            else of(value.unscaledValue() * BigInteger.TEN.pow(-value.scale()))
    }
}
