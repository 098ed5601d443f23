/*
 * Pairs a network with the list of manage rows for it.
 */
package com.melrora.wallet.ui.assets

import com.melrora.wallet.kit.chains.Network

data class NetworkGroup(val network: Network, val rows: List<ManageRow>)
