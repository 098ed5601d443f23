package com.melrora.wallet.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.res.stringResource
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.rememberDateFormats
import kotlinx.coroutines.delay

/**
 * Caption text shown under a balance: "Updating…" while a sync is in flight, otherwise "Updated
 * just now" / "Updated…". Returns null when there is no timestamp yet.
 *
 * Ticks the relative time every 30 s so it doesn't freeze just because no new refresh arrives.
 * Uses the later of the ticked time and the clock's current time.
 */
@Composable
fun updatedLabel(updatedAtMillis: Long?, refreshing: Boolean): String? {
    val clock = LocalAppContainer.current.clock
    val df = rememberDateFormats()
    val nowMillis by produceState(clock.nowMillis()) {
        while (true) {
            delay(30_000)
            value = clock.nowMillis()
        }
    }
    return when {
        refreshing -> stringResource(R.string.common_updating)
        updatedAtMillis == null -> null
        else -> {
            // The ticked value can lag by up to 30 s, so reading the clock here keeps a
            // recomposition caused by a new timestamp from measuring against a stale time.
            val now = maxOf(nowMillis, clock.nowMillis())
            val elapsed = now - updatedAtMillis
            // A timestamp ahead of the clock gives a negative elapsed and also lands here.
            if (elapsed < 60_000) {
                stringResource(R.string.common_updated_just_now)
            } else {
                stringResource(R.string.common_updated_time, df.ago(elapsed))
            }
        }
    }
}
