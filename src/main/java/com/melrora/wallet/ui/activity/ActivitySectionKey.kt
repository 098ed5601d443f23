/*
 * Identifies an Activity section, either the single Pending bucket or one calendar day.
 */
package com.melrora.wallet.ui.activity

import java.time.LocalDate

sealed interface ActivitySectionKey {
    data object Pending : ActivitySectionKey
    /**
     * The date is the record's day in the zone that sections was given.
     */
    data class Day(val date: LocalDate) : ActivitySectionKey
}
