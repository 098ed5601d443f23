package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R

/**
 * These lambdas capture no state, so each instance is created once and shared by every caller.
 */
object `ComposableSingletons$WalletsScreenKt` {

/**
 * Unlike the icon below, this one carries the add-wallet string as its description, so it is
 * announced even with no visible label.
 */
internal val `lambda$-1157646827`: @Composable () -> Unit = { Icon(Icons.Rounded.Add, stringResource(R.string.common_add_wallet)) }

internal val `lambda$627669608`: @Composable LazyItemScope.() -> Unit = { Text(text=stringResource(R.string.settings_wallets_reorder_hint),modifier=Modifier.Companion.padding(horizontal=16.0.dp,vertical=8.0.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall) }

/**
 * walletLimitText() runs on every composition of this lambda, not once when the object is created.
 */
internal val `lambda$-835713300`: @Composable () -> Unit = { Text(text=walletLimitText()) }

internal val `lambda$-1871801915`: @Composable () -> Unit = { Text(text=stringResource(R.string.common_add_wallet)) }

/**
 * A null description makes screen readers skip this icon, so any spoken label has to come from
 * nearby text.
 */
internal val `lambda$-812800191`: @Composable () -> Unit = { Icon(Icons.Rounded.Add, contentDescription=null) }

internal val `lambda$-1023271924`: @Composable LazyItemScope.() -> Unit = { Text(text=stringResource(R.string.settings_wallets_footer),modifier=Modifier.Companion.padding(horizontal=16.0.dp,vertical=12.0.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall) }
}
