package com.melrora.wallet.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Requests for the shell to act on, raised from inside app navigation and held as observable
 * state until they are read.
 */
class ShellRequests {
    /**
     * Held as Compose state, so readers recompose when a send is requested.
     */
    var send by mutableStateOf(false)
}
