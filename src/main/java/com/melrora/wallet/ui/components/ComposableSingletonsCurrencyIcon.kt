package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Networks

internal object ComposableSingletonsCurrencyIconKt {
    /**
     * Every native asset comes first, then only the token entries of LEGACY_DEFAULT, then one icon
     * per network, all in a single top-aligned row.
     */
    val lambda254189646: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            content = {
                (Assets.natives + Assets.LEGACY_DEFAULT.filter { it.isToken }).forEach { asset ->
                    CurrencyIcon(asset, Modifier.padding(end = 12.dp))
                }
                Networks.all.forEach { network ->
                    NetworkIcon(network, modifier = Modifier.padding(end = 4.dp))
                }
            }
        )
    }
}
