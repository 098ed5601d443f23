package com.melrora.wallet.ui.adaptive

/**
 * The seam's span from [start] to [end] along one axis, in a layout's own coordinates.
 */
data class HingeCut(val vertical: Boolean, val start: Int, val end: Int)
