package com.melrora.wallet.ui.components

/** Leading control of a top bar: a back arrow or a close cross. */
enum class NavIcon { BACK, CLOSE }
