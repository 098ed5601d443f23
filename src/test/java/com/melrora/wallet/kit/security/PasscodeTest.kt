/*
 * Runs PasscodeManager over an in-memory secure store, with a LockoutPolicy driven by a fake
 * boot-time clock and a fake wall clock. The tests move the clocks to check attempt counts,
 * growing lockouts, lockouts that survive a reboot, and storage of one mnemonic per wallet in
 * WalletVault.
 */
package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.FakeClock
import com.melrora.wallet.kit.FakeMonotonicClock
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.wallets.WalletIds
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test

class PasscodeTest {
    private val boot = FakeMonotonicClock(elapsed = 500_000)
    private val wall = FakeClock(1_000_000)
    private val store = InMemorySecureStore()
    private val passcodes = PasscodeManager(store, PasscodeHasher(), LockoutPolicy(boot, wall))
    private val right = "482915".toCharArray()
    private val wrong = "111111".toCharArray()

    @Test fun setAndVerify() = runTest {
        assertFalse(passcodes.isSet())
        passcodes.set(right)
        assertEquals(PasscodeCheck.Success, passcodes.verify(right))
        // The Wrong result carries the attempts left and the lockout in milliseconds: after the
        // first miss, 4 attempts remain and there is no lockout.
        assertEquals(PasscodeCheck.Wrong(4, 0), passcodes.verify(wrong))
        // A code one digit short is counted as an ordinary wrong attempt.
        assertEquals(PasscodeCheck.Wrong(3, 0), passcodes.verify("48291".toCharArray()))
        assertEquals(listOf(true, true, false), listOf("123456", "121212", "482915").map { PasscodeHasher.isWeak(it.toCharArray()) })
    }

    @Test fun lockoutBacksOffAndSuccessResets() = runTest {
        passcodes.set(right)
        repeat(4) { passcodes.verify(wrong) }
        // The fifth miss leaves 0 attempts and starts a 60 000 ms lockout.
        assertEquals(PasscodeCheck.Wrong(0, 60_000), passcodes.verify(wrong))
        boot.advanceBy(20_000)
        assertEquals(PasscodeCheck.LockedOut(40_000), passcodes.verify(right)) // refused, not counted
        boot.advanceBy(40_000)
        // Once the first lockout has run out, the next miss locks at once, for a longer 300 000
        // ms.
        assertEquals(PasscodeCheck.Wrong(0, 300_000), passcodes.verify(wrong))
        boot.advanceBy(300_000)
        assertEquals(PasscodeCheck.Success, passcodes.verify(right))
        // A success restores all 5 attempts.
        assertEquals(LockStatus.Unlocked(5), passcodes.status())
    }

    @Test fun lockAcrossReboot() {
        val policy = LockoutPolicy(boot, wall)
        // Five failures are folded into a fresh state directly through the policy, with no store
        // involved.
        val locked = (1..5).fold(LockoutState()) { state, _ -> policy.recordFailure(state) }
        boot.reboot("2", uptime = 10_000)
        wall.advanceBy(30_000)
        // The remaining time by uptime is 60 000 − 10 000 = 50 000, and by wall time it is 60 000
        // − 30 000 = 30 000.
        assertEquals(LockStatus.LockedOut(50_000), policy.status(locked)) // the longer of uptime and wall time
        boot.advanceBy(50_000)
        wall.advanceBy(50_000)
        // When the lockout ends, 0 attempts remain.
        assertEquals(LockStatus.Unlocked(0), policy.status(locked))
    }

    @Test fun vaultKeepsOnePhrasePerWallet() = runTest {
        val vault = WalletVault(store)
        val id = WalletIds.newId()
        // The source is taken before the save and still sees the saved phrase, and later the
        // deletion.
        val source = vault.source(id)
        vault.saveMnemonic(id, Mnemonic.fromEntropy(ByteArray(16)))
        assertEquals(Mnemonic.fromEntropy(ByteArray(16)), source.loadMnemonic())
        vault.deleteMnemonic(id)
        assertNull(source.loadMnemonic())
        // Twelve copies of one word fail the checksum, so loading the stored phrase throws
        // IllegalStateException instead of returning null.
        store.write(SecureKeys.forWallet(SecureKeys.MNEMONIC, id), "abandon ".repeat(12).toByteArray())
        assertTrue(runCatching { vault.loadMnemonic(id) }.exceptionOrNull() is IllegalStateException)
    }
}
