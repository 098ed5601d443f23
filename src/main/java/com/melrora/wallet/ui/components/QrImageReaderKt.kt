@file:JvmName("QrImageReaderKt")

package com.melrora.wallet.ui.components

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/** The longest side the photo is decoded at; anything larger only costs memory. */
private const val FULL_MAX_SIDE = 2560

/** The long side of a second, downscaled attempt when the full-size image shows no code. */
private const val SMALL_MAX_SIDE = 1024

/**
 * Decodes the QR codes in the image at [uri], read with the caller's [ContentResolver].
 */
suspend fun readQrFromImage(resolver: ContentResolver, uri: Uri): QrImageResult {
    // Missing, forbidden or undecodable images all become Unreadable rather than failing the
    // caller.
    val bitmap = withContext(Dispatchers.IO) {
        try {
            loadBitmap(resolver, uri, FULL_MAX_SIDE)
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    } ?: return QrImageResult.Unreadable

    val texts = withContext(Dispatchers.Default) { texts(bitmap) }

    return when {
        texts.isEmpty() -> QrImageResult.NoCode
        else -> QrImageResult.Found(text = texts.first(), several = texts.size > 1)
    }
}

/**
 * The distinct QR texts in the image at [uri]; empty when it shows none. Blocking: call it off the
 * main thread. A missing or undecodable image throws.
 */
fun decodeScannedQrStrings(context: Context, uri: Uri): List<String> =
    texts(loadBitmap(context.contentResolver, uri, FULL_MAX_SIDE))

/** The texts in [bitmap], trying a downscaled copy when the full size shows none; frees [bitmap]. */
private fun texts(bitmap: Bitmap): List<String> =
    try {
        val full = qrTexts(bitmap)
        if (full.isNotEmpty()) full else run {
            val longSide = max(bitmap.width, bitmap.height)
            // Nothing to gain from a second pass when the image is already this small.
            if (longSide <= SMALL_MAX_SIDE) return@run emptyList<String>()
            // A 2560×1440 bitmap scales by 0.4 to 1024×576; max(1, …) keeps a very thin image
            // at least one pixel wide.
            val factor = SMALL_MAX_SIDE.toFloat() / longSide
            val small = Bitmap.createScaledBitmap(
                bitmap,
                max(1, (bitmap.width * factor).roundToInt()),
                max(1, (bitmap.height * factor).roundToInt()),
                true,
            )
            try {
                qrTexts(small)
            } finally {
                small.recycle()
            }
        }
    } finally {
        // The full bitmap is freed only after both passes; small is freed in its own finally.
        bitmap.recycle()
    }

private fun qrTexts(bitmap: Bitmap): List<String> {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QrImageReader.decode(pixels, bitmap.width, bitmap.height)
}

/** A software bitmap no larger than [maxSide] on its long edge, so huge photos stay cheap. */
private fun loadBitmap(resolver: ContentResolver, uri: Uri, maxSide: Int): Bitmap {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
            // The reader works on the pixels, so this bitmap must be software-backed.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val longSide = max(info.size.width, info.size.height)
            decoder.setTargetSampleSize(sampleSize(longSide, maxSide))
        }
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // The bounds pass returns no bitmap; a non-positive size means the stream was missing or not
    // an image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not a decodable image")

    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize(max(bounds.outWidth, bounds.outHeight), maxSide)
    }
    return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("Not a decodable image")
}

private fun sampleSize(longSide: Int, maxSide: Int): Int {
    var sample = 1
    // Smallest power of two bringing the long side to maxSide or less: 6000 against 2560 gives 4
    // (1500); a side already within it gives 1.
    while (longSide / sample > maxSide) sample *= 2
    return sample
}
