/*
 * Runs the app's session layer under Robolectric on the DataStore and Keystore-backed stores, with
 * AndroidKeyStoreStandIn installed around each test. Each App() builds a fresh object graph over
 * the same persisted stores, so creating a second App acts as a restart. root() starts the session
 * and waits for the first state that isn't Loading. The tests cover committing a wallet during
 * onboarding and auto-lock timing on FakeClock, resuming onboarding when no passcode is set, and a
 * lost keystore key leading to StorageFailure and a reset. They also check that added, renamed and
 * deleted wallets persist across restarts.
 */
package com.melrora.wallet.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.data.DataStoreAssetSelectionStore
import com.melrora.wallet.data.DataStoreSettingsStore
import com.melrora.wallet.data.KeystoreSecureStore
import com.melrora.wallet.data.ResourceWalletNames
import com.melrora.wallet.data.WalletCache
import com.melrora.wallet.kit.FakeClock
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.AutoLock
import com.melrora.wallet.kit.security.LockoutPolicy
import com.melrora.wallet.kit.security.PasscodeHasher
import com.melrora.wallet.kit.security.PasscodeManager
import com.melrora.wallet.kit.security.WalletVault
import com.melrora.wallet.kit.service.TxReplacementLog
import com.melrora.wallet.kit.service.fake.FakeWalletService
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.kit.wallets.DeleteWalletResult
import com.melrora.wallet.kit.wallets.RenameWalletResult
import com.melrora.wallet.kit.wallets.WalletRegistry
import com.melrora.wallet.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Time moves only through advanceBy, starting at 1,000 ms.
     */
    private val clock = FakeClock(1_000)
    private val phrase = Mnemonic.fromEntropy(ByteArray(16))
    /**
     * Fixed entropy gives two distinct, repeatable phrases.
     */
    private val other = Mnemonic.fromEntropy(ByteArray(16) { 7 })
    private val settings = DataStoreSettingsStore(context)
    private val selections = DataStoreAssetSelectionStore(context)

    /** The app's parts wired as AppContainer wires them, on the real stores. */
    private inner class App {
        val secure = KeystoreSecureStore(context)
        val vault = WalletVault(secure)
        val service = FakeWalletService(latencyMillis = 0)
        val assets = AssetRegistry(selections)
        val cache = WalletCache(secure) { assets.byId(it) }
        val replacements = TxReplacementLog(secure)
        val repository = WalletRepository(
            service, cache, vault, { settings.settings.first().fiatCurrency }, clock, scope,
            replacements = replacements, registry = assets,
        )
        val registry = WalletRegistry(store = secure, vault = vault, selections = selections, cachedFingerprint = { cache.loadFingerprint(it) })
        val wallets = WalletManager(registry, repository, cache, service, ResourceWalletNames(context), assets, replacements = replacements)
        // Lockout timing is built on SystemBootClock, while LockManager runs on the fake clock.
        val passcodes = PasscodeManager(secure, PasscodeHasher(), LockoutPolicy(SystemBootClock(context)))
        val lock = LockManager(clock)
        val onboarding = OnboardingSession()
        val session = AppSession(wallets, vault, passcodes, repository, lock, onboarding, settings, scope, wipeLocalData = {}, assets = assets)

        // Blocks until root leaves Loading, and fails with a timeout after 20,000 ms.
        fun root(): RootState = runBlocking {
            session.start()
            withTimeout(20_000) { session.root.first { it != RootState.Loading } }
        }
    }

    @Before fun setUp() = runBlocking {
        // Installed before any store is used; settings and selections are cleared so each test
        // starts from empty values.
        AndroidKeyStoreStandIn.install()
        settings.clear()
        selections.clear()
    }

    @After fun tearDown() {
        scope.cancel()
        // Removed only after the scope is cancelled, so no session work is still running.
        AndroidKeyStoreStandIn.remove()
    }

    @Test fun onboardingCommitsAWalletThatLocksAfterTheAutoLockDelay() = runBlocking {
        val app = App()
        assertEquals(RootState.Onboarding(OnboardingStart.WELCOME), app.root())
        app.onboarding.pending = phrase
        // Commits the pending phrase with the passcode 135790, then enters the wallet unlocked.
        app.session.commitWallet("135790".toCharArray())
        app.session.enterWallet()
        assertEquals(RootState.Wallet, app.session.root.value)
        assertFalse(app.lock.locked.value)
        assertEquals(phrase, app.wallets.bindActive().loadMnemonic())
        // The default delay is one minute, measured from the background.
        app.lock.onBackground(); clock.advanceBy(59_999); app.lock.onForeground()
        assertFalse(app.lock.locked.value)
        // A full 60,000 ms reaches the delay, so the boundary locks, while 59,999 ms did not.
        app.lock.onBackground(); clock.advanceBy(60_000); app.lock.onForeground()
        assertTrue(app.lock.locked.value)
        app.lock.unlock()
        // The setting reaches the lock manager through the session.
        settings.update { it.copy(autoLock = AutoLock.IMMEDIATELY) }
        // The new setting reaches the lock manager asynchronously, so the test polls every 10 ms
        // for up to 5,000 ms.
        withTimeout(5_000) { while (app.lock.autoLock != AutoLock.IMMEDIATELY) kotlinx.coroutines.delay(10) }
        app.lock.onBackground(); app.lock.onForeground()
        assertTrue(app.lock.locked.value)
        app.lock.unlock()
        // lock() locks at once, whatever the auto-lock setting is.
        app.lock.lock()
        assertTrue(app.lock.locked.value)
        // A restart opens the wallet locked.
        val again = App()
        assertEquals(RootState.Wallet, again.root())
        assertTrue(again.lock.locked.value)
    }

    @Test fun aWalletWithoutPasscodeResumesOnboardingAtThePasscode() = runBlocking {
        val app = App()
        app.root()
        // Adding a wallet directly sets no passcode, so the next start resumes onboarding at the
        // passcode step with that phrase pending.
        app.wallets.add(phrase, backedUp = true)
        val again = App()
        assertEquals(RootState.Onboarding(OnboardingStart.PASSCODE), again.root())
        assertEquals(phrase, again.onboarding.pending)
    }

    @Test fun aLostKeystoreKeyIsAStorageFailureAndResetStartsOver() = runBlocking {
        val app = App()
        app.root()
        app.wallets.add(phrase, backedUp = true)
        // With the keystore keys cleared, the next start reports StorageFailure with
        // keyInvalidated.
        AndroidKeyStoreStandIn.keys.clear()
        val again = App()
        assertEquals(RootState.StorageFailure(keyInvalidated = true), again.root())
        // After resetApp the session shows welcome flagged walletRemoved, and a later fresh App
        // starts at a plain welcome.
        again.session.resetApp()
        assertEquals(RootState.Onboarding(OnboardingStart.WELCOME, walletRemoved = true), again.session.root.value)
        assertEquals(RootState.Onboarding(OnboardingStart.WELCOME), App().root())
    }

    @Test fun walletManagerAddsSwitchesRenamesAndDeletes() = runBlocking {
        val app = App()
        app.root()
        val first = (app.wallets.add(phrase, backedUp = true) as AddWalletResult.Added).wallet
        val second = (app.wallets.add(other, backedUp = false) as AddWalletResult.Added).wallet
        // Adding other a second time is a Duplicate, and the earlier add of other made it the
        // repository's wallet.
        assertTrue(app.wallets.add(other, backedUp = false) is AddWalletResult.Duplicate)
        assertEquals(second.id, app.repository.walletId.value)
        // switchTo returns the chosen wallet and moves the repository's walletId to it.
        assertEquals(first.id, app.wallets.switchTo(first.id)!!.id)
        assertEquals(first.id, app.repository.walletId.value)
        assertEquals(phrase, app.wallets.bindActive().loadMnemonic())
        assertTrue(app.wallets.rename(second.id, "Savings") is RenameWalletResult.Renamed)
        // The list survives a restart, names and active wallet included.
        val again = App()
        // The restarted manager shows the list only after load().
        again.wallets.load()
        assertEquals(listOf(first.id, second.id), again.wallets.wallets.map { it.id })
        assertEquals("Savings", again.wallets.wallets[1].name)
        assertEquals(first.id, again.repository.walletId.value)
        // Deleting the active first wallet moves both the manager and the repository to second,
        // and the deleted wallet's phrase no longer loads.
        val deleted = again.wallets.delete(first.id) as DeleteWalletResult.Deleted
        assertEquals(second.id, deleted.active!!.id)
        assertEquals(second.id, again.repository.walletId.value)
        assertEquals(null, again.wallets.phrase(first.id).loadMnemonic())
    }
}
