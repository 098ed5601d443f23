package com.melrora.wallet.session

import com.melrora.wallet.data.SecureStoreException
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.PasscodeManager
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.security.WalletVault
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.kit.wallets.DeleteWalletResult
import com.melrora.wallet.kit.wallets.WalletListCorruptException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class AppSession(
    private val wallets: WalletManager,
    private val vault: WalletVault,
    private val passcodes: PasscodeManager,
    private val repository: WalletRepository,
    private val lockManager: LockManager,
    private val onboarding: OnboardingSession,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val wipeLocalData: suspend () -> Unit,
    private val seeder: TestWalletSeeder = object : TestWalletSeeder {
        override suspend fun seedIfRequested(): Boolean = false
    },
    // When set, the session skips the unlock screen after boot.
    private val startUnlocked: Boolean = false,
    // Registry of user-added tokens, cleared on a reset.
    private val assets: AssetRegistry? = null,
) {
    private val state = MutableStateFlow<RootState>(RootState.Loading)
    val root: StateFlow<RootState> = state.asStateFlow()

    private companion object {
        /** Maximum age of cached data before a foreground re-sync refreshes it. */
        const val FOREGROUND_REFRESH_MILLIS: Long = 30_000L
    }

    /**
     * The single source of truth for what the app shows. Begins in Loading
     * and decides asynchronously whether a wallet already exists. Also starts
     * the settings and foreground-sync collectors, which the root navigation
     * just observes.
     */
    fun start() {
        scope.launch { initialize() }

        scope.launch {
            settings.settings.collect { lockManager.autoLock = it.autoLock }
        }

        // A display-currency change re-quotes the portfolio while the wallet
        // is shown. Skip the initial emission, only a real change should
        // re-price.
        scope.launch {
            // distinctUntilChanged ignores settings emissions that change only other fields, such
            // as autoLock.
            settings.settings.map { it.fiatCurrency }.distinctUntilChanged().drop(1).collect {
                if (state.value == RootState.Wallet) repository.refresh()
            }
        }

        // Sync whenever the session unlocks while the wallet is shown; the
        // refresh only runs when the data is older than
        // FOREGROUND_REFRESH_MILLIS.
        scope.launch {
            lockManager.locked.filter { !it }.collect {
                if (state.value == RootState.Wallet) onUnlocked()
            }
        }
    }

    fun retry() {
        // Loading is shown first, so a StorageFailure screen is replaced before initialize runs
        // again.
        state.value = RootState.Loading
        scope.launch { initialize() }
    }

    private suspend fun initialize() {
        // A corrupt wallet registry or undecryptable SecureStore surfaces as
        // StorageFailure instead of dropping into onboarding.
        try {
            wallets.load()
            // Lets test builds seed a wallet before the state is read.
            seeder.seedIfRequested()
            // Read after seeding so that a seeded wallet counts and skips onboarding.
            val hasWallet = !wallets.state.value.isEmpty
            val passcodeSet = passcodes.isSet()
            when {
                hasWallet && passcodeSet -> {
                    if (startUnlocked) {
                        // Skip the unlock screen entirely.
                        lockManager.onWalletAvailable(false)
                        state.value = RootState.Wallet
                        onUnlocked()
                    } else {
                        // Always start locked.
                        lockManager.onWalletAvailable(true)
                        state.value = RootState.Wallet
                    }
                }
                !hasWallet -> state.value = RootState.Onboarding(OnboardingStart.WELCOME)
                else -> {
                    // A wallet exists but no passcode is set. Inject the active
                    // wallet's recovery phrase into OnboardingSession and start
                    // the flow at Passcode so storing the passcode completes
                    // the setup.
                    val reloaded = wallets.active
                        ?.let { wallets.phrase(it.id).loadMnemonic() }
                    onboarding.pending = reloaded
                    state.value =
                        RootState.Onboarding(OnboardingStart.PASSCODE)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first so that cancelling the scope still cancels this coroutine instead of
            // being turned into a state change.
            throw e
        } catch (e: SecureStoreException) {
            state.value = RootState.StorageFailure(keyInvalidated = e.keyInvalidated)
        } catch (_: WalletListCorruptException) {
            // Registry corruption has no key to invalidate, so it always reports keyInvalidated =
            // false.
            state.value = RootState.StorageFailure(keyInvalidated = false)
        }
    }

    /** Run on unlock: create accounts, refresh stale data, and detect tokens
     *  at most once a day. */
    private suspend fun onUnlocked() {
        // 86_400_000 ms is 24 h, so token detection runs at most once a day.
        sync(refreshMaxAgeMillis = FOREGROUND_REFRESH_MILLIS, detectionIntervalMillis = AssetRegistry.DETECTION_START_INTERVAL_MILLIS)
    }

    private suspend fun sync(refreshMaxAgeMillis: Long?, detectionIntervalMillis: Long) {
        try {
            repository.ensureAccounts()
            // A null age means refresh unconditionally, skipping the staleness check.
            if (refreshMaxAgeMillis == null) repository.refresh() else repository.refreshIfStale(refreshMaxAgeMillis)
            repository.detectTokensIfDue(detectionIntervalMillis)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecureStoreException) {
            state.value = RootState.StorageFailure(keyInvalidated = e.keyInvalidated)
        }
    }

    // MARK: onboarding actions (state-machine transitions)

    /** Secure the wallet with the passcode entered during onboarding, then
     *  commit the pending wallet. */
    suspend fun commitWallet(passcode: CharArray) {
        // Throws IllegalStateException before anything is stored when no phrase is pending.
        val mnemonic = checkNotNull(onboarding.pending) { "no pending recovery phrase" }
        passcodes.set(passcode)
        // Register the wallet after the passcode is committed, so a failed
        // passcode never persists one.
        when (val result = wallets.add(
            mnemonic,
            onboarding.backedUp,
            created = !onboarding.imported,
        )) {
            is AddWalletResult.Added -> Unit
            // If this mnemonic is already registered, select that wallet
            // instead of failing.
            is AddWalletResult.Duplicate -> wallets.switchTo(result.existing.id)
            // Throws after the passcode is already stored, and clearPhrase is not reached, so the
            // pending phrase stays available.
            AddWalletResult.LimitReached,
            is AddWalletResult.InvalidName,
            -> error("wallet could not be stored")
        }
        // Runs only once a wallet is registered or selected.
        onboarding.clearPhrase()
        repository.ensureAccounts()
        // The passcode was just entered, so the wallet opens unlocked.
        lockManager.onWalletAvailable(false)
        repository.refresh()
        // Detect the new wallet's tokens right away.
        repository.detectTokensIfDue(0L)
    }

    /** Onboarding finished. Opens Wallet if a wallet exists; otherwise a
     *  no-op. */
    fun enterWallet() {
        // Without a wallet, the state stays unchanged and onboarding keeps showing.
        if (lockManager.walletExists) state.value = RootState.Wallet
    }

    // MARK: wallet management (post-onboarding)

    suspend fun addWallet(
        mnemonic: Mnemonic,
        backedUp: Boolean,
        name: String? = null,
        created: Boolean = false,
    ): AddWalletResult {
        val result = wallets.add(mnemonic, backedUp, name, created = created)
        // A freshly-added wallet is active: create its accounts, pull fresh
        // balances and detect its tokens now, unless the session is locked.
        if (result is AddWalletResult.Added && !lockManager.locked.value) {
            // A locked session skips this, and the unlock collector syncs later through
            // onUnlocked.
            sync(refreshMaxAgeMillis = null, detectionIntervalMillis = 0L)
        }
        return result
    }

    /** Switch the active wallet. Returns false when [walletId] is unknown.
     *  When the selection actually changed and the session is unlocked, runs
     *  a fresh account-creation + balance pass for it. */
    suspend fun switchWallet(walletId: String): Boolean {
        // Captured before switchTo, so reselecting the current wallet skips the sync.
        val previous = repository.walletId.value
        // A null result means the id is unknown, and nothing changes.
        if (wallets.switchTo(walletId) == null) return false
        if (previous != walletId && !lockManager.locked.value) {
            sync(refreshMaxAgeMillis = null, detectionIntervalMillis = AssetRegistry.DETECTION_START_INTERVAL_MILLIS)
        }
        return true
    }

    /** Delete [walletId]. Deleting the last wallet resets the app and
     *  re-enters onboarding. Otherwise removes just that wallet and, if it
     *  was active and a survivor became active, re-syncs while unlocked. */
    suspend fun deleteWallet(walletId: String): DeleteWalletResult {
        // Read before delete, because delete changes which wallet is active.
        val snapshot = wallets.state.value
        val target = snapshot.byId(walletId) ?: return DeleteWalletResult.NotFound
        if (snapshot.wallets.size == 1) {
            // Last wallet: reset the app entirely.
            resetApp()
            // There is no survivor, so the result carries a null active wallet.
            return DeleteWalletResult.Deleted(target, null)
        }
        val wasActive = snapshot.activeId == walletId
        val result = wallets.delete(walletId)
        if (wasActive && result is DeleteWalletResult.Deleted && result.active != null) {
            // Rebind to the auto-selected survivor. Unlocked only; a locked
            // session syncs on the next unlock.
            if (!lockManager.locked.value) sync(refreshMaxAgeMillis = null, detectionIntervalMillis = AssetRegistry.DETECTION_START_INTERVAL_MILLIS)
        }
        return result
    }

    /**
     * Reset the app to fresh onboarding: wipe the wallets, clear the
     * onboarding session, reset the vault, clear the settings, clear the
     * user-asset registry, wipe local data, and leave the app in Onboarding
     * Welcome with the wallet-removed notice set.
     */
    suspend fun resetApp() {
        // The lock and root state change last. If any wipe step throws, the app stays in its
        // current state rather than showing onboarding over partly wiped data.
        wallets.clear()
        onboarding.clear()
        vault.reset()
        settings.clear()
        assets?.clear()
        wipeLocalData()
        lockManager.onWalletRemoved()
        state.value = RootState.Onboarding(OnboardingStart.WELCOME, walletRemoved = true)
    }

    /** Consume the one-shot [RootState.Onboarding.walletRemoved] flag once
     *  the onboarding screen has shown it. No-op in any other state. */
    fun onWalletRemovedNoticeShown() {
        val current = state.value
        if (current is RootState.Onboarding && current.walletRemoved) {
            // copy keeps the start screen and only clears the notice, so it is shown once.
            state.value = current.copy(walletRemoved = false)
        }
    }
}
