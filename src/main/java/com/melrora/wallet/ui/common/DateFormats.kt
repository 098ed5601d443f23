/*
 * Formats epoch-millisecond times, calendar days and elapsed durations as locale-aware text. Each
 * formatter is built once per instance from the locale's best pattern for a skeleton. The 24-hour
 * setting picks the time skeletons, and instants are moved into the given zone before formatting.
 */
package com.melrora.wallet.ui.common

import android.icu.text.DisplayContext
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import android.text.format.DateFormat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class DateFormats(
    private val locale: Locale,
    is24Hour: Boolean,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Built lazily, because only ago uses it.
     */
    private val relativeFormatter: RelativeDateTimeFormatter by lazy {
        RelativeDateTimeFormatter.getInstance(
            ULocale.forLocale(locale),
            null,
            RelativeDateTimeFormatter.Style.LONG,
            DisplayContext.CAPITALIZATION_FOR_MIDDLE_OF_SENTENCE,
        )
    }
    private val timeFormatter = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, if (is24Hour) "Hm" else "hm"),
        locale,
    )
    private val dayFormatter = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM"),
        locale,
    )
    private val dayWithYearFormatter = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, "EEEEdMMMMyyyy"),
        locale,
    )
    private val dateTimeFormatter = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, if (is24Hour) "dMMMMyyyyHm" else "dMMMMyyyyhm"),
        locale,
    )

    fun time(millis: Long): String =
        timeFormatter.format(Instant.ofEpochMilli(millis).atZone(zone))

    fun dateTime(millis: Long): String =
        dateTimeFormatter.format(Instant.ofEpochMilli(millis).atZone(zone))

    /**
     * RelativeTime.elapsed chooses the unit and amount, and they are always rendered as past. For
     * example, amount 3 with HOURS gives text like "3 hours ago" in English.
     */
    fun ago(elapsedMillis: Long): String {
        val elapsed = RelativeTime.elapsed(elapsedMillis)
        val unit = when (elapsed.unit) {
            ElapsedUnit.MINUTES -> RelativeDateTimeFormatter.RelativeUnit.MINUTES
            ElapsedUnit.HOURS -> RelativeDateTimeFormatter.RelativeUnit.HOURS
            ElapsedUnit.DAYS -> RelativeDateTimeFormatter.RelativeUnit.DAYS
            ElapsedUnit.WEEKS -> RelativeDateTimeFormatter.RelativeUnit.WEEKS
            ElapsedUnit.MONTHS -> RelativeDateTimeFormatter.RelativeUnit.MONTHS
            ElapsedUnit.YEARS -> RelativeDateTimeFormatter.RelativeUnit.YEARS
        }
        return relativeFormatter.format(
            elapsed.amount.toDouble(),
            RelativeDateTimeFormatter.Direction.LAST,
            unit,
        )
    }

    /**
     * Drops the year for a date in today's year, so a date from any other year shows its year.
     */
    fun day(date: LocalDate, today: LocalDate): String =
        (if (date.year == today.year) dayFormatter else dayWithYearFormatter).format(date)
}
