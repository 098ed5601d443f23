package com.melrora.wallet.ui.lock

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ============ SLOT LAMBDAS ============

internal object ComposableSingletonsResetWallet {

// ===== slot: deleteForever =====
internal val deleteForeverLambda: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.DeleteForever,
        contentDescription = null,
        modifier = Modifier.padding(12.dp).size(28.dp),
    )
}
}
