package com.melrora.wallet.ui.home

/**
 * Price availability states. LOADING and UNAVAILABLE both mean there are no prices to show.
 */
enum class PricesState {
    /** Ningún precio de token conocido todavía. */
    LOADING,

    /** Precios disponibles. */
    OK,

    /** Ya hay precios, pero no están al día. */
    STALE,

    /** Sin precios disponibles. */
    UNAVAILABLE,
}
