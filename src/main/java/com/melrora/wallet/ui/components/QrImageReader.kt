/*
 * Turns a row-major ARGB pixel array into the distinct texts of the QR codes it shows. decode
 * first flattens translucent pixels onto white. It then tries the luminance and its inversion,
 * each through a hybrid and then a global-histogram binarizer, and stops at the first pairing that
 * yields text. read asks the multi-code reader before the single-code one, and attempt turns
 * reader failures into an empty list.
 */
package com.melrora.wallet.ui.components

import com.google.zxing.BarcodeFormat
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader

object QrImageReader {

    /**
     * Recognises the QR codes in [pixels] (row-major ARGB, [width]×[height]) and returns their
     * distinct texts. Empty when no code is found.
     */
    fun decode(pixels: IntArray, width: Int, height: Int): List<String> {
        // Translucent pixels are composited onto white before recognition.
        for (index in pixels.indices) {
            val pixel = pixels[index]
            val alpha = pixel ushr 24
            // The caller's array is overwritten in place; fully opaque pixels are left untouched.
            if (alpha != 0xFF) pixels[index] = onWhite(pixel, alpha)
        }
        val source = RGBLuminanceSource(width, height, pixels)
        // The inverted source lets light-on-dark codes be found.
        return listOf<LuminanceSource>(source, source.invert()).firstNotNullOfOrNull { luminance ->
            listOf<Binarizer>(
                HybridBinarizer(luminance),
                GlobalHistogramBinarizer(luminance),
            ).firstNotNullOfOrNull { binarizer -> read(BinaryBitmap(binarizer)).takeIf { it.isNotEmpty() } }
        }.orEmpty()
    }

    private fun read(bitmap: BinaryBitmap): List<String> {
        val many = attempt { QRCodeMultiReader().decodeMultiple(bitmap, HINTS).map { it.text } }.ifEmpty {
            // Fall back to the single-code reader when the multi reader finds nothing.
            attempt { listOf(QRCodeReader().decode(bitmap, HINTS).text) }
        }
        // Empty texts are dropped, and a code reported twice collapses to one entry.
        return many.filter { it.isNotEmpty() }.distinct()
    }

    private inline fun attempt(read: () -> List<String>): List<String> = try {
        read()
    } catch (e: ReaderException) {
        emptyList()
    } catch (e: IllegalArgumentException) {
        emptyList()
    } catch (e: IndexOutOfBoundsException) {
        emptyList()
    }

    private fun onWhiteChannel(argb: Int, alpha: Int, shift: Int): Int {
        val channel = (argb shr shift) and 0xFF
        // Blends the channel with white by alpha: channel 0 at alpha 0x80 gives (0 +
        // 0x7F*0xFF)/0xFF = 127, and alpha 0 always gives 255.
        return (channel * alpha + (0xFF - alpha) * 0xFF) / 0xFF
    }

    private fun onWhite(argb: Int, alpha: Int): Int =
        (0xFF shl 24) or
            (onWhiteChannel(argb, alpha, 16) shl 16) or
            (onWhiteChannel(argb, alpha, 8) shl 8) or
            onWhiteChannel(argb, alpha, 0)

    private val HINTS = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
}
