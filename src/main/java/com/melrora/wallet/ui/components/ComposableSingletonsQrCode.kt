package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Preview: a QR card for a sample address on a surface. */
internal val qrCardPreview = @Composable {
    // The content is read when this runs, so its later declaration is fine.
    Surface(content = qrCardPreviewContent)
}

internal val qrCardPreviewContent = @Composable {
    QrCard(
        address = "bc1qexampleaddress000000000000000000000000",
        contentDescription = "QR",
        modifier = Modifier.padding(16.dp),
    )
}
