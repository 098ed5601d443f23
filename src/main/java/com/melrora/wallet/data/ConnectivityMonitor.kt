/*
 * Reports whether any network currently offers internet access, as a StateFlow that starts from
 * the active network's capabilities and then follows the default-network callback. The callback
 * keeps a set of networks that report internet capability. After each change it sets the flow to
 * whether that set is non-empty.
 */
package com.melrora.wallet.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reports whether [ConnectivityManager] currently has a network that reaches the internet. Tracks the
 * networks reported with internet capability and is online while that set is not empty.
 */
class ConnectivityMonitor(context: Context) : Connectivity {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val networks = mutableSetOf<Network>()
    /**
     * Seeded from the active network so the flow has a value before the first callback arrives.
     * This works only because manager is declared above, since properties initialize in
     * declaration order.
     */
    private val state = MutableStateFlow(currentlyOnline())
    override val online: StateFlow<Boolean> = state.asStateFlow()

    init {
        manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // The callback may run on a different thread from readers, so the set change and
                // the flow update happen together under one lock.
                synchronized(networks) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        networks.add(network)
                    } else {
                        networks.remove(network)
                    }
                    // For example, if Wi-Fi loses internet capability while cellular keeps it,
                    // cellular stays in the set and the flow remains true.
                    state.value = networks.isNotEmpty()
                }
            }

            override fun onLost(network: Network) {
                synchronized(networks) {
                    networks.remove(network)
                    state.value = networks.isNotEmpty()
                }
            }
        })
    }

    private fun currentlyOnline(): Boolean {
        // A missing ConnectivityManager, no active network or no capabilities all count as
        // offline.
        val active = manager?.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(active) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
