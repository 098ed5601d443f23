package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R
import com.melrora.wallet.ui.components.SheetDragHandle

/** Static composable content shared by the wallet switcher sheet. */
internal object `ComposableSingletons$WalletSwitcherKt` {
    internal val `lambda$1458833464`: @Composable () -> Unit = {
        SheetDragHandle()
    }

    /**
     * Marked as a heading so screen readers can jump to it; the chained paddings give 24dp on each
     * side and 8dp below, with none on top.
     */
    internal val `lambda$118211510`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_wallet_switcher_title),
            style = MaterialTheme.typography.titleLarge,
            modifier =
            Modifier.padding(horizontal = 24.dp).padding(
                bottom = 8.dp,
            ).semantics { heading() },
        )
    }

    /**
     * Shares the 24dp side inset of the title so the two left edges line up.
     */
    internal val `lambda$_1757815813`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_wallet_switcher_totals_hidden),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
    }

    internal val `lambda$_2140486447`: @Composable () -> Unit = {
        Text(text = walletLimitText())
    }

    internal val `lambda$1751321803`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.common_add_wallet))
    }

    /**
     * A null content description keeps screen readers from announcing this icon on its own.
     */
    internal val `lambda$1521235015`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Add, contentDescription = null)
    }

    internal val `lambda$_353624140`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.home_wallet_switcher_manage))
    }

    internal val `lambda$1871271984`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Settings, contentDescription = null)
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing toward the end
     * edge.
     */
    internal val `lambda$_793729457`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
    }

    /**
     * Tinted with onSurface so the check mark does not take the surrounding content color.
     */
    internal val `lambda$_223598839`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
