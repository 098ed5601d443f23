package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val addressTextContent: @Composable () -> Unit = @Composable {
    AddressText("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", modifier = Modifier.padding(16.dp))
}

/**
 * Surface gives AddressText a themed background and content color to draw against.
 */
private val addressTextSurface: @Composable () -> Unit = @Composable {
    Surface(content = addressTextContent)
}
