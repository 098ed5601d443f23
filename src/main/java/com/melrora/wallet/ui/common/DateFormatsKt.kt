/*
 * Supplies composables with a DateFormats for the current locale and 24-hour setting.
 */
@file:JvmName("DateFormatsKt")

package com.melrora.wallet.ui.common

import android.text.format.DateFormat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberDateFormats(): DateFormats {
    val locale = currentLocale()
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    // Keyed on both inputs, so changing either one rebuilds the formatters.
    return remember(locale, is24Hour) { DateFormats(locale, is24Hour) }
}
