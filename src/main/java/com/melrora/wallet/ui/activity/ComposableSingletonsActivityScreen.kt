package com.melrora.wallet.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrora.wallet.R
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.PlaceholderRow

/**
 * Static @Composable lambdas used by ActivityScreen.kt.
 *
 * - placeholderItem: one loading placeholder row per list item; the index is unused.
 * - emptyStateItem: the empty-state list item.
 */
object ComposableSingletonsActivityScreen {
    /**
     * The Int is the item index and is ignored, so every placeholder row is identical; the
     * signature fits a count-based items call.
     */
    internal val placeholderItem: @Composable LazyItemScope.(Int) -> Unit = @Composable {
        PlaceholderRow()
    }

    /**
     * Takes no index, so it fills a single list item.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState(
            icon = Icons.AutoMirrored.Rounded.ReceiptLong,
            title = stringResource(R.string.activity_empty_title),
            body = stringResource(R.string.activity_empty_body),
        )
    }
}
