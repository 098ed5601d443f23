package com.melrora.wallet.kit.format

/**
 * A supported fiat currency, loaded from [FiatTable].
 *
 * [decimals] are the currency's minor units; [native], [popular] and [fallbackFx] are flags
 * taken from the table.
 */
class FiatCurrency private constructor(
    val code: String,
    val decimals: Int,
    val native: Boolean,
    val popular: Boolean,
    val fallbackFx: Boolean,
) {
    /**
     * lowercase() is locale-invariant, so the code comes out the same whatever the device locale.
     */
    val coinGeckoCode: String get() = code.lowercase()

    /**
     * Identity is the code alone; decimals and the flags take no part in equality or hashing.
     */
    override fun equals(other: Any?): Boolean = other is FiatCurrency && other.code == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String = code

    companion object {
        internal fun create(
            code: String,
            decimals: Int,
            native: Boolean,
            popular: Boolean,
            fallbackFx: Boolean,
        ): FiatCurrency = FiatCurrency(code, decimals, native, popular, fallbackFx)

        /**
         * Must stay above the properties below: companion initializers run in order, and every one
         * of them reads the table.
         */
        private val table: FiatTable = FiatTable.load()

        /** Every supported fiat, in table order. */
        val all: List<FiatCurrency> = table.currencies

        /** All currencies list (same as [all]). */
        val entries: List<FiatCurrency> get() = all

        /** Fiat FX-rate cache lifetime in milliseconds, from the table. */
        val fxCacheMillis: Long = table.fxCacheHours * (60 * 60 * 1000L)

        /** The fallback display currency, from the table. */
        val DEFAULT: FiatCurrency = all.first { it.code == table.defaultCode }

        // Named accessors for the defaults used across the module.
        val USD: FiatCurrency = require("USD")
        val EUR: FiatCurrency = require("EUR")
        val RUB: FiatCurrency = require("RUB")
        val UAH: FiatCurrency = require("UAH")
        val RON: FiatCurrency = require("RON")
        val MDL: FiatCurrency = require("MDL")
        val CNY: FiatCurrency = require("CNY")
        val INR: FiatCurrency = require("INR")

        /** Case-insensitive lookup by ISO 4217 code; `null` if it isn't supported. */
        fun fromCode(code: String): FiatCurrency? =
            all.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

        /**
         * Throws NoSuchElementException when the code is absent from the table, which fails the
         * whole companion initialization.
         */
        private fun require(code: String): FiatCurrency =
            all.first { it.code == code }
    }
}
