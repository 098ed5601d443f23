/*
 * Robolectric checks of two device helpers against the system clipboard and connectivity manager.
 * `SensitiveClipboard` runs its timer on a `TestScope`, so the test moves virtual time to pin the
 * exact moment the clip is cleared. The helper must clear only a clip it placed itself.
 * `ConnectivityMonitor` is driven by calling, by hand, the network callbacks it registered with
 * the shadowed manager, and it takes its first value from the active network.
 */
package com.melrora.wallet.data

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceServicesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    @Test fun sensitiveClipboardClearsItsOwnClipAfterTheExpiry() {
        val scope = TestScope()
        val sensitive = SensitiveClipboard(context, scope)
        sensitive.copy("Recovery phrase", "abandon about")
        // One millisecond before `CLEAR_AFTER_MILLIS` the clip must still be present. Two more
        // milliseconds put virtual time one past the expiry, and by then the clipboard must be
        // empty.
        scope.testScheduler.advanceTimeBy(SensitiveClipboard.CLEAR_AFTER_MILLIS - 1)
        assertEquals("abandon about", clipboard.primaryClip!!.getItemAt(0).text)
        scope.testScheduler.advanceTimeBy(2)
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test fun sensitiveClipboardLeavesAClipCopiedElsewhere() {
        val scope = TestScope()
        val sensitive = SensitiveClipboard(context, scope)
        sensitive.copy("Address", "bc1q")
        // A clip from elsewhere replaces ours before the timer fires; `advanceUntilIdle` then runs
        // the pending clear, and the foreign clip must survive it.
        clipboard.setPrimaryClip(ClipData.newPlainText("Address", "someone else's"))
        scope.testScheduler.advanceUntilIdle()
        assertEquals("someone else's", clipboard.primaryClip!!.getItemAt(0).text)
        // The sweep on focus leaves it too: it is not marked as ours.
        sensitive.sweep()
        assertTrue(clipboard.hasPrimaryClip())
    }

    @Test fun connectivityMonitorFollowsNetworksWithInternet() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // The active network gets capabilities without internet, so a newly built monitor starts
        // offline.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val monitor = ConnectivityMonitor(context)
        assertFalse(monitor.online.value)
        val wifi = ShadowNetwork.newInstance(7)
        val callbacks = shadowOf(manager).networkCallbacks
        // The test calls every registered callback to simulate the system events. The sequence is
        // internet (online), then capabilities without internet (offline), then internet again
        // followed by `onLost` (offline). The last step shows that losing a network overrides the
        // capabilities it last reported.
        callbacks.forEach { it.onCapabilitiesChanged(wifi, internet) }
        assertTrue(monitor.online.value)
        callbacks.forEach { it.onCapabilitiesChanged(wifi, ShadowNetworkCapabilities.newInstance()) }
        assertFalse(monitor.online.value)
        callbacks.forEach { it.onCapabilitiesChanged(wifi, internet) }
        callbacks.forEach { it.onLost(wifi) }
        assertFalse(monitor.online.value)
        // The first value comes from the active network.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, internet)
        assertTrue(ConnectivityMonitor(context).online.value)
    }
}
