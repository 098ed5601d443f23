package com.melrora.wallet.ui.activity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R
import com.melrora.wallet.ui.components.SheetDragHandle

/**
 * Static @Composable lambdas used by ActivityFilterSheet.kt.
 */
object ComposableSingletonsActivityFilterSheet {
    internal val dragHandle: @Composable () -> Unit = @Composable {
        SheetDragHandle()
    }

    /**
     * No content description, so screen readers skip this icon.
     */
    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Search, null)
    }

    /**
     * Unlike the search icon, this one carries a spoken label, so screen readers announce it.
     */
    internal val clearSearchIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.Close,
            stringResource(R.string.a11y_clear_search),
        )
    }

    internal val receiptIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Rounded.ReceiptLong, null,
            modifier = Modifier.padding(8.dp),
        )
    }

    /**
     * The LazyItemScope receiver means this and assetsHeader only fit as lazy list item content.
     */
    internal val networksHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(title = stringResource(R.string.activity_filter_networks))
    }

    internal val assetsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(title = stringResource(R.string.activity_filter_assets))
    }

    /**
     * The tint is set to onSurface rather than left to the surrounding content colour.
     */
    internal val checkIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.Check,
            null,
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
