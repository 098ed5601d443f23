package com.melrora.wallet

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.melrora.wallet.data.AppLanguageStore
import com.melrora.wallet.data.BiometricGuard
import com.melrora.wallet.data.Connectivity
import com.melrora.wallet.data.ConnectivityMonitor
import com.melrora.wallet.data.DataStoreAssetSelectionStore
import com.melrora.wallet.data.DataStorePriceBookStorage
import com.melrora.wallet.data.DataStoreSettingsStore
import com.melrora.wallet.data.KeystoreBiometricKey
import com.melrora.wallet.data.KeystoreSecureStore
import com.melrora.wallet.data.ResourceWalletNames
import com.melrora.wallet.data.SensitiveClipboard
import com.melrora.wallet.data.WalletCache
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.debug.DebugOptions
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.net.CoinGeckoClient
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.OkHttpHttpClient
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PriceSourceKind
import com.melrora.wallet.kit.security.LockoutPolicy
import com.melrora.wallet.kit.security.PasscodeHasher
import com.melrora.wallet.kit.security.PasscodeManager
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.security.WalletVault
import com.melrora.wallet.kit.service.DefaultWalletService
import com.melrora.wallet.kit.service.InMemoryPriceBookStorage
import com.melrora.wallet.kit.service.PriceBook
import com.melrora.wallet.kit.service.SecureFxRateStore
import com.melrora.wallet.kit.service.SentTransactionLog
import com.melrora.wallet.kit.service.TxReplacementLog
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.kit.wallets.WalletRegistry
import com.melrora.wallet.session.AppSession
import com.melrora.wallet.session.LockManager
import com.melrora.wallet.session.OnboardingSession
import com.melrora.wallet.session.ProcessLockObserver
import com.melrora.wallet.session.SolanaPathStore
import com.melrora.wallet.session.SystemBootClock
import com.melrora.wallet.session.TestWalletSeeder
import com.melrora.wallet.session.WalletActions
import com.melrora.wallet.session.WalletManager
import com.melrora.wallet.session.WalletNotices
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.ui.common.NoticePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Composition root: creates the app's long-lived dependencies and wires the `wallet-kit` core
 * to the Android platform adapters.
 */
class AppContainer(context: Context, val debugOptions: DebugOptions) {
    /**
     * Holding the application context keeps this long-lived container from retaining an Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs the work at once when the caller is already on the main thread.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Wall-clock time, which can jump. Elapsed-time decisions use monotonicClock instead.
     */
    val clock: Clock = Clock.system

    // -- Core services / storage -----------------------------------------------------------------

    /** Monotonic time since boot, used for auto-lock timing. */
    val monotonicClock: Clock = Clock { android.os.SystemClock.elapsedRealtime() }

    /** The secure store: a debug override if present, the Keystore-backed store otherwise. */
    val secureStore: SecureStore = DebugHooks.secureStore(debugOptions) ?: KeystoreSecureStore(appContext)

    /** The persisted visible-asset selections. */
    private val assetSelections = DataStoreAssetSelectionStore(appContext)

    /** Local log of sent transactions. */
    val sentLog: SentTransactionLog = SentTransactionLog(secureStore, clock)

    /**
     * The HTTP client and FX store are built only when no debug service is supplied.
     */
    val walletService: WalletService = DebugHooks.walletService(debugOptions, clock) ?: run {
        val httpClient: HttpClient = OkHttpHttpClient(
            OkHttpHttpClient.userAgent(
                appVersion = "0.1.0",
                platformInfo = "Android ${android.os.Build.VERSION.RELEASE}",
            ),
        )
        // FX rates are kept in the same secure store as the other sensitive data.
        val fxStore = SecureFxRateStore(secureStore)
        DefaultWalletService(
            transport = httpClient,
            clock = clock,
            // The CoinGecko base comes from prices.json, as the fake service's does.
            coinGeckoBaseUrl = PriceConfig.DEFAULT.source(PriceSourceKind.COINGECKO)
                ?.baseUrl ?: CoinGeckoClient.DEFAULT_BASE_URL,
            sentLog = sentLog,
            fxStore = fxStore,
        )
    }

    /** The price book, kept in memory or persisted depending on the debug options. */
    internal val priceBook: PriceBook = PriceBook(
        service = walletService,
        clock = clock,
        scope = appScope,
        storage = if (debugOptions.inMemoryStorage) InMemoryPriceBookStorage() else DataStorePriceBookStorage(appContext),
    )
    /**
     * The lambdas passed to replacementLog and walletCache call this registry when invoked, not
     * while they are being built.
     */
    val assetRegistry: AssetRegistry = AssetRegistry(assetSelections, clock)

    /** A debug override if present, persisted otherwise. */
    val settingsStore: SettingsStore = DebugHooks.settingsStore(debugOptions) ?: DataStoreSettingsStore(appContext)

    val vault: WalletVault = WalletVault(secureStore)

    // -- Security --------------------------------------------------------------------------------

    val biometricGuard: BiometricGuard = BiometricGuard(
        key = KeystoreBiometricKey(),
        settings = settingsStore,
    )

    /** Passcode verifier with its lockout policy. */
    val passcodeManager: PasscodeManager = PasscodeManager(
        store = secureStore,
        hasher = PasscodeHasher(),
        policy = LockoutPolicy(
            clock = SystemBootClock(appContext),
            wallClock = clock,
        ),
    )

    /** Auto-lock decisions based on the monotonic clock. */
    val lockManager: LockManager = LockManager(monotonicClock)

    /** Live network reachability. */
    val connectivity: Connectivity = ConnectivityMonitor(appContext)

    /** Clipboard for sensitive values. */
    val sensitiveClipboard: SensitiveClipboard = SensitiveClipboard(appContext, appScope)

    // -- Onboarding + repository + registry ------------------------------------------------------

    /** The onboarding handoff holder. */
    val onboarding: OnboardingSession = OnboardingSession()

    /** The saved-recipient address book (cleared on [wipeLocalData]). */
    val addressBook: AddressBook = AddressBook(secureStore, clock)

    /** In-memory when the debug options ask for it, persisted otherwise. */
    val notices: NoticePreferences = if (debugOptions.inMemoryStorage) {
        NoticePreferences.inMemory()
    } else {
        NoticePreferences.persistent(appContext)
    }

    /** Transaction replacement log. */
    val replacementLog: TxReplacementLog = TxReplacementLog(secureStore, clock) { assetId ->
        assetRegistry.byId(assetId)
    }

    /** Local-first wallet snapshot cache. */
    private val walletCache: WalletCache = WalletCache(secureStore) { assetRegistry.byId(it) }

    /** The wallet-state repository. */
    val repository: WalletRepository = WalletRepository(
        service = walletService,
        cache = walletCache,
        vault = vault,
        fiat = { settingsStore.settings.first().fiatCurrency },
        clock = clock,
        scope = appScope,
        replacements = replacementLog,
        registry = assetRegistry,
        priceBook = priceBook,
    )

    /**
     * The repository is declared above, so it already exists when the path store is attached here.
     */
    private val walletRegistry: WalletRegistry = WalletRegistry(
        store = secureStore,
        vault = vault,
        selections = assetSelections,
        clock = clock,
        cachedFingerprint = { walletId -> walletCache.loadFingerprint(walletId) },
    ).also { registry ->
        // The Solana signing path persists against the live registry.
        repository.solanaPaths =
            object : SolanaPathStore {
                // Reads the registry's current in-memory state. It returns null when the wallet id
                // is not in the registry.
                override suspend fun load(walletId: String): String? =
                    registry.state.value.byId(walletId)?.solanaPath

                override suspend fun save(walletId: String, path: String) {
                    registry.setSolanaPath(walletId, path)
                }
            }
    }

    /**
     * Declared after walletRegistry because it is passed in here. seedTestWallet also reads this
     * value.
     */
    val wallets: WalletManager = WalletManager(
        registry = walletRegistry,
        repository = repository,
        cache = walletCache,
        service = walletService,
        names = ResourceWalletNames(appContext),
        assets = assetRegistry,
        sentLog = sentLog,
        replacements = replacementLog,
    )

    // -- Session orchestration (lifetime-bound to the process) ------------------------------------

    val session: AppSession = AppSession(
        wallets = wallets,
        vault = vault,
        passcodes = passcodeManager,
        repository = repository,
        lockManager = lockManager,
        onboarding = onboarding,
        settings = settingsStore,
        scope = appScope,
        wipeLocalData = ::wipeLocalData,
        seeder = object : TestWalletSeeder {
            // This is resolved only when the session invokes it, after the whole container has
            // been initialized.
            override suspend fun seedIfRequested(): Boolean = seedTestWallet()
        },
        startUnlocked = debugOptions.skipLock,
        assets = assetRegistry,
    )

    val walletNotices: WalletNotices = WalletNotices()

    val walletActions: WalletActions = WalletActions(
        session = session,
        wallets = wallets,
        notices = walletNotices,
        scope = appScope,
    )

    /** Whether the process is in the foreground; drives repository polling. */
    private val foreground: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Property initializers and init blocks run in declaration order, so everything this block
     * touches, including foreground, must be declared above it.
     */
    init {
        // LifecycleRegistry only accepts observers on the main thread, so this container must be
        // constructed there. An observer added while the process is already started is brought up
        // to the current state, so onStart still fires and sets the foreground flag.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        processLifecycle.addObserver(ProcessLockObserver(lockManager))
        processLifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    foreground.value = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    foreground.value = false
                }
            },
        )
        // Poll only while the app is in the foreground and unlocked.
        appScope.launch {
            // combine emits only once both flows have a value. Polling is on only when the app is
            // in front and unlocked: (true, false) gives true, and any other pair gives false.
            // distinctUntilChanged keeps repeated values from reaching setPollingActive.
            combine(foreground, lockManager.locked) { inFront, locked -> inFront && !locked }
                .distinctUntilChanged()
                .collect { repository.setPollingActive(it) }
        }
        // Started last, so the lock observer and the polling collector are already listening when
        // the session begins.
        session.start()
    }

    /**
     * Seeds a wallet from the debug hooks' test mnemonic under their test passcode. Skipped if
     * either is missing or any wallet already exists. The passcode is zeroed afterwards.
     */
    private suspend fun seedTestWallet(): Boolean {
        // Without both a mnemonic and a passcode, nothing is seeded and false is returned.
        val mnemonic = DebugHooks.testMnemonic(debugOptions) ?: return false
        val passcode = DebugHooks.testPasscode(debugOptions) ?: return false
        // Seeding only ever happens into an empty wallet list, so existing wallets are never
        // touched and repeated launches do not add duplicates.
        if (!wallets.state.value.isEmpty) return false
        try {
            // The passcode is stored before the wallet is added.
            passcodeManager.set(passcode)
            wallets.add(mnemonic, backedUp = true)
        } finally {
            // Runs even when set or add throws, so the passcode characters never stay in memory
            // after this call.
            passcode.fill('\u0000')
        }
        return true
    }

    /**
     * Wipes local data: the address book, price book, replacement log and sent log (failures
     * ignored), the app language, notices, the biometric key and the cache directory.
     */
    private suspend fun wipeLocalData(): Unit = withContext(Dispatchers.IO) {
        // Each of these four clears is isolated, so a failure in one does not stop the others. The
        // steps after them are not wrapped, and any exception they throw propagates to the caller.
        runCatching { addressBook.clear() }
        runCatching { priceBook.clear() }
        runCatching { replacementLog.clear() }
        runCatching { sentLog.clear() }
        AppLanguageStore.clear(appContext)
        notices.clear()
        biometricGuard.deleteKey()
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is deleted. Only the contents are removed; the cache directory itself stays.
        appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
