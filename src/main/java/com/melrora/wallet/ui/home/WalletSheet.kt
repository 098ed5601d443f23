package com.melrora.wallet.ui.home

/**
 * Which sheet is open over the home screen: the wallet switcher or the add-wallet flow.
 */
internal enum class WalletSheet { SWITCHER, ADD }
