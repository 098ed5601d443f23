/*
 * Pairs one asset with its enabled flag and a nullable balance.
 */
package com.melrora.wallet.ui.assets

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

data class ManageRow(val asset: Asset, val enabled: Boolean, val balance: BigInteger?)
