package com.melrora.wallet.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A rendered QR code [image] with its number of [modules] and its [quietZone].
 */
class QrMatrix(
    val image: ImageBitmap,
    val modules: Int,
    val quietZone: Int,
)
