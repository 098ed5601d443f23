package com.melrora.wallet

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.stubs.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app here as a device would: the keystore stand-in registered and androidx.startup's provider
 * created (ProcessLifecycleOwner) before MainActivity, both undone afterwards. Use with order = 0 before the
 * Compose rule.
 */
class AppRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The app's DataStores are top-level delegates, so they outlive a test's Application; an edit whose
        // transform was queued on the previous test's main looper (cleared between tests) holds the store's lock
        // forever. Each test gets fresh ones, as a fresh install would.
        for ((file, name) in listOf("AssetSelectionStore" to "assets", "PriceBookStorage" to "prices", "SettingsStore" to "settings")) {
            val delegate = Class.forName("com.melrora.wallet.data.DataStore${file}Kt")
                .getDeclaredField("${name}DataStore\$delegate").apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        val pkg = ApplicationProvider.getApplicationContext<Context>().packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$pkg.androidx-startup")
    }

    override fun after() {
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        AndroidKeyStoreStandIn.remove()
    }

    /** MainActivity's launch intent with the given extras (e.g. DebugHooks.EXTRA_TEST_WALLET to true). */
    fun intent(vararg extras: Pair<String, Any>): Intent =
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            for ((key, value) in extras) when (value) {
                is Boolean -> putExtra(key, value)
                is Long -> putExtra(key, value)
                is Int -> putExtra(key, value)
                else -> putExtra(key, value.toString())
            }
        }

    /** Robolectric's default network lacks INTERNET (the app then shows "You're offline"): give it or take it. */
    fun online(on: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    fun launch(vararg extras: Pair<String, Any>): ActivityScenario<MainActivity> = ActivityScenario.launch(intent(*extras))

    /**
     * Waits for a node, moving the main looper's clock on as it goes: the app's delays (the fake network's latency,
     * debounces) run on the looper's clock, which real waiting does not advance.
     * Looks in the unmerged tree: rows that set their own description hide their texts from the merged one.
     */
    fun await(compose: ComposeTestRule, matcher: SemanticsMatcher, timeoutMillis: Long = 10_000) =
        compose.waitUntil(timeoutMillis) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
}
