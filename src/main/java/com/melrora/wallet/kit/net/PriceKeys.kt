package com.melrora.wallet.kit.net

/**
 * Kanoniczne klucze kursów: ID natywne albo klucze kontraktów zawierające `:`.
 */
internal object PriceKeys {

    /** Klucz kontraktu zawiera `:`. */
    fun isContract(key: String): Boolean = ':' in key

    /** Klucz DefiLlama dla klucza cenowego (ID natywne nabierają prefiksu `coingecko:`). */
    fun defiLlama(key: String): String = if (isContract(key)) key else "coingecko:$key"
}
