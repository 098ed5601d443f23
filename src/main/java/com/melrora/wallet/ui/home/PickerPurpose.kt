package com.melrora.wallet.ui.home

/**
 * File-private, so it is not visible outside PickerPurpose.kt.
 */
private enum class PickerPurpose { SEND, RECEIVE }
