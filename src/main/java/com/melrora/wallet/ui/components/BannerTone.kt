package com.melrora.wallet.ui.components

/** Tone of a banner. */
enum class BannerTone { INFO, WARNING, ERROR, OFFLINE }
