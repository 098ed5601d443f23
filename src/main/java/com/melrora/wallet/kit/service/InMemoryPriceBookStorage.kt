package com.melrora.wallet.kit.service

/**
 * An in-memory price-book store holding the last written value in a volatile field.
 */
public class InMemoryPriceBookStorage(initial: String? = null) : PriceBookStorage {
    /**
     * Volatile so a write on one thread is seen by reads on another. There is no other locking.
     */
    @Volatile
    public var value: String? = initial
        private set

    override suspend fun read(): String? = value
    override suspend fun write(value: String) { this.value = value }
    override suspend fun clear() { value = null }
}
