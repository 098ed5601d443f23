package com.melrora.wallet.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.PlaceholderRow
import com.melrora.wallet.ui.components.SectionHeader

/**
 * These lambdas capture no state, so each single instance can be reused across recompositions.
 */
internal object ComposableSingletonsHomeScreen {
    /**
     * With no visible text, this description is the only label screen readers get.
     */
    internal val lambda2101125152: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Tune,
            contentDescription = stringResource(R.string.a11y_manage_assets),
        )
    }

    internal val lambda2140106327: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = stringResource(R.string.a11y_refresh),
        )
    }

    internal val lambda2112652587: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionHeader(
            text = stringResource(R.string.home_assets_title),
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    /**
     * The Int item index is ignored, so every row shows the same placeholder.
     */
    internal val lambda1554419522: @Composable LazyItemScope.(Int) -> Unit = @Composable {
        PlaceholderRow()
    }

    /**
     * The icon's description is null because the Text beside it already names the action, so a
     * screen reader announces it once; the size and spacer follow the Material button icon
     * metrics.
     */
    internal val lambda1235456295: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Tune,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(text = stringResource(R.string.home_manage_assets))
    }
}
