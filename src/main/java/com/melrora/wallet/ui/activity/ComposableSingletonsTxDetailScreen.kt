package com.melrora.wallet.ui.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R

/**
 * Static @Composable lambdas used by TxDetailScreen.kt: the content of the
 * save-to-address-book button and the copy-hash icon.
 */
object ComposableSingletonsTxDetailScreen {
    /**
     * The RowScope receiver lets this be a Row-based button's content. The icon has no description
     * because the text beside it already names the action.
     */
    internal val saveToAddressBookContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.BookmarkAdd,
            contentDescription = null,
        )
        // The 8.dp spacer keeps the icon and label apart.
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.common_save_to_address_book))
    }

    /**
     * This icon has no text beside it, so it needs its own spoken label.
     */
    internal val copyHashIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = stringResource(R.string.a11y_copy_hash),
        )
    }
}
