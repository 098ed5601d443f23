package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.FeeTier

internal object ComposableSingletonsFeeTierSegmentedButtonKt {
    /**
     * Draws nothing, for a slot that must be filled but stay empty.
     */
    val lambda663574680: @Composable () -> Unit = {
    }
    val lambda706361236: @Composable () -> Unit = {
        Surface(content = lambda1815483353)
    }
    val lambda757849062: @Composable () -> Unit = {
        Text(stringResource(R.string.fee_tier_custom), textAlign = TextAlign.Center)
    }
    /**
     * Lists every FeeTier with NORMAL selected. The change callback discards the tier, so picking
     * another one never moves the selection.
     */
    val lambda1815483353: @Composable () -> Unit = {
        FeeTierSegmentedButton(
            FeeTier.entries,
            FeeTier.NORMAL,
            { _: FeeTier -> },
            Modifier.padding(16.dp)
        )
    }
}
