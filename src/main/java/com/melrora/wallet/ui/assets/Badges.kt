/*
 * Draws small pill-shaped labels for assets. Badge renders one label, tinted with the brand
 * negative color for a warning and with the secondary container colors otherwise, and AssetBadges
 * picks the labels an asset gets and lays them out in a row.
 */
package com.melrora.wallet.ui.assets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.ui.theme.MelroraTheme

/** Small pill label; [warning] uses the brand negative tint. */
@Composable
fun Badge(text: String, warning: Boolean = false) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (warning) MelroraTheme.brand.negative.copy(alpha = 0.12f) else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (warning) MelroraTheme.brand.negative else MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/** The custom, unverified and bridged badges that apply to [asset]. */
@Composable
fun AssetBadges(asset: Asset, isCustom: Boolean = asset.isCustom) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Custom and unverified always appear together, and a caller can pass isCustom to override
        // asset.isCustom.
        if (isCustom) {
            Badge(stringResource(R.string.asset_badge_custom))
            Badge(stringResource(R.string.asset_badge_unverified), warning = true)
        }
        // The tag check is an exact match on the string "bridged" and does not depend on isCustom.
        if ("bridged" in asset.tags) Badge(stringResource(R.string.asset_badge_bridged))
    }
}
