package com.melrora.wallet.kit.net

/**
 * Rodzaje źródeł kursów; [id] odpowiada polu `id` w konfiguracji kursów.
 */
enum class PriceSourceKind(val id: String) {
    COINGECKO("coingecko"),
    DEFILLAMA("defillama"),
    COINBASE("coinbase");

    companion object {
        /**
         * Matching is exact and case-sensitive; unknown ids yield null.
         */
        fun fromId(id: String): PriceSourceKind? = entries.firstOrNull { it.id == id }
    }
}
