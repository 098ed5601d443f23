package com.melrora.wallet.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** Token logos decoded from the app's assets, kept by asset path for the life of the process. */
internal object LogoCache {
    val bitmaps: MutableMap<String, ImageBitmap> = ConcurrentHashMap()

    /** Decodes the logo at [path] (blocking) and caches it; null when it is missing or unreadable. */
    fun load(context: Context, path: String): ImageBitmap? = bitmaps[path] ?: try {
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            ?.asImageBitmap()
            ?.also { bitmaps[path] = it }
    } catch (_: IOException) {
        null
    }
}
