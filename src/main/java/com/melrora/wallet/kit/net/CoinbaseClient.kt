package com.melrora.wallet.kit.net

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonObject

/** Public Coinbase v2 spot rates, normalized to USD per whole unit of each requested asset. */
class CoinbaseClient(
    private val http: HttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    /**
     * Omits assets whose USD rate is missing, unparseable, or not positive. A missing value is
     * "price unknown", never zero.
     */
    suspend fun usdPrices(symbols: Collection<String>): Map<String, BigDecimal> {
        val response = http.getJson("$baseUrl/exchange-rates?currency=USD", JsonObject.serializer())
        // A malformed envelope fails the whole call, unlike a single missing rate.
        val data = response["data"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("data")
        val rates = data["rates"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("rates")
        // Duplicate symbols are looked up once.
        return symbols.distinct().mapNotNull { symbol ->
            val exchangeRate = rates[symbol]?.bigDecimalOrNull() ?: return@mapNotNull null
            // A rate of 0.0005 units per USD gives 1 / 0.0005 = 2000 USD per unit.
            val price = usdPrice(exchangeRate) ?: return@mapNotNull null
            symbol to price
        }.toMap()
    }

    companion object {
        const val DEFAULT_BASE_URL: String = "https://api.coinbase.com/v2"

        /** Coinbase rates are units of the asset per USD, so invert them. */
        fun usdPrice(rate: BigDecimal): BigDecimal? =
            if (rate.signum() > 0) BigDecimal.ONE.divide(rate, PRECISION) else null

        /**
         * Needed because exact division throws on non-terminating quotients such as 1/3; results
         * keep 20 significant digits.
         */
        val PRECISION = MathContext(20, RoundingMode.HALF_EVEN)
    }
}
