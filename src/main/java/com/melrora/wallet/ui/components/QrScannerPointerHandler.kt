package com.melrora.wallet.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pointer handler that does nothing with the events it receives.
private val QrScannerPointerHandler: PointerInputEventHandler = PointerInputEventHandler {}
