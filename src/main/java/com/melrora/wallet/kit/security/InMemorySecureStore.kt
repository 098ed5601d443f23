package com.melrora.wallet.kit.security

import java.util.concurrent.ConcurrentHashMap

/**
 * A non-Android [SecureStore]: it zeroizes the bytes it stored when they are replaced,
 * deleted or cleared, but it is **not** hardware-backed. It is for JVM tests and
 * previews only — secrets live on the heap and a process dump would reveal them.
 *
 * Entry reads and writes are individually thread-safe, but `write` always overwrites:
 * callers that enforce a "write only if absent" contract must serialize access
 * externally.
 */
internal class InMemorySecureStore : SecureStore {
    private val entries = ConcurrentHashMap<String, ByteArray>()

    /**
     * Returns a copy so a caller zeroing or editing the result leaves the stored bytes intact.
     */
    override suspend fun read(key: String): ByteArray? = entries[key]?.copyOf()

    override suspend fun write(key: String, value: ByteArray) {
        // Stores a copy the caller cannot wipe; put returns any replaced array, which is zeroized.
        entries.put(key, value.copyOf())?.fill(0)
    }

    override suspend fun delete(key: String) {
        entries.remove(key)?.fill(0)
    }

    override suspend fun clear() {
        // Zeroize first, because clear only drops the references.
        entries.values.forEach { it.fill(0) }
        entries.clear()
    }

    override suspend fun keys(): Set<String> = entries.keys.toSet()
}
