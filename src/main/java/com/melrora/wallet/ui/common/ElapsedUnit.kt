/*
 * Lists the time units in which an Elapsed value counts its amount.
 */
package com.melrora.wallet.ui.common

/**
 * Declared shortest to longest, so ordinal order follows span length.
 */
enum class ElapsedUnit { MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS }
