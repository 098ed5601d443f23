package com.melrora.wallet.ui.asset

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.PlaceholderRow
import com.melrora.wallet.ui.components.SectionHeader
import com.melrora.wallet.ui.theme.MelroraTheme

// Shared composable lambdas of the asset detail screen that capture no state.
internal object `ComposableSingletons$AssetDetailScreenKt` {
    /**
     * The description is required because the icon is the only content this lambda emits.
     */
    internal val `lambda$-1662573218`: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.a11y_more_actions))
    }

    internal val `lambda$896718946`: @Composable () -> Unit = {
        Text(stringResource(R.string.asset_remove), color = MelroraTheme.brand.negative)
    }

    /**
     * The null contentDescription makes accessibility services skip this icon, so any spoken label
     * has to come from the content around it.
     */
    internal val `lambda$951999205`: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, contentDescription = null, tint = MelroraTheme.brand.negative)
    }

    /**
     * The top padding separates the history header from the section above it.
     */
    internal val `lambda$1281108266`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.asset_history_title), Modifier.padding(top = 16.dp))
    }

    /**
     * The index argument is ignored, so every placeholder row is identical. The lambda below has
     * the same body.
     */
    internal val `lambda$-892477084`: @Composable LazyItemScope.(Int) -> Unit = {
        PlaceholderRow()
    }

    internal val `lambda$1365939675`: @Composable LazyItemScope.(Int) -> Unit = {
        PlaceholderRow()
    }

    /**
     * Trailing space after the last list item.
     */
    internal val `lambda$-2007177783`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val `lambda$1536042434`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.asset_remove_confirm), color = MelroraTheme.brand.negative)
    }

    internal val `lambda$-1312343996`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$-558531510`: @Composable () -> Unit = {
        Text(stringResource(R.string.asset_remove_body))
    }

    /**
     * Centering vertically keeps the 16dp spinner in line with the bodyMedium text beside it.
     */
    internal val `lambda$542904617`: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 2dp stroke keeps the ring readable at 16dp.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.receive_sol_preparing), style = MaterialTheme.typography.bodyMedium)
        }
    }

    internal val `lambda$-1149254095`: @Composable () -> Unit = {
        Banner(message = stringResource(R.string.error_xrp_master_key_disabled), tone = BannerTone.ERROR)
    }

    internal val `lambda$-848043480`: @Composable () -> Unit = {
        Banner(message = stringResource(R.string.error_sol_not_wallet_account), tone = BannerTone.ERROR)
    }

    /**
     * This is the only banner here with a title as well as a message.
     */
    internal val `lambda$-1269902383`: @Composable () -> Unit = {
        Banner(
            message = stringResource(R.string.error_token_frozen),
            tone = BannerTone.ERROR,
            title = stringResource(R.string.asset_token_frozen),
        )
    }

    internal val `lambda$-1262082708`: @Composable () -> Unit = {
        Banner(message = stringResource(R.string.error_ton_account_frozen), tone = BannerTone.ERROR)
    }

    /**
     * INFO tone rather than ERROR: an inactive account is shown as a note, not a failure.
     */
    internal val `lambda$-1729027485`: @Composable () -> Unit = {
        Banner(message = stringResource(R.string.receive_ton_inactive_note), tone = BannerTone.INFO)
    }

    internal val `lambda$816059214`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.a11y_copy_address))
    }

    internal val `lambda$106667344`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.a11y_copy_contract))
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts. Its own description tells
     * screen-reader users the action leaves the app.
     */
    internal val `lambda$-842360781`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.asset_view_address_in_explorer))
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = stringResource(R.string.a11y_opens_in_browser))
    }

    internal val `lambda$-515588556`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.asset_view_token_in_explorer))
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = stringResource(R.string.a11y_opens_in_browser))
    }
}
