package com.melrora.wallet.kit.service

/** String storage for the persisted price book. */
interface PriceBookStorage {
    /**
     * A null result means no price book is stored.
     */
    suspend fun read(): String?
    suspend fun write(value: String)
    suspend fun clear()
}
