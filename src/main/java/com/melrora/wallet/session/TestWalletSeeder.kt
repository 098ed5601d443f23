package com.melrora.wallet.session

/**
 * Test-only seam for creating known wallets.
 */
interface TestWalletSeeder {
    /** Seeds a known wallet when requested; returns whether one was seeded. */
    suspend fun seedIfRequested(): Boolean
}
