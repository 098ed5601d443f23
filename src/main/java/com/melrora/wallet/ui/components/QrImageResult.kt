package com.melrora.wallet.ui.components

/** What reading an image found. */
sealed interface QrImageResult {
    /**
     * several is true when more than one distinct text was found.
     */
    data class Found(val text: String, val several: Boolean) : QrImageResult
    data object NoCode : QrImageResult
    data object Unreadable : QrImageResult
}
