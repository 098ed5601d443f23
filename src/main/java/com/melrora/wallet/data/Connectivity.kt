package com.melrora.wallet.data

import kotlinx.coroutines.flow.StateFlow

/** The app-wide online/offline signal. */
interface Connectivity {
    /** True while the device is online. */
    val online: StateFlow<Boolean>
}
