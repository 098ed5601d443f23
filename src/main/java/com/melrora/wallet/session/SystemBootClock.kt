package com.melrora.wallet.session

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.melrora.wallet.kit.MonotonicClock

/** The [MonotonicClock] for the running process: `SystemClock.elapsedRealtime` (monotonic since boot)
+ the OS `Settings.Global` `boot_count`. */
class SystemBootClock(context: Context) : MonotonicClock {
    /**
     * Application context, so holding the resolver never keeps an Activity alive.
     */
    private val resolver = context.applicationContext.contentResolver

    /** The OS boot counter: changes on every reboot, unchanged across process death. Returns null when
     * `Settings.Global` is inaccessible. */
    override fun bootId(): String? = runCatching {
        // getInt throws when BOOT_COUNT is absent or unreadable; runCatching turns that into null
        // instead of crashing.
        Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT).toString()
    }.getOrNull()

    /** Monotonic milliseconds since boot (`SystemClock.elapsedRealtime`) — never steps backward. */
    override fun elapsedMillis(): Long = SystemClock.elapsedRealtime()
}
