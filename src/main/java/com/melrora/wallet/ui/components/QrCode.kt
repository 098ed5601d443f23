package com.melrora.wallet.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.melrora.wallet.R
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlin.math.floor
import kotlin.math.max

/**
 * Brand QR code.
 *
 * Generated with ZXing at [ErrorCorrectionLevel.H] (~30% redundancy), which is what tolerates
 * the logo tile drawn over the centre — see [centreTileModules] for its size. The modules are
 * scaled by a whole number of pixels and drawn without filtering, so every module stays sharp.
 *
 * The logo is the brand mark ([R.drawable.brand_mark_on_dark]) on a dark inset inside a light
 * rounded tile.
 */

private val QrLight = Color.White
private val QrTile = Color(0xFF171717)

/** Width-to-height aspect of [R.drawable.brand_mark_on_dark]. */
private const val MARK_ASPECT = 0.35658184f

/**
 * @param quietZoneModules width of the light border around the symbol, in modules.
 */
fun encodeQr(content: String, quietZoneModules: Int = 3): QrMatrix {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.MARGIN to quietZoneModules,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // Requesting 0×0 makes ZXing return its natural size, one bit per module, so the width already
    // includes both quiet zones.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)
    // Bitmap pixels are row-major, so index i maps to column i % width and row i / width.
    val modules = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0xFF0A0A0A.toInt() else 0xFFFFFFFF.toInt()
    }
    return QrMatrix(
        image = Bitmap.createBitmap(modules, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            .asImageBitmap(),
        modules = matrix.width - quietZoneModules * 2,
        quietZone = quietZoneModules,
    )
}

/**
 * Side of the centre logo tile, in modules, for a [symbolModules]-module symbol: about 20% of
 * the symbol, rounded, made odd so it centres on a module, and never below 5.
 */
fun centreTileModules(symbolModules: Int): Int =
    ((symbolModules * 20 + 50) / 100).let { if (it % 2 == 0) it - 1 else it }.coerceAtLeast(5)

@Composable
fun QrCode(content: String, contentDescription: String, modifier: Modifier = Modifier) {
    // Keyed on content, so encoding runs again only when the content changes.
    val qr = remember(content) { encodeQr(content) }
    val mark = painterResource(R.drawable.brand_mark_on_dark)

    // Canvas exposes no semantics of its own, so the description is attached here.
    Canvas(modifier.aspectRatio(1f).semantics { this.contentDescription = contentDescription }) {
        // Whole pixels per module, at least 1. For example, a 300 px canvas and a 35-module image
        // give a cell of 8 and a 280 px symbol.
        val cell = floor(minOf(size.width, size.height) / qr.image.width).coerceAtLeast(1f)
        val side = (qr.image.width * cell).toInt()
        // Truncated to whole pixels so module edges land on pixel boundaries.
        val topLeft = IntOffset(((size.width - side) / 2f).toInt(), ((size.height - side) / 2f).toInt())
        drawImage(qr.image, dstOffset = topLeft, dstSize = IntSize(side, side), filterQuality = FilterQuality.None)

        // Centre tile: a light rounded square over the middle modules of the symbol.
        val tileModules = centreTileModules(qr.modules)
        val tile = (tileModules * cell).toFloat()
        // QR symbols and the tile are both odd-sized, so the difference is even and the tile sits
        // exactly on module boundaries. For example, 29 and 5 give 12 modules in, plus 3 of quiet
        // zone.
        val tileOrigin = Offset(
            topLeft.x + (qr.quietZone + (qr.modules - tileModules) / 2) * cell,
            topLeft.y + (qr.quietZone + (qr.modules - tileModules) / 2) * cell,
        )
        val radius = tile * 0.24f
        drawRoundRect(color = QrLight, topLeft = tileOrigin, size = Size(tile, tile), cornerRadius = CornerRadius(radius))

        // Dark inset inside the tile, leaving a light ring `well` wide (at least 2 px).
        val well = max(tile * 0.06f, 2f)
        // Inner radius shrinks by `well` so the light ring keeps an even width around the corners.
        drawRoundRect(color = QrTile, topLeft = Offset(tileOrigin.x + well, tileOrigin.y + well), size = Size(tile - well * 2, tile - well * 2), cornerRadius = CornerRadius(radius - well))

        // Brand mark, centred in the tile at 68% of the inset's height.
        val fill = tile - well * 2
        val markH = fill * 0.68f
        val markW = markH * MARK_ASPECT
        val markTopLeft = Offset(tileOrigin.x + (tile - markW) / 2f, tileOrigin.y + (tile - markH) / 2f)
        // Painter.draw paints at the scope origin, so the mark is positioned by translating first.
        translate(markTopLeft.x, markTopLeft.y) { with(mark) { draw(size = Size(markW, markH)) } }
    }
}

/** Upper bound for the width of [QrCard]. */
val QrCardMaxWidth = 320.dp

/**
 * The QR code in its card: a `surfaceHero` surface holding a white panel with an accent border.
 */
@Composable
fun QrCard(content: String, contentDescription: String, modifier: Modifier = Modifier) {
    val brand = MelroraTheme.brand
    // Capped width rather than a fixed size, so the card can shrink in narrow layouts.
    Surface(
        modifier.wrapContentWidth().widthIn(max = QrCardMaxWidth),
        shape = MaterialTheme.shapes.large,
        color = brand.surfaceHero,
    ) {
        Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
            Surface(
                Modifier.border(3.dp, brand.accent, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
            ) { QrCode(content, contentDescription, Modifier.padding(10.dp)) }
        }
    }
}

@Preview(name = "QrCard", showBackground = true)
@Composable
private fun QrCardPreview() = MelroraTheme {
    QrCard("melrora:preview-address", "Receive QR")
}
