package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R

val feedbackContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Banner(
            body = stringResource(R.string.network_offline_body),
            tone = BannerTone.OFFLINE,
            title = stringResource(R.string.network_offline_title)
        )
        // The literal arguments fill the string's placeholders; the rest of the text comes from
        // the locale's resources.
        Banner(
            body = stringResource(R.string.receive_network_warning, "USDT", "TRON"),
            tone = BannerTone.WARNING
        )
        Banner(
            body = stringResource(R.string.send_contract_address_warning),
            tone = BannerTone.ERROR
        )
        // No tone is passed, so Banner's default applies; both callbacks are empty, so the buttons
        // show but tapping does nothing.
        Banner(
            body = stringResource(R.string.activity_history_unavailable, "BNB Smart Chain"),
            actionLabel = stringResource(R.string.common_view_on_explorer, "BscScan"),
            onAction = {},
            dismissLabel = stringResource(R.string.common_ok),
            onDismiss = {}
        )
        EmptyState(
            icon = Icons.Rounded.Info,
            title = stringResource(R.string.activity_empty_title),
            body = stringResource(R.string.activity_empty_body)
        )
    }
}

/**
 * Surface supplies the theme's background and content colour, so the banners draw against it, not
 * whatever hosts this lambda.
 */
val feedbackSurface: @Composable () -> Unit = {
    Surface(content = feedbackContent)
}
