package com.melrora.wallet.ui.receive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.SheetDragHandle

/**
 * The lambdas are held in vals, so each composition reuses the same instance.
 */
internal object ComposableSingletonsReceiveSheetKt {
    internal val `lambda$1810478216`: @Composable () -> Unit = {
        SheetDragHandle()
    }

    internal val `lambda$_1765857612`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.UnfoldMore,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver lets this fill a row slot. The icon has no description because the
     * Share text beside it names the action.
     */
    internal val `lambda$2106651987`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.common_share))
    }
}
